/*
 * Installs, upgrades and restarts edge routers of a network. Each endpoint chooses the permission
 * to check from its HTTP method or path, then passes the validated request record to
 * EdgeRouterService. Success gives 200 and any other outcome gives a 500 with no body.
 */
package io.taltenor.sds.controller;

import com.vdurmont.semver4j.Semver;

import io.taltenor.sds.config.AuthUtilService;
import io.taltenor.sds.deployments.DeploymentState;
import io.taltenor.sds.domain.edgerouter.EdgeRouterService;
import io.taltenor.sds.service.core.domain.EdgeRouter;
import io.taltenor.sds.service.core.domain.Network;
import io.taltenor.sds.service.core.domain.NetworkController;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/deployments/edge-routers")
@Slf4j
public class EdgeRouterDeploymentController {
  private final EdgeRouterService edgeRouterService;
  private final AuthUtilService authUtilService;

  @Autowired
  public EdgeRouterDeploymentController(EdgeRouterService edgeRouterService,
      AuthUtilService authUtilService) {
    this.edgeRouterService = edgeRouterService;
    this.authUtilService = authUtilService;
  }

  @RequestMapping(method = { RequestMethod.PUT, RequestMethod.POST, RequestMethod.PATCH },
      value = { "", "/install" })
  public ResponseEntity<DeploymentState> install(HttpServletRequest request,
      @Valid @RequestBody EdgeRouterInstall install) {
    // POST needs create permission and PUT or PATCH needs update permission, so one handler serves
    // both kinds of call on the base path and on /install.
    if(request.getMethod().equals(RequestMethod.POST.name())) {
      authUtilService.validateCreateEdgeRouterInstall();
    }
    if(request.getMethod().equals(RequestMethod.PUT.name()) ||
       request.getMethod().equals(RequestMethod.PATCH.name())) {
      authUtilService.validateUpdateEdgeRouterInstall();
    }
    log.debug("Installing ER {}", install.edgeRouter().getId());
    // Only a present, successful DeploymentState yields 200; an empty or failed result becomes a
    // 500 with no body.
    return edgeRouterService.installEdgeRouter(install)
        .filter(DeploymentState::isSuccess)
        .map(ResponseEntity::ok)
        .orElseGet(() -> ResponseEntity.internalServerError().build());
  }

  @PostMapping("/upgrade")
  public ResponseEntity<DeploymentState> upgradeEdgeRouter(
      @Valid @RequestBody EdgeRouterUpgrade upgrade) {
    authUtilService.validateCreateEdgeRouterUpgrade();
    // Joins the ids with commas for the debug line, so two routers log as "id1,id2".
    log.debug("Upgrading ERs {}",
        upgrade.edgeRouters().stream().map(EdgeRouter::getId).map(UUID::toString).collect(
            Collectors.joining(",")));
    return edgeRouterService.upgradeEdgeRouter(upgrade)
        .filter(DeploymentState::isSuccess)
        .map(ResponseEntity::ok)
        .orElseGet(() -> ResponseEntity.internalServerError().build());
  }

  @RequestMapping(method = { RequestMethod.PUT, RequestMethod.POST }, value = "/restart")
  public ResponseEntity<Void> restartProcess(HttpServletRequest request,
      @Valid @RequestBody EdgeRouterRestart restart) {
    // POST checks create and PUT checks update permission; unlike install, PATCH is not mapped
    // here.
    if (request.getMethod().equals(RequestMethod.POST.name())) {
      authUtilService.validateCreateEdgeRouterRestart();
    }
    if (request.getMethod().equals(RequestMethod.PUT.name())) {
      authUtilService.validateUpdateEdgeRouterRestart();
    }
    // The service answers with a plain boolean, so there is no DeploymentState to return and the
    // body stays empty in both cases.
    if (edgeRouterService.restartEdgeRouterProcess(restart)) {
      return ResponseEntity.ok().build();
    }
    return ResponseEntity.internalServerError().build();
  }

  /**
   * Only network, controller and router are required; registration key, tags and timeout may be
   * null and go to the service unchanged.
   */
  public record EdgeRouterInstall(
      @NotNull Network network,
      @NotNull NetworkController networkController,
      @NotNull EdgeRouter edgeRouter,
      String edgeRouterRegistrationKey,
      Set<String> tags,
      Long timeoutMillis
  ) {}

  /**
   * At least one router must be listed; targetVersion may be null and, when present, is read from
   * JSON through the Semver module registered in ServerConfiguration.
   */
  public record EdgeRouterUpgrade(
      @NotNull Network network,
      @NotNull NetworkController networkController,
      @NotEmpty List<EdgeRouter> edgeRouters,
      @Nullable Semver targetVersion,
      Long timeoutMillis
  ) {}

  /**
   * Targets a single router; timeoutMillis may be null.
   */
  public record EdgeRouterRestart(
      @NotNull Network network,
      @NotNull NetworkController networkController,
      @NotNull EdgeRouter edgeRouter,
      Long timeoutMillis
  ) {}

}
