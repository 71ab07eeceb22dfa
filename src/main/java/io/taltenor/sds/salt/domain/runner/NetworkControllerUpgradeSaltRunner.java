/*
 * Describes a Salt state.orchestrate run of ziti_upgrade.orch.controller_upgrade, passing the
 * target version and the master set as pillar data. Lombok supplies getters and a builder with a
 * one-at-a-time targetMaster adder.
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
public class NetworkControllerUpgradeSaltRunner implements SaltRunner {
  private final Semver targetVersion;
  @Singular("targetMaster")
  private final Set<String> targetMasters;

  @Override
  public String getFunction() {
    return "state.orchestrate";
  }

  @Override
  public Optional<String> getMods() {
    return Optional.of("ziti_upgrade.orch.controller_upgrade");
  }

  @Override
  public Optional<Map<String, Object>> getArgs() {
    // Masters are joined with commas in set iteration order, giving "" if none were added. A null
    // targetVersion throws on toString.
    return Optional.of(
        Map.of(
            "kwarg",
            Map.of(
                "pillar",
                Map.of(
                    "targetVersion", targetVersion.toString(),
                    "targetMasters", String.join(",", targetMasters)))));
  }
}
