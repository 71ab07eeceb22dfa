/*
 * Holds an edge router registration key together with its expiry time.
 */
package io.taltenor.sds.service.core.domain;

import java.util.Date;

public class EdgeRouterRegistrationKey {
    String key;
    Date expiresAt;
}
