/*
 * MapStruct mapper that turns a salt StateResult.MinionState into a DeploymentState.HostState. The
 * minion name goes to host, and the remaining same-named properties are copied across.
 */
package io.taltenor.sds.deployments;

import io.taltenor.sds.salt.domain.state.StateResult;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(componentModel = "default", nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS)
public interface MinionStateMapper {
	MinionStateMapper INSTANCE = Mappers.getMapper(MinionStateMapper.class);

	@Mappings({ @Mapping(source = "minionState.minion", target = "host"),
			@Mapping(source = "minionState", target = ".") })
	DeploymentState.HostState toHostState(StateResult.MinionState minionState);
}
