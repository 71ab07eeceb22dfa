/*
 * Holds a network controller's data; the host list and deployment state stay non-final and are
 * read only through Optional getters, which take the place of the ones Lombok would generate.
 */
package io.taltenor.sds.service.core.domain;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.NonFinal;

@Builder
@Value
public class NetworkController {
    UUID id;
    String name;
    UUID networkId;
    UUID hostId;
    String domainName;
    String alternateDomainName;
    Semver productVersion;
    Integer port;
    Boolean haPrimaryNode;

    /**
     * A single JSON host object is also accepted and read as a one-element list.
     */
    @NonFinal
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    private List<Host> host;

    @NonFinal
    @JsonProperty
    private SoftwareDeploymentState softwareDeploymentState;

    @JsonIgnore
    public Optional<Host> getHost() {
        // A null or empty list gives empty; otherwise only the first host is returned, so of two
        // hosts the second is never seen.
        return Optional.ofNullable(host).flatMap(hosts -> hosts.stream().findFirst());
    }

    @JsonIgnore
    public Optional<SoftwareDeploymentState> getSoftwareDeploymentState() {
        return Optional.ofNullable(softwareDeploymentState);
    }
}
