/*
 * Describes one Office 365 endpoint entry: its service area, URLs, IPs and comma-separated TCP and
 * UDP port strings, which the two helper methods turn into int arrays.
 */
package io.taltenor.sds.service.data;

import jakarta.validation.constraints.NotNull;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class Office365Endpoint {
	
	@NotNull
	private int id;
	@NotNull
	private String serviceArea;
	@NotNull
	private String serviceAreaDisplayName;
	@NotNull
	private String[] urls;
	@NotNull
	private String[] ips;
	@NotNull
	private String tcpPorts;
	@NotNull
	private String udpPorts;
	private String category;
	private boolean expressRoute;
	private boolean required;
	private String notes;
	
	/**
	 * Returns an empty array for null or empty input; otherwise splits on commas and parses each
	 * piece, so "80,443" gives [80, 443], and any non-integer piece throws NumberFormatException.
	 */
	public int[] getTcpPortsIntArray(){
		if ((tcpPorts == null) || (tcpPorts.equalsIgnoreCase(""))){
			return new int[0];
		}
		return Arrays.stream(tcpPorts.split(",")).mapToInt(Integer::parseInt).toArray();
	}
	
	public int[] getUdpPortsIntArray(){
		if ((udpPorts == null) || (udpPorts.equalsIgnoreCase(""))) {
			return new int[0];
		}
		return Arrays.stream(udpPorts.split(",")).mapToInt(Integer::parseInt).toArray();
	}
}
