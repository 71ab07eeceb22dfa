/*
 * Describes a Salt test.rand_sleep call through local_async, passing the upper bound as a kwarg.
 */
package io.taltenor.sds.salt.domain.function;

import java.util.Map;
import java.util.Optional;

public class SleepSaltFunction implements SaltFunction {
  private final int max;

  public SleepSaltFunction(int max) {
    this.max = max;
  }

  @Override
  public String getClient() {
    return "local_async";
  }

  @Override
  public String getFunction() {
    return "test.rand_sleep";
  }

  @Override
  public Optional<Map<String, Object>> getArgs() {
    // For max 5 the kwarg value is the string '{"max": 5}', single quotes included.
    return Optional.of(Map.of("kwarg", String.format("'{\"max\": %s}'", max)));
  }
}
