/*
 * Immutable result of one status check: the hosts found up and down.
 */
package io.taltenor.sds.domain.host;

import java.util.Date;
import java.util.List;

import lombok.Value;

@Value
public class HostStatusResult {
    String jid;
    Date startTime;
    List<String> up;
    List<String> down;
    String error;
}
