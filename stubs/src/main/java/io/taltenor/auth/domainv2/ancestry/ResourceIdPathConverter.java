// Stand-in for the sign-in service's client library: reads a ResourceIdPath from the text
// "domain/resourceType/id", resolving the names through the resolver it was made with.
package io.taltenor.auth.domainv2.ancestry;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import io.taltenor.auth.domainv2.AuthEntityResolver;

import java.io.IOException;
import java.util.UUID;

public class ResourceIdPathConverter {

    private static volatile AuthEntityResolver resolver;

    public ResourceIdPathConverter(AuthEntityResolver authEntityResolver) {
        resolver = authEntityResolver;
    }

    public static class ResourceIdPathJsonDeserialize extends JsonDeserializer<ResourceIdPath> {

        @Override
        public ResourceIdPath deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            String[] parts = parser.getValueAsString().split("/", 3);
            var domain = resolver.getDomain(parts[0]).orElseThrow();
            var resourceType = resolver.getResourceType(parts[1], domain.getId()).orElseThrow();
            return ResourceIdPath.to(resourceType, parts.length > 2 ? UUID.fromString(parts[2]) : null).build();
        }
    }
}
