/*
 * Describes one immutable network release, built through its builder. It holds networkVersion and
 * zitiVersion, which are required, optional minimum versions for upgrades, and active and default
 * flags, with the default flag serialized under the JSON key "default".
 */
package io.taltenor.sds.service.version.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import io.taltenor.common.util.entity.relation.Relation;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.Builder;

@lombok.Value
@Builder
public class NetworkVersion {
    @NotNull @Relation
    UUID id;
    @NotNull
    Semver networkVersion;
    @NotNull
    Semver zitiVersion;
    Semver minimumNetworkVersionForUpgrade;
    Semver minimumEdgeRouterVersionForUpgrade;

    boolean active;

    @JsonProperty("default")
    boolean defaultVersion;

}
