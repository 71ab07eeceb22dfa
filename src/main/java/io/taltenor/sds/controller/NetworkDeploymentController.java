/*
 * Exposes the two steps of a network upgrade under /deployments/networks. upgradeStart and
 * upgradeFinish each check their own create permission through AuthUtilService and then call
 * NetworkService. A present, successful DeploymentState is returned with 200. An empty Optional or
 * an unsuccessful state becomes 500 with no body.
 */
package io.taltenor.sds.controller;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.vdurmont.semver4j.Semver;

import io.taltenor.sds.config.AuthUtilService;
import io.taltenor.sds.deployments.DeploymentState;
import io.taltenor.sds.domain.network.NetworkService;
import io.taltenor.sds.service.core.domain.Network;
import io.taltenor.sds.service.core.domain.NetworkController;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(path = "/deployments/networks")
public class NetworkDeploymentController {

    private final NetworkService networkService;
    private final AuthUtilService authUtilService;

    @Autowired
    public NetworkDeploymentController(NetworkService networkService, AuthUtilService authUtilService) {
        this.networkService = networkService;
        this.authUtilService = authUtilService;
    }

    @PostMapping("/upgradeStart")
    public ResponseEntity<DeploymentState> upgradeStart(@Valid @RequestBody NetworkUpgradeStart upgrade) {
        authUtilService.validateCreateNetworkUpgradeStart();
        return networkService.upgradeNetworkStart(upgrade)
                .filter(DeploymentState::isSuccess)
                .map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.internalServerError().build());
    }

    @PostMapping("/upgradeFinish")
    public ResponseEntity<DeploymentState> upgradeFinish(@Valid @RequestBody NetworkUpgradeFinish upgrade) {
        authUtilService.validateCreateNetworkUpgradeFinish();
        // The lambda builds the same response as ResponseEntity::ok in upgradeStart: 200 with the
        // state as body.
        return networkService.upgradeNetworkFinish(upgrade)
                .filter(DeploymentState::isSuccess)
                .map(deploymentState -> ResponseEntity.ok().body(deploymentState))
                .orElseGet(() -> ResponseEntity.internalServerError().build());
    }

    public record NetworkUpgradeStart(@NotNull Semver targetVersion, @NotNull Network network,
                                      @NotNull NetworkController networkController,
                                      @NotNull @JsonAlias("hostIds") Set<String> edgeRouterHostIds) {
    }

    /**
     * Unlike the start request, this one has no targetVersion, only the network, controller and
     * the same edge router host set.
     */
    public record NetworkUpgradeFinish(@NotNull Network network, @NotNull NetworkController networkController,
                                       @NotNull @JsonAlias("hostIds") Set<String> edgeRouterHostIds) {
    }
}
