/*
 * Breakout categories held by Network.o365BreakoutCategory, with NONE as an explicit value.
 */
package io.taltenor.sds.service.core.domain;

public enum O365Breakout {
  OPTIMIZE,
  OPTIMIZE_ALLOW,
  OPTIMIZE_ALLOW_DEFAULT,
  NONE
}
