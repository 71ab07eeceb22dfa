/*
 * Deletes minion keys through DELETE /hosts, once by networkId and once with the network in the
 * body, and confirms through the listing that only the named key is gone.
 */
package io.taltenor.sds.controller;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.sds.AbstractServiceTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Deletes minion keys; in a class of its own, so that the other classes find every key.
 */
class HostDeleteTest extends AbstractServiceTest {

    private static final String DELETE = "delete-network-host";

    @Test
    void deletesTheKeyInTheCoreServicesNetwork() {
        var response = call(HttpMethod.DELETE, "/hosts", body("networkId", NETWORK_ID, "hostId", ROUTER_TWO_HOST_ID), DELETE);
        assertThat(response.getBody().get("success").asText()).isEqualTo("true");
        // keys() returns the listing as text, so these are substring checks on the ids.
        assertThat(keys()).doesNotContain(ROUTER_TWO_HOST_ID).contains(CONTROLLER_HOST_ID);
    }

    @Test
    void deletesTheKeyInTheNetworkOfTheRequest() {
        // The id is sent in upper case, but the lower-case key is the one removed.
        var response = call(HttpMethod.DELETE, "/hosts",
                body("network", network(), "networkController", controller(), "hostId", ROUTER_ONE_HOST_ID.toUpperCase()), DELETE);
        assertThat(response.getBody().get("success").asText()).isEqualTo("true");
        assertThat(keys()).doesNotContain(ROUTER_ONE_HOST_ID).contains(CONTROLLER_HOST_ID);
    }

    private String keys() {
        return call(HttpMethod.GET, "/hosts?networkId=" + NETWORK_ID, null, "read-network-host").getBody().toString();
    }
}
