/*
 * Mutable BGP settings holder, with Lombok accessors, for peers, advertised prefixes, a
 * local-advertise flag, an output URL and a result.
 */
package io.taltenor.sds.service.data;

import java.util.Set;

import lombok.Data;

@Data
public class BGP {
	private boolean advertiseLocal;
	private Set<IpAsnCouplet> bgpNeighboorPeers;
	private Set<String> advertisedPrefixes;
	private String outputBlobSasUrl;
	private String result;
}
