/*
 * Unchecked exception with just a message, which is handed unchanged to RuntimeException.
 */
package io.taltenor.sds.salt.domain.exception;

public class SaltTerminalFailureException extends RuntimeException {
  public SaltTerminalFailureException(String message) {
    super(message);
  }
}
