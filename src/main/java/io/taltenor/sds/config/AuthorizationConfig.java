/*
 * Wires token verification and the auth service client for Spring. A key resolver fetches signing
 * keys from the auth service, and the JwtConsumer validates incoming JWTs with those keys. The
 * network Domain is loaded at startup and used as the default domain of a caching
 * StandardResourceResolver. Every bean except jwtConsumer is skipped under the test profile, so a
 * test context must supply its own VerificationKeyResolver. The imported classes bring in token
 * error handling, the authorization strategy setup and AuthorizationContext.
 */
package io.taltenor.sds.config;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.auth.clientv2.AuthClientV2;
import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.clientv2.InvalidTokenControllerAdvice;
import io.taltenor.auth.clientv2.StandardResourceResolver;
import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.AuthorizationStrategy;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.common.util.RestServiceClient;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.HttpsJwks;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.resolvers.HttpsJwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;

@Import ({InvalidTokenControllerAdvice.class, AuthorizationStrategy.AutoConfig.class, AuthorizationContext.class})
@Configuration
public class AuthorizationConfig {

    @Bean
    @Profile("!test")
    VerificationKeyResolver jwtVerificationResolver(@Value("${io.taltenor.auth.serviceUrl}") String authServiceUrl) {
        // The key set URL is the service URL with /auth/jwks appended as-is, so a trailing slash
        // in the property would produce a double slash.
        HttpsJwks httpsJwks = new HttpsJwks(authServiceUrl + "/auth/jwks");
        return new HttpsJwksVerificationKeyResolver(httpsJwks);
    }

    @Bean
    public JwtConsumer jwtConsumer(VerificationKeyResolver jwtVerificationResolver) {
        // A token is accepted only if it is signed (alg "none" is rejected and integrity is
        // required), has audience io.taltenor.network and has issuer TalteNor. Time claims
        // tolerate 60 seconds of clock difference.
        return new JwtConsumerBuilder()
                .setAllowedClockSkewInSeconds(60)
                .setJwsAlgorithmConstraints(AlgorithmConstraints.DISALLOW_NONE)
                .setEnableRequireIntegrity()
                .setVerificationKeyResolver(jwtVerificationResolver)
                .setExpectedAudience("io.taltenor.network")
                .setExpectedIssuer("TalteNor")
                .build();
    }

    @Bean
    @Profile("!test")
    public Domain domain(AuthEntityResolver authEntityResolver) {
        // Startup fails with IllegalStateException if the auth service does not return the
        // io.taltenor.network domain.
        return authEntityResolver.getDomain("io.taltenor.network")
                .orElseThrow(() -> new IllegalStateException("Failed to load default Domain, io.taltenor.management, from the Auth Service."));
    }

    // Both cache lifetimes default to 21600 seconds, which is 6 hours, when the properties are
    // unset. The Domain argument is filled by the domain bean above.
    @Bean
    @Profile("!test")
    public StandardResourceResolver resourceResolver(
            AuthClientV2 authClient,
            Domain defaultDomain,
            @Value("${io.taltenor.auth.pathCacheTtlSeconds:21600}") int pathCacheTtlSeconds,
            @Value("${io.taltenor.auth.resourceActionCacheTtlSeconds:21600}") int resourceActionCacheTtlSeconds) {
        return new StandardResourceResolver(authClient, defaultDomain, pathCacheTtlSeconds, resourceActionCacheTtlSeconds);
    }

    // The client uses the same service URL property as the key resolver, so signing keys and
    // authorization calls always target the same auth service.
    @Bean
    @Profile("!test")
    AuthClientV2 authClientV2(RestServiceClient restServiceClient,
                              InterServiceTokenProvider tokenProvider,
                              @Value("${io.taltenor.auth.serviceUrl}") String authServiceUrl) {
        return new AuthClientV2(restServiceClient, tokenProvider, authServiceUrl);
    }

}
