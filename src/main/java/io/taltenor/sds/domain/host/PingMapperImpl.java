/*
 * Turns a minion ping into a host ping: null input yields null, the minion name is copied to host
 * only when present, and the success flag is always copied.
 */
package io.taltenor.sds.domain.host;

import io.taltenor.sds.salt.domain.function.PingSaltFunction;

public class PingMapperImpl implements PingMapper {

    @Override
    public HostPingResult.HostPing toHostPingResult(PingSaltFunction.MinionPing minionPing) {
        if ( minionPing == null ) {            return null;        }
        HostPingResult.HostPing hostPing = new HostPingResult.HostPing();
        // A null minion leaves host at whatever the HostPing no-argument constructor sets.
        if ( minionPing.getMinion() != null ) {            hostPing.setHost( minionPing.getMinion() );        }
        hostPing.setSuccess( minionPing.isSuccess() );
        return hostPing;
    }
}
