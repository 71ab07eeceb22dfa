/*
 * Converts a StateResult into a DeploymentState through its builder. Null input returns null and
 * each non-null field is copied. The minions become hostStates one by one through
 * MinionStateMapper, and afterMapping then sets endTime on the built object.
 */
package io.taltenor.sds.deployments;

import io.taltenor.sds.salt.domain.state.StateResult;

import java.util.ArrayList;
import java.util.List;

import org.mapstruct.factory.Mappers;

public class StateResultMapperImpl implements StateResultMapper {

    /**
     * Resolved once per mapper instance through Mappers.getMapper and reused for every minion
     * entry.
     */
    private final MinionStateMapper minionStateMapper = Mappers.getMapper(MinionStateMapper.class);

    @Override
    public DeploymentState toDeploymentState(StateResult stateResult) {
        if (stateResult == null) {
            return null;
        }

        DeploymentState.DeploymentStateBuilder deploymentState = DeploymentState.builder();

        List<DeploymentState.HostState> list = minionStateListToHostStateList(stateResult.getMinions());
        if (list != null) {
            deploymentState.hostStates(list);
        }
        deploymentState.success(stateResult.isSuccess());
        if (stateResult.getJobId() != null) {
            deploymentState.jobId(stateResult.getJobId());
        }
        if (stateResult.getStartTime() != null) {
            deploymentState.startTime(stateResult.getStartTime());
        }
        if (stateResult.getError() != null) {
            deploymentState.error(stateResult.getError());
        }

        DeploymentState result = deploymentState.build();
        // Must follow build(), because afterMapping works on the finished DeploymentState and sets
        // endTime, which the builder never receives.
        afterMapping(stateResult, result);
        return result;
    }

    /**
     * Keeps the list's size and order, and a null minion entry maps to a null HostState. A null
     * list returns null, so hostStates stays unset.
     */
    protected List<DeploymentState.HostState> minionStateListToHostStateList(List<StateResult.MinionState> list) {
        if (list == null) {
            return null;
        }

        List<DeploymentState.HostState> hostStates = new ArrayList<DeploymentState.HostState>(list.size());
        for (StateResult.MinionState minionState : list) {
            hostStates.add(minionStateMapper.toHostState(minionState));
        }

        return hostStates;
    }
}
