/*
 * Names the salt.minion.cron state and declares it usable for both adding and removing.
 */
package io.taltenor.sds.salt.domain.state;

import java.util.EnumSet;

import lombok.Value;

/**
 * This class represents the salt.minion.cron state.
 *
 */
@Value
public class CronSaltState implements AddSaltState, RemoveSaltState {

    @Override
    public String getName() {
        return "salt.minion.cron";
    }

    /**
     * Both parent interfaces supply a default here, so Java requires this override to settle the
     * conflict.
     */
    @Override
    public EnumSet<SaltState.Action> getSupportedActions() {
        return EnumSet.of(Action.ADD, Action.REMOVE);
    }
}
