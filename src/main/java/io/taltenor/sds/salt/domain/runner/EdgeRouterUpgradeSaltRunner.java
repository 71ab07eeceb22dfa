/*
 * Describes a Salt state.orchestrate run of ziti_upgrade.orch.router_upgrade, passing the target
 * version and the master and minion sets as pillar data. Lombok generates getters and a builder
 * whose @Singular adders take one master or minion at a time.
 */
package io.taltenor.sds.salt.domain.runner;

import com.vdurmont.semver4j.Semver;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

@Builder
@Getter
public class EdgeRouterUpgradeSaltRunner implements SaltRunner {
  private final Semver targetVersion;
  @Singular("targetMaster")
  private final Set<String> targetMasters;

  @Singular("targetMinion")
  private final Set<String> targetMinions;

  @Override
  public String getFunction() {
    return "state.orchestrate";
  }

  @Override
  public Optional<String> getMods() {
    return Optional.of("ziti_upgrade.orch.router_upgrade");
  }

  @Override
  public Optional<Map<String, Object>> getArgs() {
    // Each set is joined with commas, so masters {m1, m2} become "m1,m2" in set iteration order. A
    // set with nothing added becomes "". targetVersion must be set, since toString is called on
    // it.
    return Optional.of(
        Map.of(
            "kwarg",
            Map.of(
                "pillar",
                Map.of(
                    "targetVersion", targetVersion.toString(),
                    "targetMasters", String.join(",", targetMasters),
                    "targetMinions", String.join(",", targetMinions)))));
  }
}
