package io.taltenor.sds.salt.domain.state;

import java.util.EnumSet;

/**
 * This interface represents a Salt state capable of applying configuration to a Minion
 *
 */
public interface AddSaltState extends SaltState {

    /**
     * Default for states that only apply configuration. States that support both actions must
     * override it.
     */
    @Override
    default EnumSet<SaltState.Action> getSupportedActions() {
        return EnumSet.of(SaltState.Action.ADD);
    }
}
