/*
 * Provides the application's SecretManagerTemplate, backed by the AWS v2 implementation.
 */
package io.taltenor.sds.config;

import io.taltenor.common.util.cloud.aws.secretmanager.AwsV2SecretManagerTemplate;
import io.taltenor.common.util.cloud.secretmanager.SecretManagerTemplate;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SecretManagerConfig {

    /**
     * The region comes from cloud.aws.region.static and falls back to us-east-1 when the property
     * is absent.
     */
    @Bean
    public SecretManagerTemplate getSecretManagerTemplate(
            @Value("${cloud.aws.region.static:us-east-1}") String awsRegion) {
        return new AwsV2SecretManagerTemplate(awsRegion);
    }
}
