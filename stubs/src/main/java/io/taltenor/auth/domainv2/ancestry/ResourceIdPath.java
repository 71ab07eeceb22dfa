// Stand-in for the sign-in service's client library: the path to a resource (type and id).
package io.taltenor.auth.domainv2.ancestry;

import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.util.UUID;

import lombok.Value;

@Value
public class ResourceIdPath {
    ResourceType resourceType;
    UUID id;

    public static Builder to(ResourceType resourceType, UUID id) {
        return new Builder(resourceType, id);
    }

    public record Builder(ResourceType resourceType, UUID id) {
        public ResourceIdPath build() {
            return new ResourceIdPath(resourceType, id);
        }
    }
}
