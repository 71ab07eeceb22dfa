/*
 * Declares how one minion ping becomes a host ping entry, exposed through the shared INSTANCE that
 * MapStruct looks up as the PingMapperImpl class.
 */
package io.taltenor.sds.domain.host;

import io.taltenor.sds.salt.domain.function.PingSaltFunction;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS)
public interface PingMapper {
    PingMapper INSTANCE = Mappers.getMapper(PingMapper.class);

    @Mappings({
            // The minion name becomes host, and the "." target copies the remaining same-named
            // properties, such as success, straight from the source.
            @Mapping(target = "host", source = "minion"),
            @Mapping(target = ".", source = "minionPing")
    })
    HostPingResult.HostPing toHostPingResult(PingSaltFunction.MinionPing minionPing);
}
