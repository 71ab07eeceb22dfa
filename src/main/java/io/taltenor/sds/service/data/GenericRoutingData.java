/*
 * Pairs a BGP settings object with an OSPF one, with accessors from Lombok.
 */
package io.taltenor.sds.service.data;

import lombok.Data;

@Data
public class GenericRoutingData {
	private BGP bgp;
	private OSPF ospf;
}
