/*
 * Immutable holder of a network and its network controller, plus an optional host that only the
 * all-arguments constructor can set.
 */
package io.taltenor.sds.domain.host;

import io.taltenor.sds.service.core.domain.Host;
import io.taltenor.sds.service.core.domain.Network;
import io.taltenor.sds.service.core.domain.NetworkController;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@RequiredArgsConstructor
@AllArgsConstructor
public class NetworkControllerMinionPillarData implements MinionPillarData {

    @NotNull
    Network network;
    
    @NotNull
    NetworkController networkController;

    /**
     * Left non-final so the required-arguments constructor can omit it, in which case it stays
     * null.
     */
    @NonFinal
    Host host;

}
