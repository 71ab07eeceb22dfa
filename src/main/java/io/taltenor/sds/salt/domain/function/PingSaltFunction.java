/*
 * Describes a Salt test.ping call sent through the local_async client with no arguments, together
 * with the types used to read its answer. PingResultTransformer takes the first Info entry of a
 * raw job result and turns it into a PingResult. If that entry has no error, the transformer
 * splits its comma-separated target string into minion names and builds one MinionPing per name
 * from that minion's first return value. If it has an error, the PingResult carries only that
 * error. A null or empty info list throws IllegalStateException.
 */
package io.taltenor.sds.salt.domain.function;

import io.taltenor.sds.salt.domain.SaltJobResult;
import io.taltenor.sds.salt.domain.SaltResult;
import io.taltenor.sds.salt.domain.SaltResultTransformer;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PingSaltFunction implements SaltFunction {

  @Override
  public String getClient() {
    return "local_async";
  }

  @Override
  public String getFunction() {
    return "test.ping";
  }

  @Override
  public Optional<Map<String, Object>> getArgs() {
    // An empty Optional means the call is sent without any argument map.
    return Optional.empty();
  }

  /**
   * Immutable answer of one ping job; a failed job has null jobId and startTime and an empty
   * minion list.
   */
  public static final class PingResult implements SaltResult {
    private final String jobId;
    private final Date startTime;
    private final List<MinionPing> minions;
    private final String error;

    @Override
    public boolean isSuccess() {
      // isBlank is true for null, empty or whitespace-only text, so an error of "  " still counts
      // as success.
      return StringUtils.isBlank(error);
    }

    @ConstructorProperties({"jobId", "startTime", "minions", "error"})
    public PingResult(
        final String jobId,
        final Date startTime,
        final List<MinionPing> minions,
        final String error) {
      this.jobId = jobId;
      this.startTime = startTime;
      this.minions = minions;
      this.error = error;
    }

    public String getJobId() {
      return this.jobId;
    }

    public Date getStartTime() {
      return this.startTime;
    }

    public List<MinionPing> getMinions() {
      return this.minions;
    }

    public String getError() {
      return this.error;
    }

    /**
     * All four fields are compared null-safely, so two results with the same job id but different
     * minion lists are unequal.
     */
    public boolean equals(final Object o) {
      if (o == this) return true;
      if (!(o instanceof PingSaltFunction.PingResult)) return false;
      final PingSaltFunction.PingResult other = (PingSaltFunction.PingResult) o;
      final Object this$jobId = this.getJobId();
      final Object other$jobId = other.getJobId();
      if (this$jobId == null ? other$jobId != null : !this$jobId.equals(other$jobId)) return false;
      final Object this$startTime = this.getStartTime();
      final Object other$startTime = other.getStartTime();
      if (this$startTime == null
          ? other$startTime != null
          : !this$startTime.equals(other$startTime)) return false;
      final Object this$minions = this.getMinions();
      final Object other$minions = other.getMinions();
      if (this$minions == null ? other$minions != null : !this$minions.equals(other$minions))
        return false;
      final Object this$error = this.getError();
      final Object other$error = other.getError();
      if (this$error == null ? other$error != null : !this$error.equals(other$error)) return false;
      return true;
    }

    /**
     * Uses the same four fields as equals, each null field contributing 43, so equal results
     * always hash alike.
     */
    public int hashCode() {
      final int PRIME = 59;
      int result = 1;
      final Object $jobId = this.getJobId();
      result = result * PRIME + ($jobId == null ? 43 : $jobId.hashCode());
      final Object $startTime = this.getStartTime();
      result = result * PRIME + ($startTime == null ? 43 : $startTime.hashCode());
      final Object $minions = this.getMinions();
      result = result * PRIME + ($minions == null ? 43 : $minions.hashCode());
      final Object $error = this.getError();
      result = result * PRIME + ($error == null ? 43 : $error.hashCode());
      return result;
    }

    public String toString() {
      return "PingSaltFunction.PingResult(jobId="
          + this.getJobId()
          + ", startTime="
          + this.getStartTime()
          + ", minions="
          + this.getMinions()
          + ", error="
          + this.getError()
          + ")";
    }
  }

  @lombok.Value
  public static class MinionPing {
    String minion;
    boolean success;

    @ConstructorProperties({"minion", "success"})
    public MinionPing(final String minion, final boolean success) {
      this.minion = minion;
      this.success = success;
    }
  }

  public static class PingResultTransformer
      implements SaltResultTransformer<SaltJobResult<Map<String, Object>>, PingResult> {
    private static final String UNEXPECTED_RESPONSE = "Salt returned an unexpected response";

    @Override
    public PingResult accept(SaltJobResult<Map<String, Object>> rawResult) {
      // Both a null info list and an empty one end in the same IllegalStateException; only the
      // first Info entry is ever read.
      return Optional.ofNullable(rawResult.getInfo())
          .map(
              infos ->
                  infos.stream()
                      .findFirst()
                      .map(
                          info -> {
                            if (StringUtils.isBlank(info.getError())) {
                              // Targets come from the requested target string, not from the result
                              // map, so minions that did not answer still get an entry.
                              Set<String> targets = getTargets(info);
                              return new PingResult(
                                  info.getJid(),
                                  info.getStartTime(),
                                  getMinionPings(info, targets),
                                  null);
                            } else {
                              // A non-blank error here makes isSuccess return false on the built
                              // result.
                              return new PingResult(null, null, List.of(), info.getError());
                            }
                          })
                      .orElseThrow(() -> new IllegalStateException(UNEXPECTED_RESPONSE)))
          .orElseThrow(() -> new IllegalStateException(UNEXPECTED_RESPONSE));
    }

    private Set<String> getTargets(SaltJobResult.Info info) {
      // For "web1, web2,web1" this yields {"web1", "web2"}: names are trimmed and duplicates
      // collapse, and the result is a set, so the order of the string is not kept. An empty target
      // string yields one empty name.
      return Arrays.stream(info.getTarget().split(","))
          .map(StringUtils::trim)
          .collect(Collectors.toSet());
    }

    private List<MinionPing> getMinionPings(SaltJobResult.Info info, Set<String> targets) {
      // A target missing from the result map, or one with no first value, is reported as false. A
      // first value that is not a Boolean throws ClassCastException.
      return targets.stream()
          .map(
              target ->
                  Optional.ofNullable(info.getResult().get(target))
                      .map(
                          result -> {
                            Boolean returnValue =
                                result
                                    .getFirstValue()
                                    .map(Boolean.class::cast)
                                    .orElseGet(() -> false);
                            return new MinionPing(target, returnValue);
                          })
                      .orElseGet(() -> new MinionPing(target, false)))
          .collect(Collectors.toList());
    }
  }
}
