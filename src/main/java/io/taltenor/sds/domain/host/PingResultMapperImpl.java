/*
 * Converts a ping result into a HostPingResult: null input yields null, the minion list becomes a
 * host list through PingMapper, and job id, start time and error are copied only when non-null.
 * Last of all, afterMapping stamps the end time.
 */
package io.taltenor.sds.domain.host;

import io.taltenor.sds.salt.domain.function.PingSaltFunction;

import java.util.ArrayList;
import java.util.List;

public class PingResultMapperImpl implements PingResultMapper {

    /**
     * Shares the single PingMapper instance rather than building a new one.
     */
    private final PingMapper pingMapper = PingMapper.INSTANCE;

    @Override
    public HostPingResult toHostPingResult(PingSaltFunction.PingResult pingResult) {
        if (pingResult == null) { return null;        }
        HostPingResult hostPingResult = new HostPingResult();
        // A null minion list leaves hosts unset, while any null entry inside the list maps to a
        // null element.
        List<HostPingResult.HostPing> list = minionPingListToHostPingList(pingResult.getMinions());
        if (list != null) {hostPingResult.setHosts(list);}
        if (pingResult.getJobId() != null) {hostPingResult.setJobId(pingResult.getJobId());}
        if (pingResult.getStartTime() != null) {hostPingResult.setStartTime(pingResult.getStartTime());}
        if (pingResult.getError() != null) {hostPingResult.setError(pingResult.getError());}
        // Runs after every copy so the end time marks when the whole mapping finished.
        afterMapping(pingResult, hostPingResult);
        return hostPingResult;
    }

    protected List<HostPingResult.HostPing> minionPingListToHostPingList(List<PingSaltFunction.MinionPing> list) {
        if ( list == null ) { return null;        }
        List<HostPingResult.HostPing> hostPings = new ArrayList<HostPingResult.HostPing>( list.size() );
        for (PingSaltFunction.MinionPing minionPing : list) {
            hostPings.add( pingMapper.toHostPingResult( minionPing ) );
        }
        return hostPings;
    }
}
