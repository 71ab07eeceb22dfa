/*
 * Runs lifecycle operations on a network controller. Install, the two halves of a host migration,
 * and process restart go through the Ansible wrapper, while version upgrade uses Salt runners and
 * job polling. The Ansible-based operations are synchronous: the call is timed, and if it returns,
 * a successful single-host DeploymentState is built from the measured start and end instants,
 * while an IOException yields an empty Optional. Restart reports a Boolean instead. Each request's
 * optional timeoutMillis becomes a Duration, or null when absent, before reaching the wrapper.
 */
package io.taltenor.sds.domain.networkcontroller;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.sds.ansible.NetworkControllerAnsibleWrapper;
import io.taltenor.sds.controller.NetworkControllerDeploymentController;
import io.taltenor.sds.deployments.DeploymentState;
import io.taltenor.sds.deployments.JobPollingService;
import io.taltenor.sds.deployments.StateResultMapper;
import io.taltenor.sds.salt.SaltService;
import io.taltenor.sds.salt.domain.runner.NetworkControllerUpgradeSaltRunner;
import io.taltenor.sds.salt.domain.runner.SyncAllSaltRunner;
import io.taltenor.sds.salt.domain.state.StateResult;

import java.io.IOException;
import java.sql.Date;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class NetworkControllerService {

    private final JobPollingService jobPollingService;
    private final SaltService saltService;
    private final NetworkControllerAnsibleWrapper ansibleWrapper;
    private final ObjectMapper objectMapper;
    /**
     * Upgrade polling budget: the defaults are 60 retries and 10 seconds, about 60 × 10 s = 600 s
     * if each retry waits one delay.
     */
    private final int maxRetries;
    private final Duration delay;

    @Autowired
    public NetworkControllerService(
            JobPollingService jobPollingService,
            SaltService saltService,
            NetworkControllerAnsibleWrapper ansibleWrapper,
            ObjectMapper objectMapper,
            @Value("${salt.polling.network-controller-upgrade.max-retries:60}") int maxRetries,
            @Value("${salt.polling.network-controller-upgrade.polling-delay:PT10s}") Duration delay
    ) {
        this.jobPollingService = jobPollingService;
        this.saltService = saltService;
        this.ansibleWrapper = ansibleWrapper;
        this.objectMapper = objectMapper;
        this.maxRetries = maxRetries;
        this.delay = delay;
    }

    public Optional<DeploymentState> installNetworkController(NetworkControllerDeploymentController.NetworkControllerInstall install) {
        log.debug("Installing NC {}", install.networkController().getId());

        // The host is not passed to the installer, but it is required here so its id can label the
        // resulting host state.
        val host = install.networkController().getHost().orElseThrow(() ->
                new IllegalStateException("No host on the Network Controller in the request"));

        try {
            // The timing covers only the wrapper call, so the state's start and end bracket the
            // Ansible run.
            val startTime = Instant.now();

            // For example, timeoutMillis 90000 becomes a Duration of 1 min 30 s, and a null
            // timeout reaches the wrapper as null. Only IOException is caught, so runtime
            // exceptions propagate.
            ansibleWrapper.installAndConfigureZitiController(install.network(), install.networkController(), install.tags(), install.reset(),
                    Optional.ofNullable(install.timeoutMillis()).map(millis -> Duration.of(millis, ChronoUnit.MILLIS)).orElse(null));

            val endTime = Instant.now();

            // Success is set to true because the wrapper returned without an IOException; no
            // wrapper output is inspected.
            val deploymentState = DeploymentState.builder()
                    .hostStates(List.of(DeploymentState.HostState.builder()
                            .host(host.getId().toString())
                            .success(true)
                            .build()))
                    .startTime(Date.from(startTime))
                    .endTime(Date.from(endTime))
                    .success(true)
                    .build();

            return Optional.of(deploymentState);

        } catch (IOException e) {
            // The failure is logged only at debug level, and the caller sees just an empty
            // Optional.
            log.debug("Unable to install Network Controller {}", install.networkController().getId(), e);
            return Optional.empty();
        }


    }

    public Optional<DeploymentState> startNetworkControllerMigration(NetworkControllerDeploymentController.NetworkControllerMoveInit move) {
        log.debug("Start moving NC {}", move.networkController().getId());

        // Here the current host is both required and passed to the pre-migration call.
        val host = move.networkController().getHost().orElseThrow(() ->
                new IllegalStateException("No host on the Network Controller in the request"));

        try {
            val startTime = Instant.now();

            ansibleWrapper.preMigrationZitiController(move.network(), move.networkController(), host,
                    Optional.ofNullable(move.timeoutMillis()).map(millis -> Duration.of(millis, ChronoUnit.MILLIS)).orElse(null));

            val endTime = Instant.now();

            val deploymentState = DeploymentState.builder()
                    .hostStates(List.of(DeploymentState.HostState.builder()
                            .host(host.getId().toString())
                            .success(true)
                            .build()))
                    .startTime(Date.from(startTime))
                    .endTime(Date.from(endTime))
                    .success(true)
                    .build();

            return Optional.of(deploymentState);

        } catch (IOException e) {
            log.debug("Unable to start migration of Network Controller {}", move.networkController().getId(), e);
            return Optional.empty();
        }
    }

    public Optional<DeploymentState> finishNetworkControllerMigration(NetworkControllerDeploymentController.NetworkControllerMoveFinish move) {
        // No lookup of the current host is done, so this path never throws the missing-host
        // IllegalStateException.
        log.debug("Finish moving NC {} to host {}", move.networkController().getId(), move.newHost().getId());

        try {
            val startTime = Instant.now();

            // The controller is set up on the new host, using the signed backup URL from the
            // request.
            ansibleWrapper.postMigrationZitiController(move.network(), move.networkController(), move.newHost(), move.signedBackupUrl(),
                    Optional.ofNullable(move.timeoutMillis()).map(millis -> Duration.of(millis, ChronoUnit.MILLIS)).orElse(null));

            val endTime = Instant.now();

            val deploymentState = DeploymentState.builder()
                    .hostStates(List.of(DeploymentState.HostState.builder()
                            .host(move.newHost().getId().toString())
                            .success(true)
                            .build()))
                    .startTime(Date.from(startTime))
                    .endTime(Date.from(endTime))
                    .success(true)
                    .build();

            return Optional.of(deploymentState);

        } catch (IOException e) {
            log.debug("Unable to finish migration of Network Controller {}", move.networkController().getId(), e);
            return Optional.empty();
        }
    }

    public Boolean restartProcess(NetworkControllerDeploymentController.NetworkControllerRestart restart) {
        log.debug("Restarting NC {}", restart.networkController().getId());

        // This lookup sits outside the try, so a missing host throws IllegalStateException instead
        // of returning false.
        val host = restart.networkController().getHost().orElseThrow(() ->
                new IllegalStateException("No host on the Network Controller in the request"));

        try {
            log.debug("Restarting Network Controller {} process of network {}, networkId: {}",
                    restart.networkController().getId(), restart.network().getName(), restart.network().getId());
            ansibleWrapper.restartNetworkControllerProcess(restart.network(), restart.networkController(), host,
                    Optional.ofNullable(restart.timeoutMillis()).map(millis -> Duration.of(millis, ChronoUnit.MILLIS)).orElse(null));
            log.debug("Network Controller {} process restarted", restart.networkController().getId());
            return true;
        } catch (Exception e) {
            log.error("Restart Network Controller {} process failed", restart.networkController().getId(), e);
            return false;
        }
    }

    /**
     * Follows the same sync, runner and poll sequence as the network upgrade start, but targets
     * only the controller as master and names no minions.
     */
    public Optional<DeploymentState> upgradeNetworkController(NetworkControllerDeploymentController.NetworkControllerUpgrade upgrade) {
        log.debug("Upgrading NC {}", upgrade.networkController().getId());

        val version = upgrade.targetVersion();

        val networkControllerHost = upgrade.networkController().getHost().orElseThrow(() ->
                new IllegalStateException("No host on the Network Controller in the request"));

        // The Optional result is ignored, so an empty result does not stop the upgrade runner.
        saltService.executeRunner(upgrade.network(), networkControllerHost, Set.of(), new SyncAllSaltRunner());

        val runner = NetworkControllerUpgradeSaltRunner.builder().targetVersion(version)
                        .targetMaster(networkControllerHost.getId().toString())
                        .build();

        // An empty result means no job was started, so IllegalArgumentException is thrown before
        // any polling.
        val job = saltService.executeRunner(upgrade.network(), networkControllerHost, Set.of(), runner)
                .orElseThrow(() -> new IllegalArgumentException("Unable to execute runner"));

        return jobPollingService.await(upgrade.network(), networkControllerHost,
                job.getJobId(), Set.of(networkControllerHost.getId().toString()),
                maxRetries, delay, () -> {
                    var deploymentState = saltService.getOrchestrationResult(upgrade.network(), networkControllerHost,
                            job.getJobId(), new StateResult.OrchestrationStateResultTransformer())
                            .map(StateResultMapper.INSTANCE::toDeploymentState);

                    // A failed state is logged and still returned, leaving the success check to
                    // the caller.
                    return deploymentState.flatMap(ds -> {
                        if (!ds.isSuccess()) {
                            log.error("Job {} failed: {}", job.getJobId(), ds);
                        }
                        return Optional.of(ds);
                    });
                });
    }
}
