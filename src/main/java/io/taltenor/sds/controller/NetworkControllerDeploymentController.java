/*
 * Exposes REST endpoints under /deployments/network-controllers that install, move, back up,
 * restore, upgrade, restart and reconfigure monitoring for a network controller. Each handler runs
 * an AuthUtilService permission check first. Where one handler serves several HTTP methods, the
 * check is chosen by the request method. The work is then delegated to NetworkControllerService or
 * BackupService. Most results are Optional<DeploymentState>, filtered by isSuccess, so an
 * unsuccessful state and an empty Optional both produce the same 500 with no body. Each request
 * record carries the network and controller, plus an optional timeoutMillis that is passed through
 * unchanged.
 */
package io.taltenor.sds.controller;

import com.vdurmont.semver4j.Semver;

import io.taltenor.sds.config.AuthUtilService;
import io.taltenor.sds.deployments.DeploymentState;
import io.taltenor.sds.domain.backup.BackupService;
import io.taltenor.sds.domain.networkcontroller.NetworkControllerService;
import io.taltenor.sds.service.core.domain.Host;
import io.taltenor.sds.service.core.domain.Network;
import io.taltenor.sds.service.core.domain.NetworkController;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(path = "/deployments/network-controllers")
public class NetworkControllerDeploymentController {

    private final NetworkControllerService networkControllerService;
    private final BackupService backupService;
    private final AuthUtilService authUtilService;

    @Autowired
    public NetworkControllerDeploymentController(NetworkControllerService networkControllerService,
                                                 BackupService backupService, AuthUtilService authUtilService) {
        this.networkControllerService = networkControllerService;
        this.backupService = backupService;
        this.authUtilService = authUtilService;
    }

    /**
     * Bound to both the base path and /install. The method list limits requests to PUT, POST or
     * PATCH, so exactly one of the two checks below runs.
     */
    @RequestMapping(method = {RequestMethod.PUT, RequestMethod.POST, RequestMethod.PATCH}, value = {"", "/install"})
    public ResponseEntity<DeploymentState> install(HttpServletRequest request,
                                                   @Valid @RequestBody NetworkControllerInstall install) {
        // POST is treated as creating an installation and needs the create permission. PUT and
        // PATCH are treated as updates.
        if (request.getMethod().equals(RequestMethod.POST.name())) {
            authUtilService.validateCreateNetworkControllerInstall();
        }
        if (request.getMethod().equals(RequestMethod.PUT.name()) || request.getMethod().equals(RequestMethod.PATCH.name())) {
            authUtilService.validateUpdateNetworkControllerInstall();
        }
        log.debug("Installing NC {}", install.networkController().getId());
        // filter drops a DeploymentState whose isSuccess is false, so the caller never sees a
        // failed state's body, only a bare 500.
        return networkControllerService.installNetworkController(install)
                .filter(DeploymentState::isSuccess)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.internalServerError().build());
    }

    @PostMapping("/moveStart")
    public ResponseEntity<DeploymentState> moveStart(@Valid @RequestBody NetworkControllerMoveInit move) {
        authUtilService.validateCreateNetworkControllerMoveStart();
        log.debug("Starting move of NC {}", move.networkController().getId());
        return networkControllerService.startNetworkControllerMigration(move)
                .filter(DeploymentState::isSuccess)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.internalServerError().build());
    }

    /**
     * Completes a migration. It needs the signed backup URL and the new host, which the record
     * marks non-null.
     */
    @PostMapping("/moveFinish")
    public ResponseEntity<DeploymentState> moveFinish(@Valid @RequestBody NetworkControllerMoveFinish move) {
        authUtilService.validateUpdateNetworkControllerMoveFinish();
        log.debug("Finishing move of NC {}", move.networkController().getId());
        return networkControllerService.finishNetworkControllerMigration(move)
                .filter(DeploymentState::isSuccess)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.internalServerError().build());
    }

    /**
     * Asks BackupService for a hot backup and maps the outcome like the other deployment calls:
     * 200 with the state on success, otherwise 500.
     */
    @PostMapping("/backup")
    public ResponseEntity<DeploymentState> backup(@Valid @RequestBody NetworkControllerBackup backup) {
        authUtilService.validateCreateNetworkControllerBackUp();
        log.debug("Starting backup of NC {}", backup.networkController().getId());
        return backupService.createHotBackup(backup)
                .filter(DeploymentState::isSuccess)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.internalServerError().build());
    }

    /**
     * Mapped to PUT only, so it needs just the update-restore permission. The restore reads from
     * the signed backup URL in the request.
     */
    @PutMapping("/restore")
    public ResponseEntity<DeploymentState> restore(@Valid @RequestBody NetworkControllerRestore restore) {
        authUtilService.validateUpdateNetworkControllerRestore();
        log.debug("Starting backup of NC {}", restore.networkController().getId());
        return backupService.restoreBackup(restore)
                .filter(DeploymentState::isSuccess)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.internalServerError().build());
    }

    /**
     * Accepts PUT or POST and picks the update or create upgrade permission by method.
     * targetVersion is a required Semver.
     */
    @RequestMapping(method = {RequestMethod.PUT, RequestMethod.POST}, value = "/upgrade")
    public ResponseEntity<DeploymentState> upgrade(HttpServletRequest request,
                                                   @Valid @RequestBody NetworkControllerUpgrade upgrade) {
        if (request.getMethod().equals(RequestMethod.POST.name())) {
            authUtilService.validateCreateNetworkControllerUpgrade();
        }
        if (request.getMethod().equals(RequestMethod.PUT.name())) {
            authUtilService.validateUpdateNetworkControllerUpgrade();
        }
        log.debug("Upgrading NC {}", upgrade.networkController().getId());
        // Takes the same path as install: an empty Optional or a state that is not successful both
        // become 500.
        Optional<DeploymentState> deploymentState = networkControllerService.upgradeNetworkController(upgrade);
        return deploymentState
                .filter(DeploymentState::isSuccess)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.internalServerError().build());
    }

    /**
     * The service returns a plain boolean here rather than a DeploymentState, so both outcomes
     * have empty bodies: 200 on true, 500 on false.
     */
    @RequestMapping(method = {RequestMethod.PUT, RequestMethod.POST}, value = "/restart")
    public ResponseEntity<Void> restartProcess(HttpServletRequest request,
                                               @Valid @RequestBody NetworkControllerRestart restart) {
        if (request.getMethod().equals(RequestMethod.POST.name())) {
            authUtilService.validateCreateNetworkControllerRestart();
        }
        if (request.getMethod().equals(RequestMethod.PUT.name())) {
            authUtilService.validateUpdateNetworkControllerRestart();
        }
        log.debug("Restarting NC {}", restart.networkController().getId());
        if (networkControllerService.restartProcess(restart)) {
            return ResponseEntity.ok().build();
        }
        return ResponseEntity.internalServerError().build();
    }

    /**
     * Marked for removal. It has no service of its own and re-runs install with a monitoring tag.
     */
    @Deprecated(since = "1/24/2024", forRemoval = true)
    @RequestMapping(method = {RequestMethod.PUT, RequestMethod.POST}, value = "/monitoring")
    public ResponseEntity<Void> updateMonitoring(HttpServletRequest request,
                                                 @Valid @RequestBody NetworkControllerMonitoring monitoring) {
        if (request.getMethod().equals(RequestMethod.POST.name())) {
            authUtilService.validateCreateNetworkControllerMonitoring();
        }
        if (request.getMethod().equals(RequestMethod.PUT.name())) {
            authUtilService.validateUpdateNetworkControllerMonitoring();
        }
        log.debug("Updating monitoring for NC {}", monitoring.networkController().getId());
        // The install request is built with reset false and the single tag "monitoring", passing
        // through the caller's network, controller and timeout.
        return networkControllerService.installNetworkController(NetworkControllerInstall.builder()
                        .network(monitoring.network())
                        .networkController(monitoring.networkController())
                        .reset(false)
                        .tags(Set.of("monitoring"))
                        .timeoutMillis(monitoring.timeoutMillis())
                        .build())
                .filter(DeploymentState::isSuccess)
                .map(ds -> ResponseEntity.ok().<Void>build())
                .orElseGet(() -> ResponseEntity.internalServerError().build());
    }

    @Builder
    public record NetworkControllerInstall(@NotNull Network network, @NotNull NetworkController networkController,
                                           Set<String> tags, Long timeoutMillis, boolean reset) {
    }

    public record NetworkControllerMoveInit(@NotNull Network network, @NotNull NetworkController networkController,
                                            Long timeoutMillis) {
    }

    /**
     * Holds the inputs for the move's finishing step: a signed backup URL and the host that will
     * run the controller next.
     */
    public record NetworkControllerMoveFinish(@NotNull String signedBackupUrl, @NotNull Network network,
                                              @NotNull NetworkController networkController, @NotNull Host newHost,
                                              Long timeoutMillis) {
    }

    public record NetworkControllerUpgrade(@NotNull Semver targetVersion, @NotNull Network network,
                                           @NotNull NetworkController networkController, Long timeoutMillis) {
    }

    public record NetworkControllerMonitoring(@NotNull Network network, @NotNull NetworkController networkController,
                                              Long timeoutMillis) {
    }

    public record NetworkControllerRestart(@NotNull Network network, @NotNull NetworkController networkController,
                                           Long timeoutMillis) {
    }

    public record NetworkControllerBackup(@NotNull Network network, @NotNull NetworkController networkController,
                                          Long timeoutMillis) {
    }

    public record NetworkControllerRestore(@NotNull Network network, @NotNull NetworkController networkController,
                                           @NotNull String signedBackupUrl, Long timeoutMillis) {
    }
}
