/*
 * Marks Salt runner executions, which go through the asynchronous runner client unless overridden.
 */
package io.taltenor.sds.salt.domain.runner;

import io.taltenor.sds.salt.domain.SaltExecution;

/**
 * Salt runners.
 */
public interface SaltRunner extends SaltExecution {

    default String getClient() {
        return "runner_async";
    }
}
