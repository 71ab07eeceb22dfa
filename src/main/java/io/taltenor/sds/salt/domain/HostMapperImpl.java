/*
 * Implements HostMapper with explicit null checks. A null MinionList yields null, and a null
 * minions list leaves hosts unset.
 */
package io.taltenor.sds.salt.domain;

import io.taltenor.sds.domain.host.HostList;

import java.util.ArrayList;
import java.util.List;

public class HostMapperImpl implements HostMapper {

    @Override
    public HostList toHostList( MinionList minionList ) {
        if ( minionList == null ) {
            return null;
        }

        HostList hostList = new HostList();

        List<String> list = minionList.getMinions();
        if ( list != null ) {
            // Copying into a new ArrayList keeps later changes to the minion list out of the
            // HostList.
            hostList.setHosts( new ArrayList<>( list ) );
        }

        return hostList;
    }
}
