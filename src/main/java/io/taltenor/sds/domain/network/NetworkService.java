/*
 * Drives a network upgrade in two phases, each a Salt runner run on the network controller's host.
 * Each phase starts its runner, then passes the job id to the polling service, which repeatedly
 * calls back to fetch the orchestration result and turn it into a deployment state. The start
 * phase first runs a sync-all runner, then starts the upgrade for the target version and edge
 * routers. The finish phase runs only the finish runner for the edge routers. Each phase has its
 * own configurable retry count and delay.
 */
package io.taltenor.sds.domain.network;

import io.taltenor.sds.controller.NetworkDeploymentController;
import io.taltenor.sds.deployments.DeploymentState;
import io.taltenor.sds.deployments.JobPollingService;
import io.taltenor.sds.deployments.StateResultMapper;
import io.taltenor.sds.salt.SaltService;
import io.taltenor.sds.salt.domain.runner.NetworkUpgradeFinishSaltRunner;
import io.taltenor.sds.salt.domain.runner.NetworkUpgradeStartSaltRunner;
import io.taltenor.sds.salt.domain.runner.SyncAllSaltRunner;
import io.taltenor.sds.salt.domain.state.StateResult;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class NetworkService {

    private final SaltService saltService;
    private final JobPollingService jobPollingService;
    /**
     * Start-phase polling budget: the defaults are 275 retries and 10 seconds, so if each retry
     * waits one delay the wait spans 275 × 10 s = 2750 s, about 46 minutes.
     */
    private final int startMaxRetries;
    private final Duration startDelay;

    /**
     * Finish-phase polling budget: the defaults are 30 retries and 10 seconds, about 30 × 10 s =
     * 300 s if each retry waits one delay.
     */
    private final int finishMaxRetries;
    private final Duration finishDelay;

    @Autowired
    public NetworkService(
            SaltService saltService,
            JobPollingService jobPollingService,
            @Value("${salt.polling.network-upgrade-start.max-retries:275}") int startMaxRetries,
            @Value("${salt.polling.network-upgrade-start.polling-delay:PT10s}") Duration startDelay,
            @Value("${salt.polling.network-upgrade-finish.max-retries:30}") int finishMaxRetries,
            @Value("${salt.polling.network-upgrade-finish.polling-delay:PT10s}") Duration finishDelay
    ) {
        this.saltService = saltService;
        this.jobPollingService = jobPollingService;
        this.startMaxRetries = startMaxRetries;
        this.startDelay = startDelay;
        this.finishMaxRetries = finishMaxRetries;
        this.finishDelay = finishDelay;
    }

    public Optional<DeploymentState> upgradeNetworkStart(NetworkDeploymentController.NetworkUpgradeStart upgrade) {
        val version = upgrade.targetVersion();
        log.debug("Target version for upgrade is {}", version);

        // A controller with no host fails here with IllegalStateException, before anything is sent
        // to Salt.
        val networkControllerHost = upgrade.networkController().getHost().orElseThrow(() ->
                new IllegalStateException("No host on the Network Controller in the request"));

        // The Optional result is ignored, so an empty result here does not stop the upgrade runner
        // that follows.
        saltService.executeRunner(upgrade.network(), networkControllerHost, Set.of(), new SyncAllSaltRunner());

        // The master is named by the controller host id as a string, and the minions are the edge
        // router host ids taken from the request.
        val saltRunner = NetworkUpgradeStartSaltRunner.builder()
                .targetVersion(version)
                .targetMaster(networkControllerHost.getId().toString())
                .targetMinions(upgrade.edgeRouterHostIds())
                .build();

        // An empty result means no job was started, so IllegalArgumentException is thrown and no
        // polling happens.
        val job = saltService.executeRunner(upgrade.network(), networkControllerHost, Set.of(), saltRunner)
                .orElseThrow(() -> new IllegalArgumentException("Unable to execute runner"));

        // Only the controller host id is passed as the expected minion, since the runner executes
        // on the controller.
        return jobPollingService.await(upgrade.network(), networkControllerHost,
                job.getJobId(), Set.of(networkControllerHost.getId().toString()),
                startMaxRetries, startDelay, () -> {
                // The supplier is called by the polling service; it yields empty while the
                // orchestration result is missing or maps to null.
                var deploymentState = saltService.getOrchestrationResult(upgrade.network(), networkControllerHost,
                        job.getJobId(), new StateResult.OrchestrationStateResultTransformer())
                        .map(StateResultMapper.INSTANCE::toDeploymentState);

                // A failed state is only logged and still returned, so callers must check
                // isSuccess themselves.
                return deploymentState.flatMap(ds -> {
                    if (!ds.isSuccess()) {
                        log.error("Job {} failed: {}", job.getJobId(), ds);
                    }
                    return Optional.of(ds);
                });
            });
    }

    /**
     * Unlike the start phase, this phase runs no sync-all runner and passes no target version or
     * master.
     */
    public Optional<DeploymentState> upgradeNetworkFinish(NetworkDeploymentController.NetworkUpgradeFinish upgrade) {
        val networkControllerHost = upgrade.networkController().getHost().orElseThrow(() ->
                new IllegalStateException("No host on the Network Controller in the request"));

        val saltExecution = NetworkUpgradeFinishSaltRunner.builder()
                .targetMinions(upgrade.edgeRouterHostIds())
                .build();

        val job = saltService.executeRunner(upgrade.network(), networkControllerHost, Set.of(), saltExecution)
                .orElseThrow(() -> new IllegalArgumentException("Unable to execute runner"));

        // Polls with the shorter finish-phase retry count and delay.
        return jobPollingService.await(upgrade.network(), networkControllerHost,
                job.getJobId(), Set.of(networkControllerHost.getId().toString()),
                finishMaxRetries, finishDelay, () -> {
                    var deploymentState = saltService.getOrchestrationResult(upgrade.network(), networkControllerHost,
                            job.getJobId(), new StateResult.OrchestrationStateResultTransformer())
                            .map(StateResultMapper.INSTANCE::toDeploymentState);

                    return deploymentState.flatMap(ds -> {
                        if (!ds.isSuccess()) {
                            log.error("Job {} failed: {}", job.getJobId(), ds);
                        }
                        return Optional.of(ds);
                    });
                });
    }
}
