/*
 * Immutable value object for one network record, with identity, grouping, version, region, status,
 * lifecycle audit fields and feature flags. Lombok generates the getters, equality and builder,
 * but the hand-written getPublicCertEnabled replaces the generated getter for that flag.
 */
package io.taltenor.sds.service.core.domain;

import com.vdurmont.semver4j.Semver;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor
public class Network {

  private final UUID id;
  private final String name;
  private final UUID networkGroupId;
  private final Semver productVersion;
  private final String region;
  private final Status status;
  private final O365Breakout o365BreakoutCategory;
  private final UUID ownerIdentityId;
  private final UUID createdBy;
  private final Instant createdAt;
  private final Instant updatedAt;
  private final UUID deletedBy;
  private final Instant deletedAt;
  private final String domainNameLabel;
  @Deprecated
  private final Boolean browzerEnabled;
  private final Boolean publicCertEnabled;
  private final Boolean haEnabled;

  // Falls back to the deprecated browzerEnabled flag when publicCertEnabled is unset.
  public Boolean getPublicCertEnabled() {
    // Returns null when both flags are unset, and an explicit false for publicCertEnabled still
    // wins over a true browzerEnabled.
    return Optional.ofNullable(publicCertEnabled).orElse(browzerEnabled);
  }
}
