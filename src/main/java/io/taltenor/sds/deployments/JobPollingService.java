/*
 * Waits for a salt job to produce results, then fetches them with a function the caller supplies.
 * await runs two retry phases in order. The first uses a per-call policy that keeps asking
 * SaltService whether the job has a result for the given minions. Once it does, the second uses a
 * shared fixed policy that retries the supplier until it returns without throwing. When either
 * phase runs out of attempts, it throws rather than returning an empty result.
 */
package io.taltenor.sds.deployments;

import io.micrometer.tracing.Tracer;
import io.taltenor.sds.salt.SaltService;
import io.taltenor.sds.salt.domain.exception.JobResultNotReadyException;
import io.taltenor.sds.salt.domain.exception.SaltTerminalFailureException;
import io.taltenor.sds.service.core.domain.Host;
import io.taltenor.sds.service.core.domain.Network;
import io.taltenor.sds.util.ThreadUtil;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class JobPollingService {
    private final Tracer tracer;
    private final SaltService saltService;

    /**
     * Built once in the constructor and shared by every await call: 60 attempts with a fixed 1000
     * ms backoff, so the supplier gets up to 59 seconds of waiting between tries before giving up.
     */
    private final RetryTemplate resultRetryTemplate;

    private static final int GET_RESULTS_MAX_RETRIES = 60;

    @Autowired
    public JobPollingService(Tracer tracer, SaltService saltService) {
        this.tracer = tracer;
        this.saltService = saltService;
        resultRetryTemplate =
            RetryTemplate.builder().fixedBackoff(1000).maxAttempts(GET_RESULTS_MAX_RETRIES).build();
    }

    public <T> Optional<T> await(Network network, Host networkControllerHost, String jobId, Set<String> minions,
        int hasResultsMaxRetries, Duration delay,
        Supplier<Optional<T>> supplier) {
        /*
         * First poll until the job has a result, within the given number of attempts, then fetch the results.
         * If no result appears in time, the recovery callback rethrows the JobResultNotReadyException; any other
         * failure becomes an IllegalStateException.
         */
        RetryTemplate hasResultRetryTemplate =
            RetryTemplate.builder().fixedBackoff(delay.toMillis()).maxAttempts(hasResultsMaxRetries)
                .notRetryOn(SaltTerminalFailureException.class).build();
        Boolean hasResult = hasResultRetryTemplate.execute(retryContext -> {
            if (saltService.hasJobResult(network, networkControllerHost, jobId, minions)) {
                log.debug("Job {} - result is ready", jobId);
                return true;
            }
            else {
                // retryCount is zero-based during the first attempt, so with 10 allowed attempts
                // the first miss logs 1/10.
                log.debug("Job {} - result is not ready yet, retrying ({}/{})", jobId, retryContext.getRetryCount() + 1,
                    hasResultsMaxRetries);
                throw new JobResultNotReadyException("Job %s is not finished".formatted(jobId));
            }
        }, retryContext -> {
            // A job that is still not ready reaches the caller as the JobResultNotReadyException itself.
            if (retryContext.getLastThrowable() instanceof JobResultNotReadyException notReady) {
                throw notReady;
            }
            String message = String.format("Error checking for result from salt; giving up after %d attempts",
                retryContext.getRetryCount());
            // Any other failure becomes an IllegalStateException that carries the last
            // exception as its cause.
            throw new IllegalStateException(message, retryContext.getLastThrowable());
        });

        if (Boolean.FALSE.equals(hasResult)) {
            log.debug("Job {} - no result after await", jobId);
            return Optional.empty();
        }
        else {
            log.debug("Job {} - getting results", jobId);
            // Only a thrown exception causes another attempt; a supplier that returns
            // Optional.empty() has that value passed straight back to the caller.
            return resultRetryTemplate.execute(retryContext -> {
                try {
                    return ThreadUtil.withTrace(tracer, supplier).get();
                }
                catch (Exception e) {
                    log.debug("Job {} - unable to get results, retrying ({}/{})", jobId,
                        retryContext.getRetryCount() + 1, GET_RESULTS_MAX_RETRIES);
                    // Rethrowing lets the template count the attempt and try again; catching
                    // without rethrowing would end the retries.
                    throw e;
                }
            }, retryContext -> {
                String message =
                    String.format("Error getting result from salt; giving up after %d attempts",
                        retryContext.getRetryCount());
                throw new IllegalStateException(message, retryContext.getLastThrowable());
            });
        }
    }
}
