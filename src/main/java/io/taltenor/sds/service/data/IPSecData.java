/*
 * Has the same fields as the BGP holder: peers, prefixes, a local-advertise flag, an output URL
 * and a result string.
 */
package io.taltenor.sds.service.data;

import java.util.Set;

import lombok.Data;

@Data
public class IPSecData {
	private boolean advertiseLocal;
	private Set<IpAsnCouplet> bgpNeighboorPeers;
	private Set<String> advertisedPrefixes;
	private String outputBlobSasUrl;
	private String result;
}
