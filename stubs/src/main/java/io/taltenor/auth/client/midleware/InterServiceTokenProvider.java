// Stand-in for the sign-in service's client library: gets this service's own token from the
// auth host's POST /auth/token, with the client id and secret, and sets it on outgoing calls.
package io.taltenor.auth.client.midleware;

import io.taltenor.common.util.RestServiceClient;

import java.net.URI;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.scheduling.TaskScheduler;

public class InterServiceTokenProvider {

    private final Supplier<String> clientId;
    private final Supplier<String> clientSecret;
    private final RestServiceClient restServiceClient;
    private final String authServiceUrl;

    public InterServiceTokenProvider(TaskScheduler taskScheduler, Supplier<String> clientId, Supplier<String> clientSecret,
            RestServiceClient restServiceClient, Auth0JwtValidator validator, String authServiceUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.restServiceClient = restServiceClient;
        this.authServiceUrl = authServiceUrl;
    }

    /**
     * Sets a bearer token for the audience on each call; a failed token request is tried once more.
     */
    public Consumer<HttpHeaders> withRetry(String audience) {
        return headers -> {
            String token;
            try {
                token = requestToken(audience);
            } catch (RuntimeException e) {
                token = requestToken(audience);
            }
            headers.setBearerAuth(token);
        };
    }

    private String requestToken(String audience) {
        TokenRequest request = new TokenRequest(clientId.get(), clientSecret.get(), audience);
        return restServiceClient.post(request, URI.create(authServiceUrl + "/auth/token"), headers -> { },
                new ParameterizedTypeReference<Map<String, String>>() {}, new RestServiceClient.Capture()).get("token");
    }

    private record TokenRequest(String clientId, String clientSecret, String audience) implements RestServiceClient.Command {
    }
}
