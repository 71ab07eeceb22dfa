/*
 * Reads named secrets from two cloud stores and turns the returned key-value maps into small typed
 * holders. Network and controller lookups try the parameter store first and go to the secret
 * manager only when that yields nothing; the user-access and AWS lookups read the secret manager
 * alone. Each method returns an empty Optional when no store has the entry. Three holders are
 * filled by Jackson's convertValue, which matches map keys through the JsonAlias names, while
 * AwsSecret is built by hand from fixed keys.
 */
package io.taltenor.sds.service;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.common.util.cloud.parameterstore.ParameterStoreTemplate;
import io.taltenor.common.util.cloud.secretmanager.SecretManagerTemplate;

import java.util.Optional;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SecretManager {
    /**
     * Path of the secret holding the external AWS key pair, read only by getExternalAwsSecret.
     */
    private static final String SDS_SECRET = "/secret/sds";
    private final SecretManagerTemplate secretManagerTemplate;
    private final ParameterStoreTemplate parameterStoreTemplate;
    private final ObjectMapper objectMapper;

    @Autowired
    public SecretManager(SecretManagerTemplate secretManagerTemplate, ParameterStoreTemplate parameterStoreTemplate, ObjectMapper objectMapper) {
        this.secretManagerTemplate = secretManagerTemplate;
        this.parameterStoreTemplate = parameterStoreTemplate;
        this.objectMapper = objectMapper;
    }

    /**
     * Looks up "/network/network_<id>" in the parameter store, then "network_<id>" in the secret
     * manager.
     */
    public Optional<NetworkSecret> getNetworkSecret(UUID networkId) {
        return parameterStoreTemplate.getParameter(String.format(NetworkSecret.NAME, networkId), new TypeReference<>() {
                })
                .or(() -> {
                    log.info("Using legacy network secret location for network {}", networkId);
                    return secretManagerTemplate.getSecret(String.format(NetworkSecret.LEGACY_NAME, networkId));
                })
                .map(map -> objectMapper.convertValue(map, NetworkSecret.class));
    }

    /**
     * The first lookup uses the network-level parameter name keyed by networkId, so a value found
     * there is converted to the controller holder; only when it is absent is "nc_<controllerId>"
     * read from the secret manager.
     */
    public Optional<NetworkControllerSecret> getNetworkControllerSecret(UUID networkId, UUID networkControllerId) {
        return parameterStoreTemplate.getParameter(String.format(NetworkSecret.NAME, networkId), new TypeReference<>() {
                })
                .or(() -> {
                    log.info("Using legacy ziti secrets location for controller {}", networkControllerId);
                    return secretManagerTemplate.getSecret(String.format(NetworkControllerSecret.NAME, networkControllerId));
                })
                .map(map -> objectMapper.convertValue(map, NetworkControllerSecret.class));
    }

    /**
     * No parameter-store step and no fallback: an absent secret gives an empty Optional.
     */
    public Optional<UserAccessSecret> getUserAccessCredentials() {
        return secretManagerTemplate.getSecret(UserAccessSecret.NAME)
                .map(map -> objectMapper.convertValue(map, UserAccessSecret.class));
    }

    public Optional<AwsSecret> getExternalAwsSecret() {
        log.trace("Reading secret {}", SDS_SECRET);

        // Keys are read with Map.get, so a secret lacking either key still yields a present
        // AwsSecret with that field null.
        return secretManagerTemplate.getSecret(SDS_SECRET)
                .map(map -> AwsSecret.builder()
                        .accessKey(map.get("AWS_ACCESS_KEY"))
                        .secretKey(map.get("AWS_SECRET_KEY"))
                        .build());
    }

    @Data
    @Builder
    public static final class AwsSecret {
        private final String accessKey;
        private final String secretKey;
    }

    @Data
    public static final class NetworkSecret {
        /**
         * The %s slot takes the network UUID's string form.
         */
        private static final String NAME = "/network/network_%s";
        private static final String LEGACY_NAME = "network_%s";

        /**
         * The alias lets convertValue accept the snake_case key as well as the property name.
         */
        @JsonAlias("sds_password")
        private final String sdsPassword;
    }

    @Data
    public static final class NetworkControllerSecret {
        /**
         * Formatted with the controller id, not the network id.
         */
        private static final String NAME = "nc_%s";

        @JsonAlias("ziti_user")
        private final String zitiUserId;

        @JsonAlias("ziti_pass")
        private final String zitiPassword;
    }

    @Data
    public static final class UserAccessSecret {
        /**
         * A fixed name with no id substituted.
         */
        private static final String NAME = "nc_user_access_credentials";

        @JsonAlias("nc_user_access_key_id")
        private final String accessKeyId;

        @JsonAlias("nc_user_access_key_secret")
        private final String accessSecret;
    }
}
