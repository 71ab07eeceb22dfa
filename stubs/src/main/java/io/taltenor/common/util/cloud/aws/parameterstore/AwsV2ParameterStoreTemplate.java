// Stand-in for the maker's common library: parameters from SSM Parameter Store (or what AWS_ENDPOINT_URL points at).
package io.taltenor.common.util.cloud.aws.parameterstore;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.common.util.cloud.parameterstore.ParameterStoreTemplate;

import java.util.Optional;

import lombok.SneakyThrows;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ssm.SsmClient;
import software.amazon.awssdk.services.ssm.model.ParameterNotFoundException;

public class AwsV2ParameterStoreTemplate implements ParameterStoreTemplate {

    private final SsmClient client;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public AwsV2ParameterStoreTemplate(String region, int maxRetries) {
        this.client = SsmClient.builder()
                .region(Region.of(region))
                .overrideConfiguration(configuration -> configuration.retryStrategy(retry -> retry.maxAttempts(maxRetries)))
                .build();
    }

    @Override
    @SneakyThrows
    public <T> Optional<T> getParameter(String name, TypeReference<T> type) {
        Optional<String> value = getRawParameter(name);
        return value.isPresent() ? Optional.of(objectMapper.readValue(value.get(), type)) : Optional.empty();
    }

    @Override
    public Optional<String> getRawParameter(String name) {
        try {
            return Optional.of(client.getParameter(request -> request.name(name).withDecryption(true)).parameter().value());
        } catch (ParameterNotFoundException e) {
            return Optional.empty();
        }
    }
}
