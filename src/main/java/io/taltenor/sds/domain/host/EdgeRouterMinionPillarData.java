/*
 * Supplies the data needed to build Salt pillar data for an edge router minion: the network, the
 * edge router, its host and a set of services that starts empty. The Lombok constructors carry
 * @ConstructorProperties so that tools reading those names can bind properties to constructor
 * arguments.
 */
package io.taltenor.sds.domain.host;

import io.taltenor.sds.service.core.domain.EdgeRouter;
import io.taltenor.sds.service.core.domain.Host;
import io.taltenor.sds.service.core.domain.Network;
import io.taltenor.sds.service.core.domain.Service;

import java.beans.ConstructorProperties;
import java.util.HashSet;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@ToString
@EqualsAndHashCode
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"network", "edgeRouter", "host"})))
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"network", "edgeRouter"})))
public final class EdgeRouterMinionPillarData implements MinionPillarData {
    @Getter private final Network network;
    @Getter private final EdgeRouter edgeRouter;
    // Initialised here, so both constructors leave it out and it always starts empty; it can only
    // be filled through the mutable set the getter returns.
    @Getter private final Set<Service> edgeRouterServices = new HashSet<>();
    @Getter private Host host;
}
