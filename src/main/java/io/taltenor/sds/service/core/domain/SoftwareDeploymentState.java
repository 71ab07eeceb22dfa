/*
 * Immutable Lombok value holding deployment flags for one network resource.
 */
package io.taltenor.sds.service.core.domain;

import java.util.UUID;

import lombok.Value;

@Value
public class SoftwareDeploymentState {

    /**
     * Kind of resource that resourceId refers to.
     */
    public enum Type {
        EDGE_ROUTER,
        NETWORK_CONTROLLER
    }

    UUID id;
    UUID networkId;
    UUID resourceId;
    Type resourceType;
    boolean enabled;
    boolean softwareConfigurationPortEnabled;
}
