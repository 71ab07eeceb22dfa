/*
 * Immutable edge router record, created through the generated builder and read from JSON, carrying
 * identity, network, listener flags, status and audit fields. Only the host list is mutable, and
 * callers read it through a getter that returns the first host, if any.
 */
package io.taltenor.sds.service.core.domain;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vdurmont.semver4j.Semver;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Builder
@Value
public class EdgeRouter {
    UUID id;
    String zitiId;
    String name;
    String domainName;
    String alternateDomainName;
    Semver productVersion;
    UUID networkId;
    String jwt;
    boolean linkListener;
    boolean wssListener;
    String userData;
    UUID hostId;
    boolean online;
    boolean verified;
    /**
     * Boxed, unlike the other flags, so it can be null when the value was never set.
     */
    Boolean enabled;
    Status status;
    Set<String> attributes;

    UUID ownerIdentityId;
    UUID createdBy;
    Instant createdAt;
    Instant updatedAt;
    UUID deletedBy;
    Instant deletedAt;

    /**
     * A single JSON host object is accepted and read as a one-element list, so input can give
     * either shape.
     */
    @NonFinal
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    private List<Host> host;

    /**
     * Excluded from JSON; returns the first host, or empty when the list is null or has no
     * elements.
     */
    @JsonIgnore
    public Optional<Host> getHost() {
        return Optional.ofNullable(host).flatMap(hosts -> {
            return hosts.size() > 0 ? Optional.of(hosts.iterator().next()) : Optional.empty();
        });
    }

}
