/*
 * Carries a list of host names, produced by mapping a Salt minion listing. Lombok generates the
 * accessors, equality and both constructors.
 */
package io.taltenor.sds.domain.host;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("hosts")))
public class HostList {

    private List<String> hosts;
}
