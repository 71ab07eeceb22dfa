/*
 * Immutable Lombok value for one service: its network, egress router, endpoints, client and server
 * addresses, protocol, encryption flag, owner and audit fields. Getters, equals and hashCode are
 * generated.
 */
package io.taltenor.sds.service.core.domain;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import lombok.Value;

@Value
public class Service {

    UUID id;

    String name;

    UUID networkId;
    UUID egressRouterId;
    Set<String> endpoints;
    Set<String> attributes;

    String clientHostName;
    String clientPortRange;

    String serverHostName;
    String serverPortRange;
    ServerProtocol serverProtocol;

    boolean encryptionRequired;

    UUID ownerIdentityId;

    UUID createdBy;
    Instant createdAt;
    Instant updatedAt;

    UUID deletedBy;
    Instant deletedAt;
}
