/*
 * REST endpoints under /backups that check the caller's backup permission through AuthUtilService
 * and then call BackupService. One endpoint lists the stored backup objects for a network and
 * host. The other returns a presigned URL for a backup file.
 */
package io.taltenor.sds.controller;

import io.taltenor.common.util.cloud.storage.StorageTemplate;
import io.taltenor.sds.config.AuthUtilService;
import io.taltenor.sds.domain.backup.BackupService;
import io.taltenor.sds.service.core.domain.Network;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/backups")
@Slf4j
public class BackupController {

  private final BackupService backupService;
  private final AuthUtilService authUtilService;

  @Autowired
  public BackupController(BackupService backupService, AuthUtilService authUtilService) {
    this.backupService = backupService;
    this.authUtilService = authUtilService;
  }

  @GetMapping
  public List<StorageTemplate.StorageObject> listBackups(@RequestParam(name = "networkId") UUID networkId,
      @RequestParam(name = "hostId") UUID hostId) {
    log.debug("Listing backups of NC {}", networkId);
    // In both endpoints the service is reached only after the permission check, though here the
    // debug line is written before it.
    authUtilService.validateReadNetworkBackup();
    return backupService.listBackups(networkId, hostId);
  }

  @PostMapping("/presign")
  public Map<String, String> createSignedUrl(@Valid @RequestBody BackupFileSigning signing) {
    authUtilService.validateCreateNetworkBackup();
    log.debug("Creating presigned url for {}", signing.backupFile());
    // The URL is wrapped in a one-entry map, giving a JSON body like {"url": "..."}; Map.of
    // rejects a null value with NullPointerException.
    return Map.of("url", backupService.createSignedUrl(signing));
  }

  public record BackupFileSigning(
      @NotNull Network network,
      @NotNull String backupFile,
      Long expirationMillis) {}
}
