/*
 * Describes an asynchronous Salt orchestration run of ziti_upgrade.orch.network_upgrade. It is
 * built with a target version and with sets of master and minion names, and all three reach the
 * orchestration as pillar data.
 */
package io.taltenor.sds.salt.domain.runner;

import com.vdurmont.semver4j.Semver;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

@Getter
@Builder
public class NetworkUpgradeStartSaltRunner implements SaltRunner {

    private final Semver targetVersion;

    @Singular
    private final Set<String> targetMasters;

    @Singular
    private final Set<String> targetMinions;

    @Override
    public String getFunction() {
        return "state.orchestrate";
    }

    @Override
    public Optional<String> getMods() {
        return Optional.of("ziti_upgrade.orch.network_upgrade");
    }

    @Override
    public Optional<Map<String, Object>> getArgs() {
        // Each set becomes one comma-joined string and the version becomes its text form, so
        // targetVersion must be set on the builder or this call throws NullPointerException.
        return Optional.of(Map.of(
            "kwarg", Map.of(
                "pillar", Map.of(
                    "targetVersion", targetVersion.toString(),
                    "targetMasters", String.join(",", targetMasters),
                    "targetMinions", String.join(",", targetMinions)
                )
            )
        ));
    }
}
