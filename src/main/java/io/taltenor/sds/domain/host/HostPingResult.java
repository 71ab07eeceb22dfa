package io.taltenor.sds.domain.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class HostPingResult {

    private String jobId;
    private Date startTime;
    private Date endTime;
    // Mutable, so hosts that did not answer in time can be added to it.
    private List<HostPing> hosts = new ArrayList<>();
    private String error;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class HostPing {
        private String host;
        private boolean success;
    }
}
