/*
 * Record of one deployment's outcome: job id, start and end times, per-host results, an error text
 * and an overall success flag. Lombok supplies accessors, a builder and both constructors for it
 * and for the nested HostState.
 */
package io.taltenor.sds.deployments;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class DeploymentState {

	private String jobId;

	private Date startTime;

	private Date endTime;

	private List<HostState> hostStates;

	private String error;

	private boolean success;

	@Builder
	@NoArgsConstructor
	@AllArgsConstructor
	@Data
	public static class HostState {

		private String host;

		private List<String> comments;

		private boolean success;
	}
}
