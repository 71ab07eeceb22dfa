/*
 * Describes a Salt call by its function name. Arguments and mods are optional and default to
 * empty.
 */
package io.taltenor.sds.salt.domain;

import java.util.Map;
import java.util.Optional;

public interface SaltExecution {

    String getFunction();

    default Optional<Map<String,Object>> getArgs() {
        return Optional.empty();
    }

    default Optional<String> getMods() {
        return Optional.empty();
    }

}
