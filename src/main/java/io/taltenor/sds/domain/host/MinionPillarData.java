/*
 * Marker type for minion pillar data; it declares no members.
 */
package io.taltenor.sds.domain.host;

public interface MinionPillarData {
}
