/*
 * Describes the Salt manage.status runner call and StatusResultTransformer, which turns a raw job
 * result into a HostStatusResult. The transformer reads only the first Info entry. With a blank
 * error, or the one listed returner/jid error, it extracts the up and down host lists from the
 * first return value of the first result. With any other error it yields a result carrying only
 * that error. A null or empty info list throws IllegalStateException.
 */
package io.taltenor.sds.salt.domain.runner;

import io.taltenor.sds.domain.host.HostStatusResult;
import io.taltenor.sds.salt.domain.SaltJobResult;
import io.taltenor.sds.salt.domain.SaltResultTransformer;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class HostStatusSaltRunner implements SaltRunner {

  public HostStatusSaltRunner() {}

  @Override
  public String getFunction() {
    return "manage.status";
  }

  public static class StatusResultTransformer
      implements SaltResultTransformer<SaltJobResult<Map<String, Object>>, HostStatusResult> {
    private static final String UNEXPECTED_RESPONSE = "Salt returned an unexpected response";

    @Override
    public HostStatusResult accept(SaltJobResult<Map<String, Object>> rawResult) {
      return Optional.ofNullable(rawResult.getInfo())
          .map(
              infos ->
                  infos.stream()
                      .findFirst()
                      .map(
                          info -> {
                            // A missing returner/jid error is not treated as a failure
                            if (StringUtils.isBlank(info.getError())
                                || info.getError()
                                    .equals("Cannot contact returner or no job with this jid")) {
                              // When getTargets falls back to an empty map, both lists passed
                              // below are null rather than empty.
                              Map<String, List<String>> targets = getTargets(info);
                              return new HostStatusResult(
                                  info.getJid(),
                                  info.getStartTime(),
                                  targets.get("up"),
                                  targets.get("down"),
                                  null);
                            } else {
                              // Unlike the success path, the error path always passes empty lists,
                              // never null.
                              return new HostStatusResult(
                                  null, null, List.of(), List.of(), info.getError());
                            }
                          })
                      .orElseThrow(() -> new IllegalStateException(UNEXPECTED_RESPONSE)))
          .orElseThrow(() -> new IllegalStateException(UNEXPECTED_RESPONSE));
    }

    @SuppressWarnings("unchecked")
    private Map<String, List<String>> getTargets(SaltJobResult.Info info) {
      return Optional.ofNullable(info.getResult())
          .filter(map -> !map.values().isEmpty())
          .flatMap(map -> map.values().stream().findFirst())
          .map(SaltJobResult.Result::getReturn)
          .filter(objects -> !objects.isEmpty())
          .flatMap(objects -> objects.stream().findFirst())
          .map(o -> (Map) o)
          .map(map -> map.get("return"))
          .map(o -> (Map<String, List<String>>) o)
          .orElseGet(Map::of);
    }
  }
}
