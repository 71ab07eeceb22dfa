/*
 * Declares a MapStruct mapper that turns a MinionList into a HostList by copying its minions into
 * hosts. INSTANCE comes from the MapStruct Mappers factory.
 */
package io.taltenor.sds.salt.domain;

import io.taltenor.sds.domain.host.HostList;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.factory.Mappers;

/**
 * With the ALWAYS strategy, each source property is checked for null before it is assigned.
 */
@Mapper(nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS)
public interface HostMapper {

    HostMapper INSTANCE = Mappers.getMapper(HostMapper.class);

    @Mappings({
            @Mapping(target = "hosts", source = "minionList.minions"),
            @Mapping(target = ".", source = "minionList")
    })
    HostList toHostList(MinionList minionList);

}
