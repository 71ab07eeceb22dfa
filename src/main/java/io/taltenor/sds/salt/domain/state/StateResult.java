/*
 * Turns raw Salt responses into a StateResult that holds the job id, start time, per-minion
 * outcomes, an error message and an overall success flag. It has two transformers, one for
 * orchestration runs and one for job runs. The orchestration transformer reads only the first info
 * entry and takes its success from the first return code. The job transformer builds one
 * MinionState for each targeted minion from its return code and comment text. Both throw
 * IllegalStateException when the info list is null or empty.
 */
package io.taltenor.sds.salt.domain.state;

import io.taltenor.sds.salt.domain.SaltJobResult;
import io.taltenor.sds.salt.domain.SaltOrchestrationResult;
import io.taltenor.sds.salt.domain.SaltResult;
import io.taltenor.sds.salt.domain.SaltResultTransformer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * State execution results.
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Slf4j
public class StateResult implements SaltResult {

    private static final String UNEXPECTED_RESPONSE = "Salt returned an unexpected response";

    private String jobId;

    private Date startTime;

    private List<MinionState> minions;

    private String error;

    /**
     * For job results this is true only when no minion failed. For orchestration results it
     * reflects only the first return code.
     */
    private boolean success;

    /**
     * Holds the outcome for one minion: its comment lines and whether its return code was zero.
     * Comments stay null for a target that is missing from the response.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MinionState {

        private String minion;

        private List<String> comments;

        private boolean success;

    }

    public static class OrchestrationStateResultTransformer implements SaltResultTransformer<SaltOrchestrationResult<Map<String, Object>>, StateResult> {

        @Override
        public StateResult accept(SaltOrchestrationResult<Map<String, Object>> rawResult) {
            // A null info list, or an empty one, falls through to orElseThrow.
            return Optional.ofNullable(rawResult.getInfo()).flatMap(
                infos -> infos.stream().findFirst().map(info -> {
                    // Only the first value of the result map counts, and an empty map means
                    // failure. The minion list stays empty for orchestration runs.
                    Boolean success = info.getResult().values()
                        .stream()
                        .findFirst()
                        .map(result -> result.getRetcode() == 0)
                        .orElse(false);

                    return new StateResult(
                        info.getJid(),
                        info.getStartTime(),
                        List.of(),
                        null,
                        success
                    );
                })
            ).orElseThrow(() -> new IllegalStateException(UNEXPECTED_RESPONSE));
        }
    }

    public static class JobStateResultTransformer implements SaltResultTransformer<SaltJobResult<Map<String, Object>>, StateResult> {

        private static final String UNABLE_TO_GET_MESSAGE = "Unable to get message";

        @SuppressWarnings("unchecked")
        @Override
        public StateResult accept(SaltJobResult<Map<String, Object>> rawResult) {
            // Comments come from the first return value. A map of state entries yields each
            // entry's comment field, a string becomes a one-item list, and a list is returned as
            // it is. Any other type, or no value at all, gives the fallback message.
            Function<SaltJobResult.Result, List<String>> getComments = result -> {
                Optional<Object> firstValue = result.getFirstValue();

                if (firstValue.isPresent()) {
                    Object returnValue = firstValue.get();

                    Class<?> returnValueType = returnValue.getClass();

                    if (Map.class.isAssignableFrom(returnValueType)) {
                        // Each entry is cast to a map, so an entry that is not a map throws
                        // ClassCastException. An entry with no comment key adds a null element.
                        Collection<?> values = firstValue.map(Map.class::cast).orElse(Map.of()).values();
                        return values
                            .stream()
                            .map(Map.class::cast)
                            .map(map -> map.get("comment"))
                            .map(String.class::cast)
                            .collect(Collectors.toList());
                    }

                    if (String.class.isAssignableFrom(returnValueType)) {
                        return List.of((String) returnValue);
                    }

                    if (List.class.isAssignableFrom(returnValueType)) {
                        // This cast is unchecked, so elements that are not strings only fail
                        // later, when they are read.
                        return (List<String>) returnValue;
                    }
                }

                return List.of(UNABLE_TO_GET_MESSAGE);
            };

            // A minion succeeds only when its return code is zero, whatever its comments say.
            BiFunction<String, SaltJobResult.Result, MinionState> getHostState = (target, result) -> {
                    List<String> comments = getComments.apply(result);
                    return new MinionState(
                        target,
                        comments,
                        result.getRetcode() == 0
                    );
                };

            Function<SaltJobResult.Info, List<MinionState>> getHosts = info -> {
                // A target string such as "a, b,a" becomes the set {a, b}: it is split on commas,
                // each part is trimmed, and duplicates are dropped.
                Set<String> targets = Arrays.stream(info.getTarget().split(","))
                    .map(StringUtils::trim)
                    .collect(Collectors.toSet());

                // A target that is absent from the result map is recorded as failed with null
                // comments, so the whole run counts as failed.
                return targets.stream()
                    .map(target -> Optional.ofNullable(info.getResult().get(target))
                        .map(result -> getHostState.apply(target, result))
                        .orElse(new MinionState(target, null, false))
                    )
                    .collect(Collectors.toList());
            };

            return Optional.ofNullable(rawResult.getInfo())
                .flatMap(infos -> infos.stream().findFirst().map(info -> {
                    // A non-blank error short-circuits the work, leaving no job id, start time or
                    // minions, with success false.
                    if (StringUtils.isNotBlank(info.getError())) {
                        return new StateResult(
                            null,
                            null,
                            List.of(),
                            info.getError(),
                            false
                        );
                    }
                    List<MinionState> resultHosts = getHosts.apply(info);
                    // One failed minion is enough to mark the overall result as failed.
                    Optional<MinionState> failedHosts = resultHosts.stream()
                        .filter(host -> !host.isSuccess())
                        .findAny();

                    return new StateResult(
                        info.getJid(),
                        info.getStartTime(),
                        resultHosts,
                        null,
                        failedHosts.isEmpty()
                    );
                })).orElseThrow(() -> new IllegalStateException(UNEXPECTED_RESPONSE));
        }
    }
}
