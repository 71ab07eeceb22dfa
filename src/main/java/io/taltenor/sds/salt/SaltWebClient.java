/*
 * Blocking client for the Salt REST API at one base URL. Every public call follows the same
 * sequence: log in with form credentials to get a token, send one request carrying that token in
 * the X-Auth-Token header, and block for at most 15 seconds. In doFinally it then fires an
 * asynchronous logout, whether the request succeeded or failed. Request bodies are maps keyed by
 * Salt lowstate fields (client, fun, tgt, tgt_type), with caller arguments merged last. hasResult
 * goes further: it looks up a job and decides from the per-host returns whether every targeted
 * minion has answered.
 */
package io.taltenor.sds.salt;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.sds.salt.domain.Auth;
import io.taltenor.sds.salt.domain.MinionList;
import io.taltenor.sds.salt.domain.ReturnList;
import io.taltenor.sds.salt.domain.ReturnObject;
import io.taltenor.sds.salt.domain.SaltHookResponse;
import io.taltenor.sds.salt.domain.SaltJob;
import io.taltenor.sds.salt.domain.SaltJobResult;
import io.taltenor.sds.salt.domain.SaltOrchestrationResult;
import io.taltenor.sds.salt.domain.SaltResultTransformer;
import io.taltenor.sds.salt.domain.exception.SaltTerminalFailureException;
import io.taltenor.sds.salt.domain.function.SaltFunction;
import io.taltenor.sds.salt.domain.hook.SaltHook;
import io.taltenor.sds.salt.domain.runner.SaltRunner;
import io.taltenor.sds.salt.domain.state.SaltState;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.MediaType;
import org.springframework.http.ReactiveHttpOutputMessage;
import org.springframework.web.reactive.function.BodyInserter;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

@Slf4j
public class SaltWebClient {

    /**
     * Upper bound for each block call. When it passes, block throws instead of returning, so one
     * slow Salt response fails the whole operation rather than hanging the caller.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    private static final String AUTH_TOKEN = "X-Auth-Token";

    /**
     * Keys of the lowstate request map posted to the API root.
     */
    private static final String CLIENT = "client";
    private static final String FUN = "fun";
    private static final String LIST = "list";
    private static final String TGT = "tgt";
    private static final String TGT_TYPE = "tgt_type";

    private final WebClient webClient;
    private final String baseUrl;
    private final String user;
    private final String password;
    /**
     * Used only by hasResult, to re-read the lookup reply as a list of maps and to log it.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public SaltWebClient(WebClient webClient, String baseUrl, String user, String password) {
        this.webClient = webClient;
        this.baseUrl = baseUrl;
        this.user = user;
        this.password = password;
    }

    /**
     * Returns the first Auth of the login reply. An HTTP error is rethrown as
     * IllegalStateException, and the timeout makes block throw. The form content type is set
     * explicitly here because the shared WebClient defaults Content-Type to JSON.
     */
    protected Optional<Auth> login() {
        return webClient.post()
                .uri(baseUrl + "/login")
                .contentType(MediaType.APPLICATION_FORM_URLENCODED)
                .body(BodyInserters.fromFormData("username", user)
                        .with("password", password)
                        .with("eauth", "pam"))
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<ReturnList<Auth>>() {})
                .cache(Duration.of(5, ChronoUnit.MINUTES))
                .onErrorMap(throwable -> new IllegalStateException("Unsuccessful logging in to Salt", throwable))
                .map(ReturnList::getFirstValue)
                .block(TIMEOUT);
    }

    /**
     * Fire-and-forget: subscribe starts the request without waiting, and any error is only logged
     * at warn, so a failed logout does not change the result of the call that triggered it.
     */
    protected void logout(Auth auth) {
        webClient.post()
                .uri(baseUrl + "/logout")
                .header(AUTH_TOKEN, auth.getToken())
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<String>() {})

                .onErrorContinue((throwable, o) -> log.warn("Unsuccessful logging out of Salt", throwable))
                .subscribe();
    }

    /**
     * Reads minion keys with GET /keys and unwraps the reply's value, giving empty when Salt
     * returned none.
     */
    public Optional<MinionList> listKeys() {
        return login()
                .map(auth -> webClient.get()
                        .uri(baseUrl + "/keys")
                        .header(AUTH_TOKEN, auth.getToken())
                        .retrieve()
                        .bodyToMono(new ParameterizedTypeReference<ReturnObject<MinionList>>() {})
                        .onErrorMap(throwable -> new IllegalStateException("Unable to execute Salt list keys", throwable))
                        .doFinally(signal -> logout(auth))
                        .block(TIMEOUT))
                .flatMap(ReturnObject::getValue);

    }

    public Optional<SaltJob> executeFunction(Set<String> ids, SaltFunction function) {
        Map<String, Object> args = new HashMap<>();
        args.put(FUN, function.getFunction());

        // With no ids the request is untargeted, because tgt and tgt_type are left out;
        // SaltService.removeMinions relies on this. Otherwise the ids are trimmed and comma-joined
        // as a list target, so " a" and "b " become "a,b" in set iteration order.
        if (!ids.isEmpty()) {
            args.put(TGT, ids.stream().map(StringUtils::trim).collect(Collectors.joining(",")));
            args.put(TGT_TYPE, LIST);
        }

        args.put(CLIENT, function.getClient());
        // Function arguments are merged last, so any key they share with fun, tgt, tgt_type or
        // client replaces the value set above.
        args.putAll(function.getArgs().orElse(new HashMap<>()));
        BodyInserter<Map<String, Object>, ReactiveHttpOutputMessage> inserter = BodyInserters.fromValue(args);

        // The map is posted to the API root as a single JSON object, and the first SaltJob in the
        // reply list is the result.
        return login()
                .map(auth -> webClient.post()
                        .uri(baseUrl)
                        .contentType(MediaType.APPLICATION_JSON)
                        .header(AUTH_TOKEN, auth.getToken())
                        .body(inserter)
                        .retrieve()
                        .bodyToMono(new ParameterizedTypeReference<ReturnList<SaltJob>>() {})
                        .onErrorMap(throwable -> new IllegalStateException("Unable to execute Salt function", throwable))
                        .doFinally(signal -> logout(auth))
                        .block(TIMEOUT))
                .flatMap(ReturnList::getFirstValue);
    }

    /**
     * Posts to /hook/ plus the hook name rather than to the root. Only tgt is added, with no
     * tgt_type or client. The reply is read directly as SaltHookResponse, without a list wrapper.
     */
    public Optional<SaltHookResponse> executeHook(Set<String> ids, SaltHook hook) {
        Map<String, Object> args = new HashMap<>();

        if (!ids.isEmpty()) {
            args.put(TGT, ids.stream().map(StringUtils::trim).collect(Collectors.joining(",")));
        }

        args.putAll(hook.getArgs().orElse(new HashMap<>()));
        BodyInserter<Map<String, Object>, ReactiveHttpOutputMessage> inserter = BodyInserters.fromValue(args);

        return login()
                .map(auth -> webClient.post()
                        .uri(baseUrl + "/hook/" + hook.getHook())
                        .contentType(MediaType.APPLICATION_JSON)
                        .header(AUTH_TOKEN, auth.getToken())
                        .body(inserter)
                        .retrieve()
                        .bodyToMono(new ParameterizedTypeReference<SaltHookResponse>() {})
                        .onErrorMap(throwable -> new IllegalStateException("Unable to execute Salt hook", throwable))
                        .doFinally(signal -> logout(auth))
                        .block(TIMEOUT));
    }

    /**
     * Runs state.apply with the argument state name, a dot, and action name; a state named net
     * with an action named add yields "net.add".
     */
    public Optional<SaltJob> applyState(Set<String> ids, SaltState state, SaltState.Action action) {
        Map<String, Object> args = new HashMap<>();
        args.put(FUN, "state.apply");
        args.put("arg", state.getName() + "." + action.getName());
        // Unlike executeFunction, tgt is always set, so an empty id set sends an empty list target
        // rather than an untargeted call.
        args.put(TGT, ids.stream().map(StringUtils::trim).collect(Collectors.joining(",")));
        args.put(TGT_TYPE, LIST);
        args.put(CLIENT, state.getClient());
        args.putAll(state.getArgs().orElse(new HashMap<>()));
        BodyInserter<Map<String, Object>, ReactiveHttpOutputMessage> inserter = BodyInserters.fromValue(args);

        return login()
                .map(auth -> webClient.post()
                        .uri(baseUrl)
                        .contentType(MediaType.APPLICATION_JSON)
                        .header(AUTH_TOKEN, auth.getToken())
                        .body(inserter)
                        .retrieve()
                        .bodyToMono(new ParameterizedTypeReference<ReturnList<SaltJob>>() {})
                        .onErrorMap(throwable -> new IllegalStateException("Unable to execute Salt apply.state", throwable))
                        .doFinally(signal -> logout(auth))
                        .block(TIMEOUT))
                .flatMap(ReturnList::getFirstValue)

                // make sure we had some minions...
                .filter(job -> job.getMinions() != null && !job.getMinions().isEmpty());
    }

    /**
     * Builds the same map as executeFunction, plus an optional mods entry, but sends the body as a
     * JSON array.
     */
    public Optional<SaltJob> executeRunner(Set<String> ids, SaltRunner execution) {
        Map<String, Object> args = new HashMap<>();
        args.put(FUN, execution.getFunction());
        execution.getMods().ifPresent(s -> args.put("mods", s));

        if (!ids.isEmpty()) {
            args.put(TGT, ids.stream().map(StringUtils::trim).collect(Collectors.joining(",")));
            args.put(TGT_TYPE, LIST);
        }
        args.put(CLIENT, execution.getClient());
        args.putAll(execution.getArgs().orElse(new HashMap<>()));

        // Wrapping the map in List.of sends the API root an array holding one lowstate chunk; the
        // first job of the reply is returned.
        var inserter = BodyInserters.fromValue(List.of(args));

        return login()
                .map(auth -> webClient.post()
                        .uri(baseUrl)
                        .contentType(MediaType.APPLICATION_JSON)
                        .header(AUTH_TOKEN, auth.getToken())
                        .body(inserter)
                        .retrieve()
                        .bodyToMono(new ParameterizedTypeReference<ReturnList<SaltJob>>() {})
                        .onErrorMap(throwable -> new IllegalStateException("Unable to execute Salt runner", throwable))
                        .doFinally(signal -> logout(auth))
                        .block(TIMEOUT))
                .flatMap(ReturnList::getFirstValue);
    }

    /**
     * Reads GET /jobs/{jobId}, filling jobId in as a URI template variable, and hands the whole
     * payload to the transformer. getOrchestrationResult below does the same with an
     * orchestration-shaped payload type.
     */
    public <V> Optional<V> getJobResult(String jobId, SaltResultTransformer<SaltJobResult<Map<String, Object>>, V> transformer) {
        return login()
                .map(auth -> webClient.get()
                        .uri(baseUrl + "/jobs/{jobId}", jobId)
                        .header(AUTH_TOKEN, auth.getToken())
                        .retrieve()
                        .bodyToMono(new ParameterizedTypeReference<SaltJobResult<Map<String, Object>>>() {})
                        .onErrorMap(throwable -> new IllegalStateException("Unable to get result for Salt job " + jobId, throwable))
                        .doFinally(signal -> logout(auth))
                        .block(TIMEOUT))
                .map(transformer::accept);
    }

    public <V> Optional<V> getOrchestrationResult(String jobId, SaltResultTransformer<SaltOrchestrationResult<Map<String, Object>>, V> transformer) {
        return login()
                .map(auth -> webClient.get()
                        .uri(baseUrl + "/jobs/{jobId}", jobId)
                        .header(AUTH_TOKEN, auth.getToken())
                        .retrieve()
                        .bodyToMono(new ParameterizedTypeReference<SaltOrchestrationResult<Map<String, Object>>>() {})
                        .onErrorMap(throwable -> new IllegalStateException("Unable to get result for Salt job " + jobId, throwable))
                        .doFinally(signal -> logout(auth))
                        .block(TIMEOUT))
                .map(transformer::accept);
    }

    /**
     * Asks the jobs.lookup_jid runner for the job and answers whether every minion in the set has
     * a return. Example: for minions {a, b}, the returns {a: true, b_master: orchestration with
     * retcode 0} give true, while returns for a alone give false. Presence decides the answer, so
     * a host whose job reported success false still counts as present.
     */
    public boolean hasResult(String jobId, Set<String> minions) {
        Map<String, Object> args = new HashMap<>();
        args.put(FUN, "jobs.lookup_jid");
        args.put(CLIENT, "runner");
        args.put("jid", jobId);

        var inserter = BodyInserters.fromValue(List.of(args));

        var result = login()
                .map(auth -> webClient.post()
                        .uri(baseUrl)
                        .contentType(MediaType.APPLICATION_JSON)
                        .header(AUTH_TOKEN, auth.getToken())
                        .body(inserter)
                        .retrieve()
                        .bodyToMono(new ParameterizedTypeReference<JsonNode>() {})
                        .onErrorMap(throwable -> new IllegalStateException("Unable to check exit status for Salt job " + jobId, throwable))
                        .doFinally(signal -> logout(auth))
                        .block(TIMEOUT));

        // No reply body means no answer yet, which is reported as not finished.
        if (result.isEmpty()) {
            return false;
        }

        JsonNode node = result.get();

        Map<String, Boolean> returnMap;
        try {
            Map<Object, Object> returnValue = new HashMap<>();

            // The "return" node is a list of maps. All of them are merged into one host-keyed map,
            // and a later map overwrites an earlier entry for the same host.
            objectMapper.readValue(node.get("return").toString(), new TypeReference<List<Map<String, Object>>>() {})
                    .forEach(map -> returnValue.putAll(map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))));

            log.debug("Response from salt is {}", objectMapper.writeValueAsString(returnValue));

            // flatten all the returned Map<host, Object>
            returnMap = returnValue.entrySet()
                    .stream()
                    .map(entry -> {
                        // handle mix of boolean and Map<String, Object> values
                        Object entryValue = entry.getValue();
                        // A bare Boolean is taken as the host's result as it stands.
                        if (entryValue instanceof Boolean) {
                            Boolean value = (Boolean) entryValue;
                            log.debug("Simple boolean result, returning {}={}", entry.getKey(), value);
                            return Map.entry((String) entry.getKey(), value);
                        } else {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> functionReturn = (Map<String, Object>) entry.getValue();
                            // Orchestration returns are judged by retcode; any other return is
                            // judged by its success flag.
                            if ("runner.state.orchestrate".equals(functionReturn.get("fun"))) {
                                return getOrchestrationResult(jobId, entry, functionReturn);
                            } else {
                                return getJobResult(jobId, entry, functionReturn);
                            }
                        }
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        } catch (SaltTerminalFailureException e) {
            // Terminal failures escape to the caller. Every other exception ends in false so the
            // job can be looked up again, including the IllegalStateException for a retcode other
            // than 0 or 1 and any cast failure on an unexpected shape.
            throw e;
        } catch (Exception e) {
            // TODO: should exception be thrown?
            log.debug("Unable to parse response from Salt", e);
            return false;
        }

        // A size mismatch returns false before any names are compared.
        if (returnMap.size() != minions.size()) {
            log.debug("Not all hosts in response, finished hosts: [{}]", String.join(",", returnMap.keySet()));
            return false;
        } else if (!minions.stream().allMatch(s -> returnMap.containsKey(s) || returnMap.containsKey(s + "_master"))) {
            // a host may also be reported under its id with a "_master" suffix
            log.debug("Hosts in response: [{}]", String.join(",", returnMap.keySet()));
            return false;
        } else {
            log.debug("All targeted hosts are in the response");
            return true;
        }
    }

    /**
     * A missing success field counts as false. A non-Boolean value makes the cast throw, which
     * hasResult turns into false.
     */
    private static Map.Entry<String, Boolean> getJobResult(String jobId, Map.Entry<Object, Object> entry, Map<String, Object> functionReturn) {
        log.debug("Not an orchestration result");
        Boolean success = Optional.ofNullable(functionReturn.get("success")).map(o -> (Boolean) o).orElse(false);

        log.debug("Job {} for host {} has a success status of {}", jobId, entry.getKey(), success);

        return Map.entry((String) entry.getKey(), success);
    }

    /**
     * A retcode of 0 gives true, 1 throws SaltTerminalFailureException, and any other value throws
     * IllegalStateException. A missing return map or retcode also throws, which hasResult turns
     * into false.
     */
    private static Map.Entry<String, Boolean> getOrchestrationResult(String jobId, Map.Entry<Object, Object> entry, Map<String, Object> functionReturn) {
        log.debug("Found orchestration result");
        @SuppressWarnings("unchecked")
        Map<String, Object> orchestrationReturn = (Map<String, Object>) functionReturn.get("return");
        // The cast unboxes an Integer, so an absent retcode, or one parsed as another number type,
        // throws here.
        int retcode = (int) orchestrationReturn.get("retcode");
        if (retcode == 1) {
            log.debug("Found a terminal failure (retcode == 1), terminating");
            throw new SaltTerminalFailureException("Salt returned a terminal failure (retcode == 1)");
        } else if (retcode != 0) {
            log.debug("Found a retcode other than 0, aborting");
            throw new IllegalStateException("Salt returned retcode other than 0");
        } else {
            log.debug("Job {} for host {} has a success status of true (based on retcode)", jobId, entry.getKey());
            return Map.entry((String) entry.getKey(), true);
        }
    }
}
