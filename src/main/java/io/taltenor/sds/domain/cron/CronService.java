/*
 * Adds or removes the cron Salt state on a set of hosts, working through the network controller's
 * host, and waits for the Salt job to report. Each method starts a job through SaltService and
 * passes its id to JobPollingService.await. It also passes a supplier that fetches the job's state
 * result, keeps it only if it succeeded, and maps it to a DeploymentState. The add and remove
 * paths differ only in which SaltService call starts the job.
 */
package io.taltenor.sds.domain.cron;

import io.taltenor.sds.controller.CronDeploymentController;
import io.taltenor.sds.deployments.DeploymentState;
import io.taltenor.sds.deployments.JobPollingService;
import io.taltenor.sds.deployments.StateResultMapper;
import io.taltenor.sds.salt.SaltService;
import io.taltenor.sds.salt.domain.SaltJob;
import io.taltenor.sds.salt.domain.SaltResult;
import io.taltenor.sds.salt.domain.state.CronSaltState;
import io.taltenor.sds.salt.domain.state.StateResult;
import io.taltenor.sds.service.core.domain.Host;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class CronService {

    private static final String UNABLE_TO_EXECUTE_STATE = "Unable to execute state";

    private final SaltService saltService;
    private final JobPollingService jobPollingService;
    /**
     * These two values are passed unchanged to every await call. Their defaults are 12 and PT5s
     * (five seconds), both read from properties specific to controller cron polling.
     */
    private final int maxRetries;
    private final Duration delay;

    @Autowired
    public CronService(final SaltService saltService,
                    final JobPollingService jobPollingService,
                    @Value("${salt.polling.network-controller-cron.max-retries:12}") final int maxRetries,
                    @Value("${salt.polling.network-controller-cron.polling-delay:PT5s}") final Duration delay) {
        this.saltService = saltService;
        this.jobPollingService = jobPollingService;
        this.maxRetries = maxRetries;
        this.delay = delay;
    }

    /**
     * A null hosts set becomes an empty set, which is used both as the Salt target and as the host
     * set given to await. A missing controller host throws IllegalStateException. If Salt returns
     * no job, IllegalArgumentException is thrown.
     */
    public Optional<DeploymentState> addCron(final CronDeploymentController.Cron cron) {
        final Set<String> hostIds = Optional.ofNullable(cron.hosts()).orElse(Set.of());
        final Host networkControllerHost = cron.networkController().getHost()
                .orElseThrow(() -> new IllegalStateException("No host on the Network Controller in the request"));

        final SaltJob job = saltService.add(cron.network(), networkControllerHost, hostIds, new CronSaltState())
                .orElseThrow(() -> new IllegalArgumentException(UNABLE_TO_EXECUTE_STATE));

        // The supplier filters out unsuccessful results, so a failed job yields an empty Optional,
        // the same as a result that is not available yet.
        return jobPollingService.await(cron.network(), networkControllerHost, job.getJobId(),
                hostIds, maxRetries, delay,
                () -> saltService.getJobResult(cron.network(), networkControllerHost, job.getJobId(),
                                new StateResult.JobStateResultTransformer())
                        .filter(SaltResult::isSuccess)
                        .map(StateResultMapper.INSTANCE::toDeploymentState));
    }

    /**
     * Mirrors addCron, except that the job is started with saltService.remove. It uses the same
     * host defaulting, exceptions, polling settings and result filtering.
     */
    public Optional<DeploymentState> removeCron(final CronDeploymentController.Cron cron) {
        final Set<String> hostIds = Optional.ofNullable(cron.hosts()).orElse(Set.of());
        final Host networkControllerHost = cron.networkController().getHost()
                .orElseThrow(() -> new IllegalStateException("No host on the Network Controller in the request"));

        final SaltJob job = saltService.remove(cron.network(), networkControllerHost, hostIds, new CronSaltState())
                .orElseThrow(() -> new IllegalArgumentException(UNABLE_TO_EXECUTE_STATE));

        return jobPollingService.await(cron.network(), networkControllerHost, job.getJobId(),
                hostIds, maxRetries, delay,
                () -> saltService.getJobResult(cron.network(), networkControllerHost, job.getJobId(),
                                new StateResult.JobStateResultTransformer())
                        .filter(SaltResult::isSuccess)
                        .map(StateResultMapper.INSTANCE::toDeploymentState));
    }

}
