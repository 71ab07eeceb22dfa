/*
 * Outside the test profile, runs once after field injection. It registers a Jackson deserializer
 * for ResourceIdPath on the application's shared ObjectMapper and then creates a
 * ResourceIdPathConverter bound to the AuthEntityResolver.
 */
package io.taltenor.sds.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPathConverter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("!test")
public class AuthorizationPostConfiguration {

    @Autowired
    private AuthEntityResolver authEntityResolver;
    @Autowired
    private ObjectMapper objectMapper;

    @PostConstruct
    public void setupResourceResolverAndResourcePathDeserializer() {
        // Registering on the shared mapper changes JSON reading for every component that uses this
        // ObjectMapper bean, not only this package.
        objectMapper.registerModules(
                new SimpleModule().addDeserializer(ResourceIdPath.class,
                        new ResourceIdPathConverter.ResourceIdPathJsonDeserialize()));
        // instance is discarded; constructed only for its side effect
        new ResourceIdPathConverter(authEntityResolver);
    }
}
