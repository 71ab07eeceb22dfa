/*
 * Runs saltutil.sync_all through the blocking runner client, replacing the asynchronous default of
 * other runners.
 */
package io.taltenor.sds.salt.domain.runner;

public class SyncAllSaltRunner implements SaltRunner {

    @Override
    public String getClient() {
        return "runner";
    }

    @Override
    public String getFunction() {
        return "saltutil.sync_all";
    }
}
