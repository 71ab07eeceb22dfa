// Stand-in for the sign-in service's client library: resolves the domain and resource types by
// name, each to an id derived from its name, without asking a server.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.RestServiceClient;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

public class AuthClientV2 implements AuthEntityResolver {

    public AuthClientV2(RestServiceClient restServiceClient, InterServiceTokenProvider tokenProvider, String authServiceUrl) {
    }

    @Override
    public Optional<Domain> getDomain(String name) {
        return Optional.of(new Domain(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
    }

    @Override
    public Optional<ResourceType> getResourceType(String name, UUID domainId) {
        return Optional.of(new ResourceType(name, domainId));
    }
}
