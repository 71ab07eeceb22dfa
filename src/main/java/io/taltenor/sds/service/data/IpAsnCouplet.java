package io.taltenor.sds.service.data;

import lombok.Data;

/**
 * A BGP neighbour: its IP address and autonomous system number.
 */
@Data
public class IpAsnCouplet {
	private String ip;
	private long asn;
}
