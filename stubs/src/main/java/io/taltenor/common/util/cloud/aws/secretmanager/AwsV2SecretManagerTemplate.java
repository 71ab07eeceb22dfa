// Stand-in for the maker's common library: secrets from AWS Secrets Manager (or what AWS_ENDPOINT_URL points at).
package io.taltenor.common.util.cloud.aws.secretmanager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.common.util.cloud.secretmanager.SecretManagerTemplate;

import java.util.Map;
import java.util.Optional;

import lombok.SneakyThrows;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.ResourceNotFoundException;

public class AwsV2SecretManagerTemplate implements SecretManagerTemplate {

    private final SecretsManagerClient client;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public AwsV2SecretManagerTemplate(String region) {
        this.client = SecretsManagerClient.builder().region(Region.of(region)).build();
    }

    @Override
    @SneakyThrows
    public Optional<Map<String, String>> getSecret(String name) {
        String secret;
        try {
            secret = client.getSecretValue(request -> request.secretId(name)).secretString();
        } catch (ResourceNotFoundException e) {
            return Optional.empty();
        }
        return Optional.of(objectMapper.readValue(secret, new TypeReference<Map<String, String>>() {}));
    }
}
