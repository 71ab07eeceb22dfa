/*
 * Describes a Salt key.delete call through the wheel client, passing the minion id as the match
 * argument; Lombok generates a builder and a getter.
 */
package io.taltenor.sds.salt.domain.function;

import java.beans.ConstructorProperties;
import java.util.Map;
import java.util.Optional;

@lombok.Getter
public class RemoveMinionFunction implements SaltFunction {
  private final String minionId;

  @lombok.Builder
  @ConstructorProperties("minionId")
  public RemoveMinionFunction(final String minionId) {
    this.minionId = minionId;
  }

  @Override
  public String getClient() {
    return "wheel";
  }

  @Override
  public String getFunction() {
    return "key.delete";
  }

  @Override
  public Optional<Map<String, Object>> getArgs() {
    // Map.of rejects null values, so a null minionId throws NullPointerException here.
    return Optional.of(Map.of("match", minionId));
  }
}
