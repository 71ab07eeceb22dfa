/*
 * Runs backups and restores of a network controller's host through the Ansible wrapper, and lists
 * or presigns backup objects in storage. The backup and restore methods follow the same steps:
 * require a host on the controller, time the Ansible call, then report a one-host DeploymentState
 * marked successful. An IOException from Ansible becomes an empty Optional instead. Listing and
 * signing work on the storage template, which is taken from the supplier on each call and not kept
 * in a field.
 */
package io.taltenor.sds.domain.backup;

import io.taltenor.common.util.cloud.storage.StorageTemplate;
import io.taltenor.sds.ansible.NetworkControllerAnsibleWrapper;
import io.taltenor.sds.controller.BackupController;
import io.taltenor.sds.controller.NetworkControllerDeploymentController;
import io.taltenor.sds.deployments.DeploymentState;
import io.taltenor.sds.service.core.domain.Host;

import java.io.IOException;
import java.sql.Date;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class BackupService {

    private final NetworkControllerAnsibleWrapper ansibleWrapper;
    /**
     * Each listing or signing call uses whatever template the supplier hands back at that moment.
     */
    private final Supplier<StorageTemplate> backupStorageTemplate;
    /**
     * Used only when a signing request has no expiration of its own. The property is an ISO-8601
     * duration, and its default PT30M is thirty minutes.
     */
    private final Duration backupSigningExpiration;

    @Autowired
    public BackupService(final NetworkControllerAnsibleWrapper ansibleWrapper,
            final Supplier<StorageTemplate> backupStorageTemplate,
            @Value("${io.taltenor.sds.backup.presigned-url-expiration:PT30M}") final Duration expiration) {
        this.ansibleWrapper = ansibleWrapper;
        this.backupStorageTemplate = backupStorageTemplate;
        this.backupSigningExpiration = expiration;
    }

    /**
     * Lists objects under the prefix "<networkId>/<hostId>", so network N and host H are listed as
     * "N/H". The result is sorted newest first by last-modified time.
     */
    public List<StorageTemplate.StorageObject> listBackups(final UUID networkId, final UUID hostId) {
        final List<StorageTemplate.StorageObject> storageObjects = backupStorageTemplate.get()
                .listObjects(networkId + "/" + hostId);
        return storageObjects.stream()
                .sorted((o1, o2) -> o2.getLastModified().compareTo(o1.getLastModified()))
                .collect(Collectors.toList());
    }

    /**
     * A controller without a host throws IllegalStateException before Ansible runs, and that
     * exception is not caught. Only an IOException from the Ansible call is turned into an empty
     * result.
     */
    public Optional<DeploymentState> createHotBackup(final NetworkControllerDeploymentController.NetworkControllerBackup backup) {
        log.debug("Backing up NC {}", backup.networkController().getId());
        final Host host = backup.networkController().getHost()
                .orElseThrow(() -> new IllegalStateException("No host on the Network Controller in the request"));

        try {
            final Instant startTime = Instant.now();

            ansibleWrapper.backupZitiController(backup.network(), backup.networkController(), host,
                    Optional.ofNullable(backup.timeoutMillis()).map(l -> Duration.of(l, ChronoUnit.MILLIS)).orElse(null));

            final Instant endTime = Instant.now();

            // This is reached only after the Ansible call returns without throwing, so both the
            // host state and the overall state are set to success. Start and end times cover the
            // Ansible call alone. They are stored as java.sql.Date.
            final DeploymentState deploymentState = DeploymentState.builder()
                    .hostStates(List.of(DeploymentState.HostState.builder()
                            .host(host.getId().toString())
                            .success(true)
                            .build()))
                    .startTime(Date.from(startTime))
                    .endTime(Date.from(endTime))
                    .success(true)
                    .build();

            return Optional.of(deploymentState);
        } catch (final IOException e) {
            // Failures are logged at debug level only, so they appear in the logs only when debug
            // logging is on.
            log.debug("Unable to create a hot backup for Network Controller {}", backup.networkController().getId(), e);
            return Optional.empty();
        }
    }
    
    /**
     * Follows the same steps as createHotBackup. It also passes the request's signed backup URL to
     * Ansible, which is the URL createSignedUrl can produce.
     */
    public Optional<DeploymentState> restoreBackup(final NetworkControllerDeploymentController.NetworkControllerRestore restore) {
        log.debug("Restoring NC {}", restore.networkController().getId());
        final Host host = restore.networkController().getHost()
                .orElseThrow(() -> new IllegalStateException("No host on the Network Controller in the request"));

        try {
            final Instant startTime = Instant.now();

            ansibleWrapper.restoreZitiController(restore.network(), restore.networkController(), host,
                    restore.signedBackupUrl(),
                    Optional.ofNullable(restore.timeoutMillis()).map(l -> Duration.of(l, ChronoUnit.MILLIS)).orElse(null));

            final Instant endTime = Instant.now();

            final DeploymentState deploymentState = DeploymentState.builder()
                    .hostStates(List.of(DeploymentState.HostState.builder()
                            .host(host.getId().toString())
                            .success(true)
                            .build()))
                    .startTime(Date.from(startTime))
                    .endTime(Date.from(endTime))
                    .success(true)
                    .build();

            return Optional.of(deploymentState);
        } catch (final IOException e) {
            // Unlike the backup path, a failed restore is logged at info level.
            log.info("Unable to restore backup for Network Controller {}", restore.networkController().getId(), e);
            return Optional.empty();
        }
    }

    /**
     * An expirationMillis of 60000 signs the URL for one minute, and null falls back to the
     * configured default. If the template returns an empty Optional, an IllegalStateException is
     * thrown, so callers never receive an empty URL result.
     */
    public String createSignedUrl(final BackupController.BackupFileSigning signing) {
        return backupStorageTemplate.get()
                .createSignedUrl(signing.backupFile(),
                        Optional.ofNullable(signing.expirationMillis()).map(Duration::ofMillis).orElse(backupSigningExpiration))
                .orElseThrow(() -> new IllegalStateException("Unable to create presigned url"));
    }

}
