/*
 * Checks that POST and DELETE on /deployments/crontabs apply the cron add and remove states to
 * just the hosts named in the request, each call with its own action. It also checks that the
 * answer reports one state per host.
 */
package io.taltenor.sds.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.sds.AbstractServiceTest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class CronDeploymentControllerTest extends AbstractServiceTest {

    @Test
    void appliesTheCronStateToTheNamedHosts() {
        var response = call(HttpMethod.POST, "/deployments/crontabs", body("network", network(), "networkController", controller(),
                "hosts", List.of(CONTROLLER_HOST_ID, ROUTER_ONE_HOST_ID)), "create-network-crontab");
        // success and a set endTime are checked on the whole answer before the per-host comments
        // are compared.
        assertThat(response.getBody().get("success").asBoolean()).isTrue();
        assertThat(response.getBody().get("endTime").isNull()).isFalse();
        assertThat(comments(response.getBody())).isEqualTo(Map.of(
                CONTROLLER_HOST_ID, "[\"State salt.minion.cron.add applied\"]",
                ROUTER_ONE_HOST_ID, "[\"State salt.minion.cron.add applied\"]"));
    }

    @Test
    void removesTheCronStateFromTheNamedHosts() {
        var response = call(HttpMethod.DELETE, "/deployments/crontabs", body("network", network(), "networkController", controller(),
                "hosts", List.of(ROUTER_ONE_HOST_ID)), "delete-network-crontab");
        assertThat(comments(response.getBody())).isEqualTo(Map.of(ROUTER_ONE_HOST_ID, "[\"State salt.minion.cron.remove applied\"]"));
    }

    private static Map<String, String> comments(JsonNode deploymentState) {
        var comments = new HashMap<String, String>();
        // Maps each host to its comments array as JSON text, for example ["State
        // salt.minion.cron.add applied"], so the comparison ignores the order of hostStates.
        deploymentState.get("hostStates").forEach(host -> comments.put(host.get("host").asText(), host.get("comments").toString()));
        return comments;
    }
}
