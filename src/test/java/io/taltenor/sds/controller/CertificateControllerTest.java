/*
 * Checks the per-network certificate endpoints through exchange, which sends plain-text bodies and
 * picks the answer format with the Accept header. The root comes back as PEM text or as JSON with
 * a content field. A CSR made with the openssl command line is signed into an intermediate, which
 * openssl then verifies against the root.
 */
package io.taltenor.sds.controller;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.sds.AbstractServiceTest;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

class CertificateControllerTest extends AbstractServiceTest {

    private static final String ROOT = "/" + NETWORK_ID + "/certificates/root";
    private static final String INTERMEDIATE = "/" + NETWORK_ID + "/certificates/intermediate";

    @Test
    void answersTheNetworksRootAsTextAndAsJson() {
        var text = exchange(HttpMethod.GET, ROOT, null, MediaType.TEXT_PLAIN);
        assertThat(text.getBody()).startsWith("-----BEGIN CERTIFICATE-----");
        var json = exchange(HttpMethod.GET, ROOT, null, MediaType.APPLICATION_JSON);
        // The JSON answer must wrap exactly the PEM text of the text answer, built with MAPPER so
        // that the escaping matches.
        assertThat(json.getBody()).isEqualTo(MAPPER.createObjectNode().put("content", text.getBody()).toString());
    }

    @Test
    void aNetworkWithoutRootCertificateFails() {
        // A host id used as the network id names a network that has no root certificate, and the
        // request answers 500.
        var response = exchange(HttpMethod.GET, "/" + ROUTER_ONE_HOST_ID + "/certificates/root", null, MediaType.TEXT_PLAIN);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @Test
    void signsAnIntermediateWithTheNetworksRoot() throws Exception {
        var key = TMPDIR.resolve("intermediate.key");
        // Without -out, openssl req prints the CSR to standard output, which openssl returns; the
        // new private key is written into TMPDIR.
        var csr = openssl("req", "-new", "-newkey", "rsa:2048", "-nodes", "-keyout", key.toString(), "-subj", "/CN=Intermediate");
        var certificate = exchange(HttpMethod.POST, INTERMEDIATE, csr, MediaType.TEXT_PLAIN).getBody();
        var root = Files.writeString(TMPDIR.resolve("root.pem"), exchange(HttpMethod.GET, ROOT, null, MediaType.TEXT_PLAIN).getBody());
        var signed = Files.writeString(TMPDIR.resolve("intermediate.pem"), certificate);
        // openssl verify prints the checked file name followed by OK when the chain up to the
        // given root holds.
        assertThat(openssl("verify", "-CAfile", root.toString(), signed.toString())).contains("intermediate.pem: OK");

        // The same CSR is signed a second time to check the JSON form of the answer.
        var json = exchange(HttpMethod.POST, INTERMEDIATE, csr, MediaType.APPLICATION_JSON);
        assertThat(MAPPER.readTree(json.getBody()).get("content").asText()).startsWith("-----BEGIN CERTIFICATE-----");
    }

    @Test
    void aBodyThatIsNotACsrFails() {
        var response = exchange(HttpMethod.POST, INTERMEDIATE, "not a certificate request", MediaType.TEXT_PLAIN);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    private ResponseEntity<String> exchange(HttpMethod method, String path, String body, MediaType accept) {
        var headers = new HttpHeaders();
        headers.setAccept(List.of(accept));
        headers.setContentType(MediaType.TEXT_PLAIN);
        return rest.exchange(path, method, new HttpEntity<>(body, headers), String.class);
    }

    private static String openssl(String... arguments) throws IOException, InterruptedException {
        var command = new ArrayList<>(List.of("openssl"));
        command.addAll(List.of(arguments));
        var process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so the process never stalls on a full pipe;
        // the exit status is not checked, so callers judge success from the text.
        var output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }
}
