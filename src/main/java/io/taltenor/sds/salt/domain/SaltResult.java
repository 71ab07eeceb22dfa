/*
 * Read-only view of a Salt job: its id, start time, error text and success flag.
 */
package io.taltenor.sds.salt.domain;

import java.util.Date;

public interface SaltResult {

    String getJobId();

    Date getStartTime();

    String getError();

    boolean isSuccess();
}
