/*
 * Installs, upgrades and restarts edge routers. Install and restart call the Ansible wrapper
 * directly. Install reports a one-host success state, or empty on IOException, and restart reports
 * true or false. Upgrade works through Salt on the network controller's host. It selects routers
 * below the target version, runs a sync-all runner, then an upgrade runner aimed at those routers'
 * hosts. It then polls the orchestration result using the configured retry count and delay.
 */
package io.taltenor.sds.domain.edgerouter;

import com.vdurmont.semver4j.Semver;

import io.taltenor.sds.ansible.EdgeRouterAnsibleWrapper;
import io.taltenor.sds.controller.EdgeRouterDeploymentController;
import io.taltenor.sds.deployments.DeploymentState;
import io.taltenor.sds.deployments.JobPollingService;
import io.taltenor.sds.deployments.StateResultMapper;
import io.taltenor.sds.salt.SaltService;
import io.taltenor.sds.salt.domain.SaltJob;
import io.taltenor.sds.salt.domain.runner.EdgeRouterUpgradeSaltRunner;
import io.taltenor.sds.salt.domain.runner.SyncAllSaltRunner;
import io.taltenor.sds.salt.domain.state.StateResult;
import io.taltenor.sds.service.core.domain.EdgeRouter;
import io.taltenor.sds.service.core.domain.Host;

import jakarta.validation.Valid;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class EdgeRouterService {

    private final EdgeRouterAnsibleWrapper ansibleWrapper;
    private final SaltService saltService;
    private final JobPollingService jobPollingService;
    /**
     * Defaults are 275 retries and PT10s (ten seconds), read from properties specific to
     * edge-router upgrades. They are passed unchanged to await.
     */
    private final int maxRetries;
    private final Duration delay;

    @Autowired
    public EdgeRouterService(final EdgeRouterAnsibleWrapper ansibleWrapper, final SaltService saltService,
            final JobPollingService jobPollingService,
            @Value("${salt.polling.edge-router-upgrade.max-retries:275}") final int maxRetries,
            @Value("${salt.polling.edge-router-upgrade.polling-delay:PT10s}") final Duration delay) {
        this.ansibleWrapper = ansibleWrapper;
        this.saltService = saltService;
        this.jobPollingService = jobPollingService;
        this.maxRetries = maxRetries;
        this.delay = delay;
    }

    /**
     * Identifies the router's host by getHostId, so unlike restart there is no check that a Host
     * object is present. A null timeoutMillis is passed to Ansible as a null Duration.
     */
    public Optional<DeploymentState> installEdgeRouter(@Valid final EdgeRouterDeploymentController.EdgeRouterInstall install) {
        log.debug("Installing ER {}", install.edgeRouter().getId());

        try {
            final Instant startTime = Instant.now();

            ansibleWrapper.installAndConfigureZitiEdgeRouter(
                    install.network(),
                    install.edgeRouter(),
                    install.networkController(),
                    install.edgeRouterRegistrationKey(),
                    install.tags(),
                    Optional.ofNullable(install.timeoutMillis()).map(l -> Duration.of(l, ChronoUnit.MILLIS)).orElse(null));

            final Instant endTime = Instant.now();

            // The host state is keyed by the router's host id as a string, not by the router id.
            final DeploymentState.HostState hostState = DeploymentState.HostState.builder()
                    .host(install.edgeRouter().getHostId().toString())
                    .success(true)
                    .build();

            final DeploymentState deploymentState = DeploymentState.builder()
                    .hostStates(List.of(hostState))
                    .startTime(Date.from(startTime))
                    .endTime(Date.from(endTime))
                    .success(true)
                    .build();

            return Optional.of(deploymentState);
        } catch (final IOException e) {
            log.debug("Unable to install Edge Router {}", install.edgeRouter().getId(), e);
            return Optional.empty();
        }
    }

    /**
     * An empty router list throws before anything is sent to Salt.
     */
    public Optional<DeploymentState> upgradeEdgeRouter(final EdgeRouterDeploymentController.EdgeRouterUpgrade upgrade) {
        if (upgrade.edgeRouters().isEmpty()) {
            throw new IllegalStateException("No Edge Routers found to upgrade");
        }

        log.debug("Request to upgrade ERs {}", upgrade.edgeRouters().stream()
                .map(EdgeRouter::getId)
                .map(UUID::toString)
                .collect(Collectors.joining(",")));

        // An explicit targetVersion takes precedence. For example, with no target and a network
        // version of 1.2.0, every router below 1.2.0 is selected.
        final Semver version = upgrade.targetVersion() != null ? upgrade.targetVersion()
                : upgrade.network().getProductVersion();

        // Only routers strictly lower than the version are kept. If every router is already at or
        // above it, the set is empty and the upgrade runner still starts with no target minions.
        final Set<String> hostIds = upgrade.edgeRouters().stream()
                .filter(edgeRouter -> edgeRouter.getProductVersion().isLowerThan(version))
                .map(EdgeRouter::getHostId)
                .map(UUID::toString)
                .collect(Collectors.toSet());

        final Host networkControllerHost = upgrade.networkController().getHost()
                .orElseThrow(() -> new IllegalStateException("No host on the Network Controller in the request"));

        // Sync first
        saltService.executeRunner(upgrade.network(), networkControllerHost, Set.of(), new SyncAllSaltRunner());

        // Upgrade
        final EdgeRouterUpgradeSaltRunner saltRunner = EdgeRouterUpgradeSaltRunner.builder()
                .targetVersion(version)
                .targetMaster(networkControllerHost.getId().toString())
                .targetMinions(hostIds)
                .build();

        // The sync runner's returned Optional is not inspected, so this runner starts whatever the
        // sync's outcome. Only an empty result from this second call throws
        // IllegalArgumentException.
        final SaltJob job = saltService.executeRunner(upgrade.network(), networkControllerHost, Set.of(), saltRunner)
                .orElseThrow(() -> new IllegalArgumentException("Unable to execute runner"));

        log.debug("Starting upgrade of hosts {}", String.join(",", hostIds));
        // Await watches only the controller host's id, because the orchestration runs there and
        // not on the router hosts. Unlike the cron path, results are not filtered by success.
        return jobPollingService.await(upgrade.network(), networkControllerHost, job.getJobId(),
                Set.of(networkControllerHost.getId().toString()), maxRetries, delay,
                () -> saltService.getOrchestrationResult(upgrade.network(), networkControllerHost,
                                job.getJobId(), new StateResult.OrchestrationStateResultTransformer())
                        .map(StateResultMapper.INSTANCE::toDeploymentState)
                        .flatMap(deploymentState -> {
                            // A failed orchestration state is logged at error level but still
                            // returned, so callers receive a DeploymentState with success false
                            // rather than an empty Optional.
                            if (!deploymentState.isSuccess()) {
                                log.error("Job {} failed: {}", job.getJobId(), deploymentState);
                            }
                            return Optional.of(deploymentState);
                        }));
    }

    /**
     * A missing router host throws IllegalStateException before the try block, so that case is not
     * turned into false. Any exception raised by the Ansible call is caught, logged at error
     * level, and reported as false.
     */
    public Boolean restartEdgeRouterProcess(EdgeRouterDeploymentController.EdgeRouterRestart restart) {
        log.debug("Restarting ER: {}", restart.edgeRouter().getId());
        final Host edgeRouterHost = restart.edgeRouter().getHost()
                .orElseThrow(() -> new IllegalStateException("No host on the Edge Router in the request"));

        try {
            ansibleWrapper.restartEdgeRouterProcess(
                    restart.network(),
                    restart.edgeRouter(),
                    edgeRouterHost,
                    Optional.ofNullable(restart.timeoutMillis()).map(l -> Duration.of(l, ChronoUnit.MILLIS)).orElse(null));
            log.debug("Edge Router {} process restarted", restart.edgeRouter().getId());
            return true;
        } catch (Exception e) {
            log.error("Restart Edge Router {} process failed", restart.edgeRouter().getId(), e);
            return false;
        }
    }
}
