// Stand-in for the maker's common library: HTTP calls to other services through a RestTemplate.
package io.taltenor.common.util;

import java.net.URI;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

import lombok.Getter;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public class RestServiceClient {

    private final RestTemplate restTemplate;

    public RestServiceClient(RestTemplateBuilder restTemplateBuilder) {
        this.restTemplate = restTemplateBuilder.build();
    }

    public <T> T get(URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type, Capture capture) {
        return exchange(HttpMethod.GET, null, uri, headers, type, capture);
    }

    public <T> T post(Command command, URI uri, Consumer<HttpHeaders> headers, ParameterizedTypeReference<T> type,
            Capture capture) {
        return exchange(HttpMethod.POST, command, uri, headers, type, capture);
    }

    /**
     * A status the capture hushes gives null; any other error status throws.
     */
    private <T> T exchange(HttpMethod method, Object body, URI uri, Consumer<HttpHeaders> headers,
            ParameterizedTypeReference<T> type, Capture capture) {
        HttpHeaders httpHeaders = new HttpHeaders();
        headers.accept(httpHeaders);
        try {
            ResponseEntity<T> response = restTemplate.exchange(uri, method, new HttpEntity<>(body, httpHeaders), type);
            capture.response = response;
            return response.getBody();
        } catch (HttpStatusCodeException e) {
            capture.response = ResponseEntity.status(e.getStatusCode()).build();
            if (capture.hushed.contains(HttpStatus.valueOf(e.getStatusCode().value()))) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Keeps the last response of the calls made with it, and the statuses that give null.
     */
    public static class Capture {
        private final Set<HttpStatus> hushed = EnumSet.noneOf(HttpStatus.class);
        @Getter
        private ResponseEntity<?> response;

        public Capture andHush(HttpStatus... statuses) {
            hushed.addAll(Set.of(statuses));
            return this;
        }
    }

    /**
     * The body of a POST.
     */
    public interface Command {
    }
}
