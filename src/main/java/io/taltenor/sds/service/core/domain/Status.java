/*
 * Lifecycle states, split into transitioning and stable groups.
 */
package io.taltenor.sds.service.core.domain;

import java.util.EnumSet;

public enum Status {

    NEW,
    PROVISIONING,
    PROVISIONED,
    ERROR,
    UPDATING,
    SUSPENDED,
    REPLACING,
    DELETING,
    DELETED;

    /**
     * Each call builds a new mutable EnumSet.
     */
    public static EnumSet<Status> transitioning() {
        return EnumSet.of(NEW, PROVISIONING, UPDATING, REPLACING, DELETING);
    }

    public static EnumSet<Status> stable() {
        // Complement of transitioning: PROVISIONED, ERROR, SUSPENDED and DELETED.
        return EnumSet.complementOf(transitioning());
    }
}
