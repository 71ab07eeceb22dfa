/*
 * Declares how a whole ping result becomes a HostPingResult, handing each minion entry to
 * PingMapper and stamping the end time once the other properties are mapped.
 */
package io.taltenor.sds.domain.host;

import io.taltenor.sds.salt.domain.function.PingSaltFunction;

import java.util.Date;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, uses = {PingMapper.class})
public interface PingResultMapper {
    PingResultMapper INSTANCE = Mappers.getMapper(PingResultMapper.class);
    @Mappings({
            // The end time is not read from the source; afterMapping fills it in.
            @Mapping(target = "endTime", ignore = true),
            @Mapping(target = "hosts", source = "minions"),
            @Mapping(target = ".", source = "pingResult")
    })
    HostPingResult toHostPingResult(PingSaltFunction.PingResult pingResult);

    @AfterMapping
    default void afterMapping(PingSaltFunction.PingResult source, @MappingTarget HostPingResult target) {
        // The end time is the moment the mapping runs, not a time reported by the ping result
        // itself.
        target.setEndTime(new Date());
    }
}
