/*
 * MapStruct mapper from a salt StateResult to a DeploymentState, with each minion entry handled by
 * MinionStateMapper.
 */
package io.taltenor.sds.deployments;

import io.taltenor.sds.salt.domain.state.StateResult;

import java.util.Date;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(componentModel = "default", nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
	uses = { MinionStateMapper.class })
public interface StateResultMapper {
	StateResultMapper INSTANCE = Mappers.getMapper(StateResultMapper.class);

	@Mappings({ @Mapping(target = "endTime", ignore = true),
			@Mapping(source = "minions", target = "hostStates"),
			@Mapping(source = "success", target = "success") })
	DeploymentState toDeploymentState(StateResult stateResult);

	// Runs once the mapped fields are set and stamps endTime with the current time, which is why
	// endTime is ignored above. A mapped DeploymentState's end time therefore records when the
	// conversion ran, not a value taken from the StateResult.
	@AfterMapping
	default void afterMapping(StateResult source, @MappingTarget DeploymentState target) {
		target.setEndTime(new Date());
	}
}
