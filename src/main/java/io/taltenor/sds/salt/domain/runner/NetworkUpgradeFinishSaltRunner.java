/*
 * Describes an asynchronous Salt orchestration run of ziti_upgrade.orch.upgrade_finish, which
 * passes the minion names collected by the builder to the orchestration as one pillar value.
 */
package io.taltenor.sds.salt.domain.runner;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

@Getter
@Builder
public class NetworkUpgradeFinishSaltRunner implements SaltRunner {

    @Singular
    private final Set<String> targetMinions;

    @Override
    public String getFunction() {
        return "state.orchestrate";
    }

    @Override
    public Optional<String> getMods() {
        return Optional.of("ziti_upgrade.orch.upgrade_finish");
    }

    @Override
    public Optional<Map<String, Object>> getArgs() {
        // The pillar nests under kwarg, and the minion set is joined into one comma-separated
        // string, so {a, b} is sent as a comma-joined pair and an empty set as an empty string.
        return Optional.of(Map.of(
            "kwarg", Map.of(
                "pillar", Map.of(
                    "targetMinions", String.join(",", targetMinions)
                )
            )
        ));
    }

}
