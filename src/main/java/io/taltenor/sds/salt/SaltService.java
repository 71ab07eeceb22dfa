/*
 * Runs Salt operations through the Salt API on a network's controller host. Every method asks
 * SaltWebClientFactory for a fresh SaltWebClient bound to that network and host, then forwards to
 * exactly one client call. Because of this, each invocation looks up the network's password again
 * and performs its own login and logout, and no state is kept between calls. Results come back as
 * Optional, which is empty when the API gave nothing usable. HTTP and timeout failures surface as
 * exceptions thrown by the client.
 */
package io.taltenor.sds.salt;

import io.taltenor.sds.salt.domain.MinionList;
import io.taltenor.sds.salt.domain.SaltHookResponse;
import io.taltenor.sds.salt.domain.SaltJob;
import io.taltenor.sds.salt.domain.SaltJobResult;
import io.taltenor.sds.salt.domain.SaltOrchestrationResult;
import io.taltenor.sds.salt.domain.SaltResultTransformer;
import io.taltenor.sds.salt.domain.function.RemoveMinionFunction;
import io.taltenor.sds.salt.domain.function.SaltFunction;
import io.taltenor.sds.salt.domain.hook.SaltHook;
import io.taltenor.sds.salt.domain.runner.SaltRunner;
import io.taltenor.sds.salt.domain.state.SaltState;
import io.taltenor.sds.service.core.domain.Host;
import io.taltenor.sds.service.core.domain.Network;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
@Slf4j
public class SaltService {

    /**
     * Sole dependency; it turns a network and a controller host into a client with the matching
     * base URL and credentials.
     */
    private final SaltWebClientFactory saltWebClientFactory;

    @Autowired
    public SaltService(SaltWebClientFactory saltWebClientFactory) {
        this.saltWebClientFactory = saltWebClientFactory;
    }

    public Optional<SaltJob> add(Network network, Host networkControllerHost, Set<String> minionIds, SaltState saltState) {
        // Assert.isTrue throws IllegalArgumentException before any request is made, so a state
        // without an ADD variant never reaches Salt. The state is then applied under its name
        // joined with the action's name.
        Assert.isTrue(saltState.isSupported(SaltState.Action.ADD), String.format("SaltState %s does not support 'add'", saltState.getName()));
        return saltWebClientFactory.createWebClient(network, networkControllerHost).applyState(minionIds, saltState, SaltState.Action.ADD);
    }

    public Optional<SaltJob> remove(Network network, Host networkControllerHost, Set<String> minionIds, SaltState saltState) {
        // Same guard as add, here for the REMOVE variant.
        Assert.isTrue(saltState.isSupported(SaltState.Action.REMOVE), String.format("SaltState %s does not support 'remove'", saltState.getName()));
        return saltWebClientFactory.createWebClient(network, networkControllerHost).applyState(minionIds, saltState, SaltState.Action.REMOVE);
    }

    public Optional<SaltJob> executeRunner(Network network, Host networkControllerHost, Set<String> minionIds, SaltRunner saltRunner) {
        return saltWebClientFactory.createWebClient(network, networkControllerHost).executeRunner(minionIds, saltRunner);
    }

    public Optional<SaltHookResponse> executeHook(Network network, Host networkControllerHost, Set<String> minionIds, SaltHook saltHook) {
        return saltWebClientFactory.createWebClient(network, networkControllerHost).executeHook(minionIds, saltHook);
    }

    public Optional<MinionList> listMinions(Network network, Host networkControllerHost) {
        return saltWebClientFactory.createWebClient(network, networkControllerHost).listKeys();
    }

    public Optional<SaltJob> removeMinions(Network network, Host networkControllerHost, String minionId) {
        // An empty target set makes the client leave out tgt and tgt_type. Targeting is then left
        // to the client and arguments that RemoveMinionFunction supplies.
        return saltWebClientFactory.createWebClient(network, networkControllerHost).executeFunction(Set.of(), new RemoveMinionFunction(minionId));
    }

    public Optional<SaltJob> executeFunction(Network network, Host networkControllerHost, Set<String> minionIds, SaltFunction function) {
        return saltWebClientFactory.createWebClient(network, networkControllerHost).executeFunction(minionIds, function);
    }

    /**
     * The transformer turns the raw orchestration payload into the caller's type V; the result is
     * empty when no job body came back.
     */
    public <V> Optional<V> getOrchestrationResult(Network network, Host networkControllerHost, String jobId, SaltResultTransformer<SaltOrchestrationResult<Map<String, Object>>, V> transformer) {
        return saltWebClientFactory.createWebClient(network, networkControllerHost).getOrchestrationResult(jobId, transformer);
    }

    public <V> Optional<V> getJobResult(Network network, Host networkControllerHost, String jobId, SaltResultTransformer<SaltJobResult<Map<String, Object>>, V> transformer) {
        return saltWebClientFactory.createWebClient(network, networkControllerHost).getJobResult(jobId, transformer);
    }

    /**
     * True only when every minion in the set appears in the job lookup; SaltWebClient.hasResult
     * describes how retcodes and parse failures are handled.
     */
    public boolean hasJobResult(Network network, Host networkControllerHost, String jobId, Set<String> minions) {
        return saltWebClientFactory.createWebClient(network, networkControllerHost).hasResult(jobId, minions);
    }
}
