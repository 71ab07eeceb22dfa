/*
 * Immutable host record holding network, SSH access and cloud provider details, built through
 * Lombok's builder or all-argument constructor.
 */
package io.taltenor.sds.service.core.domain;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor
public class Host {

    /**
     * Construction throws NullPointerException when id or networkId is null; every other field may
     * be null.
     */
    @NonNull
    UUID id;
    @NonNull
    UUID networkId;
    String ipAddress;
    Integer sshPort;
    String sshPrivateKeyParameterName;
    Integer port;
    String username;
    String userData;
    Provider provider;
    String providerInstanceId;

    public static enum Provider { AWS, AZURE, GCP, ALICLOUD, TALTENOR, CUSTOMER, OCI, OCP }

}
