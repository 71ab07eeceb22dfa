package io.taltenor.sds.salt.domain.state;

import java.util.EnumSet;

/**
 * This interface represents a Salt state capable of removing configuration to a Minion
 *
 */
public interface RemoveSaltState extends SaltState {

    /**
     * Default for states that only remove configuration. Combined states override it, as
     * CronSaltState does.
     */
    @Override
    default EnumSet<SaltState.Action> getSupportedActions() {
        return EnumSet.of(SaltState.Action.REMOVE);
    }
}
