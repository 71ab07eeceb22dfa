// Stand-in for the sign-in service's client library: a resource type of a domain.
package io.taltenor.auth.domainv2.resourcetype;

import java.util.UUID;

import lombok.Value;

@Value
public class ResourceType {
    String name;
    UUID domainId;
}
