/*
 * Holds routing data bound from JSON, mapping the "genericRouting" and "policyBasedRouting" keys
 * onto fields whose accessors Lombok generates.
 */
package io.taltenor.sds.service.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

@Data
public class RouteData {

    @JsonProperty("genericRouting")
    private GenericRoutingData genericRoutingData;

    @JsonProperty("policyBasedRouting")
    private List<PolicyBasedRoutingData> policyBasedRoutingData;

}
