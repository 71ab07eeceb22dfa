/*
 * Groups a list of routes with a single next-hop IP string.
 */
package io.taltenor.sds.service.data;

import java.util.List;

import lombok.Data;

@Data
public class PolicyBasedRoutingData {
	private String nextHopIp;
	private List<Route> routes;
}
