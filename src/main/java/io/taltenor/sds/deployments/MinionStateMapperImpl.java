/*
 * Builds a HostState from a MinionState. Null input yields null, and a null minion or comment list
 * leaves host or comments unset. Comments are copied into a new ArrayList, so later changes to the
 * source list do not reach the result.
 */
package io.taltenor.sds.deployments;

import io.taltenor.sds.salt.domain.state.StateResult;

import java.util.ArrayList;
import java.util.List;

public class MinionStateMapperImpl implements MinionStateMapper {

    @Override
    public DeploymentState.HostState toHostState(StateResult.MinionState minionState) {
        if (minionState == null) {
            return null;
        }

        DeploymentState.HostState.HostStateBuilder hostState = DeploymentState.HostState.builder();

        if (minionState.getMinion() != null) {
            hostState.host(minionState.getMinion());
        }
        List<String> list = minionState.getComments();
        if (list != null) {
            hostState.comments(new ArrayList<String>(list));
        }
        hostState.success(minionState.isSuccess());

        return hostState.build();
    }
}
