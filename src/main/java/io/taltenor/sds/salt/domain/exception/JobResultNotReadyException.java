/*
 * Unchecked exception that only carries a message string, adding nothing beyond RuntimeException.
 */
package io.taltenor.sds.salt.domain.exception;

public class JobResultNotReadyException extends RuntimeException {
    public JobResultNotReadyException(String message) {
        super(message);
    }
}
