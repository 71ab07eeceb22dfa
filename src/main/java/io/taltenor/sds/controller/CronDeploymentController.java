/*
 * Adds or removes cron deployments on a set of hosts of a network controller. Each endpoint checks
 * the matching permission, calls CronService, and turns the optional DeploymentState into a
 * response.
 */
package io.taltenor.sds.controller;

import io.taltenor.sds.config.AuthUtilService;
import io.taltenor.sds.deployments.DeploymentState;
import io.taltenor.sds.domain.cron.CronService;
import io.taltenor.sds.service.core.domain.Network;
import io.taltenor.sds.service.core.domain.NetworkController;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/deployments/crontabs")
@Slf4j
public class CronDeploymentController {
  private final CronService cronService;
  private final AuthUtilService authUtilService;

  @Autowired
  public CronDeploymentController(CronService cronService, AuthUtilService authUtilService) {
    this.cronService = cronService;
    this.authUtilService = authUtilService;
  }

  @PostMapping
  public ResponseEntity<DeploymentState> addCron(@Valid @RequestBody Cron cron) {
    authUtilService.validateCreateCronDeployment();
    // Only a present state whose isSuccess holds gives 200 with that state; an empty result and a
    // failed state both become a 500 with no body, so failure details are not returned.
    return cronService.addCron(cron)
        .filter(DeploymentState::isSuccess)
        .map(ResponseEntity::ok)
        .orElseGet(() -> ResponseEntity.internalServerError().build());
  }

  @DeleteMapping
  public ResponseEntity<DeploymentState> removeCron(@Valid @RequestBody Cron cron) {
    authUtilService.validateDeleteCronDeployment();
    // Mapped the same way as addCron; removal takes the same Cron record, so this DELETE request
    // must carry a body.
    return cronService.removeCron(cron)
        .filter(DeploymentState::isSuccess)
        .map(ResponseEntity::ok)
        .orElseGet(() -> ResponseEntity.internalServerError().build());
  }

  public record Cron(
      @NotNull Network network,
      @NotNull NetworkController networkController,
      @NotEmpty Set<String> hosts
  ) {}
}
