/*
 * Picks the API version for a network from its product version, falling back to v2 when the
 * network or its version is missing.
 */
package io.taltenor.sds.service.core.domain;

import com.vdurmont.semver4j.Semver;

import java.util.Optional;

public enum ApiVersion {
    v2, v3;

    public static ApiVersion getApiVersion(Network network) {
        return Optional.ofNullable(network).map(Network::getProductVersion).map(ApiVersion::getApiVersion)
                .orElse(ApiVersion.v2);
    }

    public static ApiVersion getApiVersion(Semver productVersion) {
        // Only major version 8 selects v3, so 8.1.0 gives v3 while 7.9.0 or 9.0.0 gives v2.
        return Optional.ofNullable(productVersion).map(version -> version.getMajor() == 8 ? ApiVersion.v3 : ApiVersion.v2)
                .orElse(ApiVersion.v2);
    }
}
