/*
 * Builds one shared reactive WebClient at startup and hands out SaltWebClient instances that reuse
 * it for a given network. The HTTP client is configured once: TLS, a five second connect timeout,
 * JSON Accept and Content-Type defaults, and optional wiretap logging. createWebClient then only
 * looks up the network's password and composes the controller's https URL, so it can be called for
 * each operation.
 */
package io.taltenor.sds.salt;

import static org.springframework.http.HttpHeaders.ACCEPT;
import static org.springframework.http.HttpHeaders.CONTENT_TYPE;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import io.taltenor.sds.service.SecretManager;
import io.taltenor.sds.service.core.domain.Host;
import io.taltenor.sds.service.core.domain.Network;
import io.netty.channel.ChannelOption;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.logging.AdvancedByteBufFormat;

@Component
public class SaltWebClientFactory {

    /** How long to wait in total to establish a connection to a remote peer. */
    private static final Duration CONNECT_TIMEOUT = Duration.of(5, ChronoUnit.SECONDS);

    /**
     * Source of the per-network password passed to each SaltWebClient.
     */
    private final SecretManager secretManager;
    private final int saltPort;
    private final String saltUser;
    private final WebClient webClient;

    /**
     * When the sds.salt properties are unset, the port defaults to 8001, the user to salt, and
     * wiretap to off.
     */
    public SaltWebClientFactory(
            WebClient.Builder webClientBuilder,
            SecretManager secretManager,
            @Value("${sds.salt.port:8001}") int saltPort,
            @Value("${sds.salt.user:salt}") String saltUser,
            @Value("${sds.salt.wiretap:false}") boolean wiretap) {
        this.secretManager = secretManager;
        this.saltPort = saltPort;
        this.saltUser = saltUser;
        final HttpClient httpClient = getHttpClient(wiretap);

        webClient = webClientBuilder
                .clientConnector(new ReactorClientHttpConnector(httpClient))
                .defaultHeader(ACCEPT, APPLICATION_JSON_VALUE)
                .defaultHeader(CONTENT_TYPE, APPLICATION_JSON_VALUE)
                .build();
    }

    public SaltWebClient createWebClient(Network network, Host networkControllerHost) {

        // Throws IllegalStateException when the network has no secret, before any client is built.
        var sdsPassword = secretManager.getNetworkSecret(network.getId())
                .map(SecretManager.NetworkSecret::getSdsPassword)
                .orElseThrow(() -> new IllegalStateException(String.format("Network %s - Unable to get SDS password from SecretManager", network.getId())));

        return new SaltWebClient(
                webClient,
                "https://%s:%s".formatted(networkControllerHost.getIpAddress(), saltPort),
                saltUser,
                sdsPassword);
    }

    /**
     * SneakyThrows lets the checked exception from building the SSL context propagate without a
     * throws clause, so a failure here aborts construction of this component.
     */
    @SneakyThrows
    private HttpClient getHttpClient(boolean wiretap) {
        var sslContext = SslContextBuilder.forClient()
                .trustManager(InsecureTrustManagerFactory.INSTANCE)
                .build();

        // CONNECT_TIMEOUT_MILLIS takes an int, so the five second Duration becomes 5000.
        HttpClient httpClient = HttpClient.create()
                .secure(sslContextSpec -> sslContextSpec.sslContext(sslContext))
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) CONNECT_TIMEOUT.toMillis());

        // Wiretap logs traffic as text at DEBUG under this class's canonical name.
        if (wiretap) {
            return httpClient.wiretap(getClass().getCanonicalName(), LogLevel.DEBUG, AdvancedByteBufFormat.TEXTUAL);
        } else {
            return httpClient;
        }
    }
}
