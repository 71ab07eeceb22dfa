/*
 * Describes a Salt state that is applied to minions through state.apply on the asynchronous local
 * client. Implementers give the state name and the set of actions they support, and isSupported
 * checks a requested action against that set.
 */
package io.taltenor.sds.salt.domain.state;

import io.taltenor.sds.salt.domain.SaltExecution;

import java.util.EnumSet;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * This interface represents a Salt state
 *
 */
public interface SaltState extends SaltExecution {

    @Override
    default String getFunction() {
        return "state.apply";
    }

    default String getClient() {
        return "local_async";
    }

    String getName();

    default boolean isSupported(Action action) {
        return this.getSupportedActions().contains(action);
    }

    EnumSet<Action> getSupportedActions();

    @AllArgsConstructor
    enum Action {
        /**
         * Each action carries a lowercase name, for example "add" for ADD.
         */
        ADD("add"),
        REMOVE("remove");

        @Getter
        private final String name;
    }
}
