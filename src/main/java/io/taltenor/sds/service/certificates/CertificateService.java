/*
 * Calls a remote certificate service over HTTPS to fetch a network's root certificate and to
 * request an intermediate certificate from a CSR. The constructor builds one WebClient with JSON
 * headers and optional wire logging that both calls share. Each call gets a fresh auth header from
 * the token provider, blocks on the response with its own timeout, and turns a 404 or empty body
 * into an IllegalStateException. Other HTTP and transport errors are wrapped in an
 * IllegalStateException naming the network.
 */
package io.taltenor.sds.service.certificates;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.ssl.SslContextBuilder;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.logging.AdvancedByteBufFormat;

@Service
@Slf4j
public class CertificateService {
    /**
     * The {networkId} slot is filled from the map passed in getRoot; both paths are appended to
     * the configured base URL by plain string concatenation.
     */
    protected static final String CERTS_ROOT_CERTIFICATE_URL = "/ca/{networkId}";
    protected static final String CERTS_INTERMEDIATE_CERTIFICATE_URL = "/intermediate";

    private final InterServiceTokenProvider interServiceTokenProvider;
    /**
     * Audience requested for every inter-service token this class uses.
     */
    private static final String audience = "io.taltenor.network";
    private final String certsServiceUrl;
    private final WebClient webClient;

    /**
     * With io.taltenor.certs.wiretap=true, every request and response is logged as text at DEBUG
     * under this class's name.
     */
    public CertificateService(WebClient.Builder webClientBuilder,
                              @Value("${io.taltenor.certs.wiretap:false}") boolean wiretap,
                              @Value("${io.taltenor.certs.serviceUrl}") String certsServiceUrl,
                              final InterServiceTokenProvider interServiceTokenProvider) throws SSLException {
        this.certsServiceUrl = certsServiceUrl;
        this.interServiceTokenProvider = interServiceTokenProvider;

        // No trust manager or key material is set, so the JDK's default trust applies to the
        // service's certificate.
        var sslContext = SslContextBuilder.forClient()
                .build();

        HttpClient httpClient;

        // Both branches use the same SSL context; they differ only in the wiretap logger.
        if(wiretap) {
            httpClient = HttpClient.create()
                    .wiretap(this.getClass().getCanonicalName(), LogLevel.DEBUG, AdvancedByteBufFormat.TEXTUAL)
                    .secure(sslContextSpec -> sslContextSpec.sslContext(sslContext));
        } else {
            httpClient = HttpClient.create()
                    .secure(sslContextSpec -> sslContextSpec.sslContext(sslContext));
        }

        // Accept and Content-Type default to JSON for every request, including the bodyless GET.
        webClient =  webClientBuilder
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .defaultHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
                .defaultHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
                .build();
    }

    public Certificate getRoot(UUID networkId) {
        // The returned value is applied to the request's headers, so the token is fetched anew on
        // each call.
        var authToken = interServiceTokenProvider.withRetry(audience);

        // Order matters: onErrorResume first turns a 404 into an empty result, so it skips
        // onErrorMap and block returns null; any other error is wrapped with the network id. The
        // 10-second timeout sits after the mapping, so a timeout error is not wrapped by it.
        var certificate = webClient
                .get()
                .uri(certsServiceUrl + CERTS_ROOT_CERTIFICATE_URL, Map.of("networkId", networkId))
                .headers(authToken)
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<Certificate>() {})
                .onErrorResume(WebClientResponseException.class, ex -> ex.getStatusCode() == HttpStatus.NOT_FOUND
                        ? Mono.empty()
                        : Mono.error(ex))
                .onErrorMap(throwable -> new IllegalStateException(
                        "Failed to get root certificate for network " + networkId + " from certs service",
                        throwable))
                .timeout(Duration.ofSeconds(10))
                .block();

        // Null here means a 404 or an empty response body.
        if (certificate != null) {
            log.debug("Found root certificate in certificate service for network {}", networkId);
            return certificate;
        }

        throw new IllegalStateException("Root certificate does not exist in certificate service for network " + networkId);
    }

    /**
     * Sends {networkId, csr} as JSON; Map.of rejects null values, so a null csr fails before any
     * request is made.
     */
    public Certificate createIntermediate(UUID networkId, String csr) {
        var authToken = interServiceTokenProvider.withRetry(audience);

        // Same error handling as getRoot, but with a 30-second timeout.
        var certificate = webClient
                .post()
                .uri(certsServiceUrl + CERTS_INTERMEDIATE_CERTIFICATE_URL)
                .headers(authToken)
                .body(BodyInserters.fromValue(Map.of("networkId", networkId, "csr", csr)))
                .retrieve()
                .bodyToMono(new ParameterizedTypeReference<Certificate>() {})
                .onErrorResume(WebClientResponseException.class, ex -> ex.getStatusCode() == HttpStatus.NOT_FOUND
                        ? Mono.empty()
                        : Mono.error(ex))
                .onErrorMap(throwable -> new IllegalStateException(
                        "Failed to create intermediate certificate for network " + networkId + " using certs service",
                        throwable))
                .timeout(Duration.ofSeconds(30))
                .block();

        // As in getRoot, null comes from a 404 or an empty body, and both end in the exception
        // below.
        if (certificate != null) {
            return certificate;
        }

        throw new IllegalStateException("Unable to create intermediate certificate for network " + networkId);
    }
}
