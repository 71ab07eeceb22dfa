// Stand-in for the sign-in service's client library: resolves domains and resource types by name.
package io.taltenor.auth.domainv2;

import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.util.Optional;
import java.util.UUID;

public interface AuthEntityResolver {
    Optional<Domain> getDomain(String name);

    Optional<ResourceType> getResourceType(String name, UUID domainId);
}
