/*
 * One route entry: a prefix string with its TCP and UDP port numbers held as int arrays.
 */
package io.taltenor.sds.service.data;

import lombok.Data;

@Data
public class Route {
	private String prefix;
	private int[] tcpPorts;
	private int[] udpPorts;
}
