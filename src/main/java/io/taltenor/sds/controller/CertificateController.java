/*
 * Serves a network's root certificate and issues intermediate certificates from a certificate
 * signing request. Each path is mapped twice, so the client's Accept header selects the response.
 * With text/plain it gets only the certificate content; with JSON it gets the whole Certificate.
 * All work is delegated to CertificateService.
 */
package io.taltenor.sds.controller;

import io.taltenor.sds.service.certificates.Certificate;
import io.taltenor.sds.service.certificates.CertificateService;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/{networkId}/certificates")
@Slf4j
public class CertificateController {

  private final CertificateService certificateService;

  public CertificateController(CertificateService certificateService) {
    this.certificateService = certificateService;
  }

  @GetMapping(produces = MediaType.TEXT_PLAIN_VALUE, value = "/root")
  public String getRootText(@PathVariable UUID networkId) {
    // Same path as getRootJson; Spring picks this handler when the client accepts text/plain.
    return certificateService.getRoot(networkId).getContent();
  }

  @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE, value = "/root")
  public Certificate getRootJson(@PathVariable UUID networkId) {
    return certificateService.getRoot(networkId);
  }

  @PostMapping(produces = MediaType.TEXT_PLAIN_VALUE, consumes = MediaType.TEXT_PLAIN_VALUE,
      value = "/intermediate")
  public String createIntermediateText(@PathVariable UUID networkId, @RequestBody @NotNull String csr) {
    // The CSR arrives as the raw text/plain body; a missing body is rejected before this runs
    // because @RequestBody is required by default.
    return certificateService.createIntermediate(networkId, csr).getContent();
  }

  @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.TEXT_PLAIN_VALUE,
      value = "/intermediate")
  public Certificate createIntermediateJson(@PathVariable UUID networkId, @RequestBody @NotNull String csr) {
    // Same service call as the text variant, but returns the full certificate object for JSON
    // clients.
    return certificateService.createIntermediate(networkId, csr);
  }
}
