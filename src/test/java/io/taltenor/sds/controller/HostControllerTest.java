/*
 * Checks the host endpoints: listing minion keys, pinging hosts, reading up and down status, and
 * writing and removing DNS validation records. Most endpoints accept either a networkId or the
 * network and controller in the body, and both forms are tested. answers turns a ping result into
 * a map from host to success. dnsAnswer asks the local DNS endpoint what a TXT record resolves to.
 */
package io.taltenor.sds.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.sds.AbstractServiceTest;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestTemplate;

class HostControllerTest extends AbstractServiceTest {

    private static final String READ = "read-network-host";
    private static final String PING = "create-network-host-ping";
    /**
     * The expected listing: all three example hosts in the order of hosts 0, 1 and 2.
     */
    private static final String ALL_HOSTS_OF_THE_EXAMPLE = "[\"%s\",\"%s\",\"%s\"]"
            .formatted(CONTROLLER_HOST_ID, ROUTER_ONE_HOST_ID, ROUTER_TWO_HOST_ID);

    @Test
    void listWithoutTokenIsRefused() {
        // A request with no Authorization header at all is answered with 403, not 401.
        var response = rest.getForEntity("/hosts?networkId={id}", String.class, UUID.randomUUID());
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void tokenWithoutTheActionIsRefused() {
        // A valid token that holds only the ping action cannot list hosts.
        var response = call(HttpMethod.GET, "/hosts?networkId=" + NETWORK_ID, null, PING);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void listsTheNetworksMinionKeysFromTheCoreServicesNetwork() {
        var response = call(HttpMethod.GET, "/hosts?networkId=" + NETWORK_ID, null, READ);
        assertThat(response.getBody().get("hosts").toString()).isEqualTo(ALL_HOSTS_OF_THE_EXAMPLE);
    }

    @Test
    void listsTheMinionKeysOfTheNetworkInTheRequest() {
        var response = call(HttpMethod.POST, "/hosts", body("network", network(), "networkController", controller()), READ);
        assertThat(response.getBody().get("hosts").toString()).isEqualTo(ALL_HOSTS_OF_THE_EXAMPLE);
    }

    @Test
    void pingsHostsOfTheCoreServicesNetwork() {
        var response = call(HttpMethod.POST, "/hosts/ping",
                body("networkId", NETWORK_ID, "hostIds", List.of(CONTROLLER_HOST_ID, ROUTER_ONE_HOST_ID)), PING);
        assertThat(answers(response.getBody())).isEqualTo(Map.of(CONTROLLER_HOST_ID, true, ROUTER_ONE_HOST_ID, true));
        // startTime is an ISO offset date-time and must lie within a minute of now.
        assertThat(OffsetDateTime.parse(response.getBody().get("startTime").asText()).toInstant())
                .isCloseTo(Instant.now(), within(1, ChronoUnit.MINUTES));
    }

    @Test
    void aHostThatDoesNotAnswerInTimeIsListedAsFailed() {
        // Router two's host never answers, yet the request succeeds with 200 and reports that host
        // as false instead of failing.
        var response = call(HttpMethod.POST, "/hosts/ping", body("network", network(), "networkController", controller(),
                "hostIds", List.of(ROUTER_ONE_HOST_ID, ROUTER_TWO_HOST_ID)), PING);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(answers(response.getBody())).isEqualTo(Map.of(ROUTER_ONE_HOST_ID, true, ROUTER_TWO_HOST_ID, false));

        // A host id sent in upper case answers in lower case and is listed once, as answering.
        var mixedCase = call(HttpMethod.POST, "/hosts/ping", body("networkId", NETWORK_ID,
                "hostIds", List.of(ROUTER_ONE_HOST_ID.toUpperCase(), ROUTER_TWO_HOST_ID)), PING);
        assertThat(answers(mixedCase.getBody())).isEqualTo(Map.of(ROUTER_ONE_HOST_ID, true, ROUTER_TWO_HOST_ID, false));
    }

    @Test
    void statusListsTheUpAndDownMinions() {
        var response = call(HttpMethod.POST, "/hosts/status", body("network", network(), "networkController", controller()), PING);
        // Router two's host, the one that does not answer pings, is the only host listed as down.
        assertThat(response.getBody().get("up").toString())
                .isEqualTo("[\"%s\",\"%s\"]".formatted(CONTROLLER_HOST_ID, ROUTER_ONE_HOST_ID));
        assertThat(response.getBody().get("down").toString()).isEqualTo("[\"%s\"]".formatted(ROUTER_TWO_HOST_ID));
    }

    @Test
    void dnsValidationRecordOfAnEdgeRouterHostIsWrittenAndRemoved() {
        // The record name is built from the edge router's id, edgeRouters/0, whose host is
        // hosts/1, not from the host id itself.
        var record = "_acme-challenge.%s-p.taltenor.local".formatted(DATA.at("/edgeRouters/0/id").asText());
        // No actions are named, so the token holds no permissions, yet the write is accepted.
        var created = call(HttpMethod.POST, "/hosts/" + ROUTER_ONE_HOST_ID + "/dns-validation-record", body("value", "proof-1"));
        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.CREATED);
        assertThat(created.getBody().get("record").asText()).isEqualTo(record);
        // The TXT value appears in quotes inside RecordDataEntry of the DNS answer.
        assertThat(dnsAnswer(record)).contains("<RecordDataEntry>\"proof-1\"</RecordDataEntry>");

        call(HttpMethod.DELETE, "/hosts/" + ROUTER_ONE_HOST_ID + "/dns-validation-record", null);
        // After the delete, the same name no longer resolves.
        assertThat(dnsAnswer(record)).contains("NXDOMAIN");
    }

    @Test
    void dnsValidationRecordOfTheNamedNodeType() {
        var created = call(HttpMethod.POST, "/hosts/" + CONTROLLER_HOST_ID + "/dns-validation-record",
                body("value", "proof-2", "nodeType", "NC"));
        // With nodeType NC, the name comes from the network controller's id instead of an edge
        // router's.
        var record = "_acme-challenge.%s-p.taltenor.local".formatted(DATA.at("/networkControllers/0/id").asText());
        assertThat(created.getBody().get("record").asText()).isEqualTo(record);
        assertThat(dnsAnswer(record)).contains("<RecordDataEntry>\"proof-2\"</RecordDataEntry>");
    }

    @Test
    void dnsValidationRecordIsRefusedForAnUnknownNodeTypeOrAHostWithoutRouterOrController() {
        // An unknown nodeType and a random host, which has neither a router nor a controller, both
        // end in 500.
        assertThat(call(HttpMethod.POST, "/hosts/" + CONTROLLER_HOST_ID + "/dns-validation-record",
                body("value", "proof", "nodeType", "xx")).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(call(HttpMethod.POST, "/hosts/" + UUID.randomUUID() + "/dns-validation-record",
                body("value", "proof")).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    private static Map<String, Boolean> answers(JsonNode pingResult) {
        var answers = new HashMap<String, Boolean>();
        // Keyed by host id, so the comparison ignores the order of the hosts array.
        pingResult.get("hosts").forEach(host -> answers.put(host.get("host").asText(), host.get("success").asBoolean()));
        return answers;
    }

    private static String dnsAnswer(String record) {
        // Queries testdnsanswer on the local endpoint for the TXT record in hosted zone ZTALTENOR
        // and returns the raw XML.
        return new RestTemplate().getForObject(
                "http://127.0.0.1:8094/2013-04-01/testdnsanswer?hostedzoneid=ZTALTENOR&recordname={r}&recordtype=TXT",
                String.class, record);
    }
}
