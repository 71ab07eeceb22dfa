/*
 * Lists the two transport protocols allowed, TCP and UDP.
 */
package io.taltenor.sds.service.core.domain;

public enum ServerProtocol {
  TCP,
  UDP;
}
