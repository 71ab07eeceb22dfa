/*
 * Checks the edge router deployment endpoints. Install and restart run Ansible playbooks whose
 * records are read back by host name, and upgrade is judged by whether a Salt orchestration
 * succeeds. The failure cases cover a router without an embedded host, a line break in its name
 * and an empty router list.
 */
package io.taltenor.sds.controller;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.sds.AbstractServiceTest;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

class EdgeRouterDeploymentControllerTest extends AbstractServiceTest {

    private static final String PATH = "/deployments/edge-routers";
    private static final String UPGRADE = "create-edge-router-upgrade";

    @Test
    void installRunsTheRouterPlaybookWithItsRegistration() throws IOException {
        var response = call(HttpMethod.POST, PATH, body("network", network(), "networkController", controller(),
                "edgeRouter", edgeRouter(0), "edgeRouterRegistrationKey", "REGISTRATION1"), "create-edge-router-install");
        assertThat(response.getBody().at("/hostStates/0/host").asText()).isEqualTo(ROUTER_ONE_HOST_ID);
        // edgeRouter(0) carries hosts/1, whose name Edge-Router-One names the record file.
        var record = ansibleRecord("ziti_edge_router", "Edge-Router-One");
        assertThat(record.at("/vars/edge_router_id").asText()).isEqualTo(DATA.at("/edgeRouters/0/id").asText());
        // The record holds the registration key masked as *****, not the REGISTRATION1 that was
        // sent.
        assertThat(record.at("/vars/registration_key").asText()).isEqualTo("*****");
        assertThat(record.at("/vars/link_listener").asBoolean()).isTrue();
    }

    @Test
    void restartRunsTheRestartPlaybookForTheRouter() throws IOException {
        // PUT with the update action restarts; the failure test below uses POST with the create
        // action.
        var response = call(HttpMethod.PUT, PATH + "/restart", body("network", network(), "networkController", controller(),
                "edgeRouter", edgeRouter(1)), "update-edge-router-restart");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(ansibleRecord("ziti_restart_process", "Edge-Router-Two").get("tags").toString()).isEqualTo("[\"ER\"]");
    }

    @Test
    void aRouterWithoutHostOrWithALineBreakInItsNameIsNotRestarted() {
        // The raw router from DATA has no host object, unlike edgeRouter(1), so the restart
        // answers 500.
        var response = call(HttpMethod.POST, PATH + "/restart", body("network", network(), "networkController", controller(),
                "edgeRouter", DATA.at("/edgeRouters/0")), "create-edge-router-restart");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);

        var lineBreak = call(HttpMethod.POST, PATH + "/restart", body("network", network(), "networkController", controller(),
                "edgeRouter", edgeRouter(1).put("name", "Edge Router\nTwo")), "create-edge-router-restart");
        assertThat(lineBreak.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // No record file may appear for the line-broken name, which shows that the playbook did
        // not run.
        assertThat(TMPDIR.resolve("ziti_restart_process-Edge-Router.json")).doesNotExist();
    }

    /**
     * The Salt stand-in fails an orchestration that names a minion it has no key for, so a router
     * on an unknown host shows whether it was named.
     */
    @Test
    void upgradeNamesOnlyTheRoutersBelowTheTargetVersion() {
        // The unknown-host router is at 7.3.1, the target itself, so it is not below it; naming it
        // would fail the orchestration and with it the request.
        var response = call(HttpMethod.POST, PATH + "/upgrade", body("network", network(), "networkController", controller(),
                "edgeRouters", List.of(edgeRouter(0), routerOnUnknownHost("7.3.1")), "targetVersion", "7.3.1"), UPGRADE);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(response.getBody().get("success").asBoolean()).isTrue();
    }

    @Test
    void upgradeToTheNetworksVersionNamesARouterBelowIt() {
        // No targetVersion is sent, so the network's version becomes the target; the router at
        // 7.0.0 is named, its unknown host fails the orchestration, and the answer is 500.
        var response = call(HttpMethod.POST, PATH + "/upgrade", body("network", network(), "networkController", controller(),
                "edgeRouters", List.of(routerOnUnknownHost("7.0.0"))), UPGRADE);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @Test
    void upgradeOfAnEmptyRouterListIsRefused() {
        var response = call(HttpMethod.POST, PATH + "/upgrade", body("network", network(), "networkController", controller(),
                "edgeRouters", List.of()), UPGRADE);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    private static Object routerOnUnknownHost(String version) {
        // A random hostId matches no minion key; the router is a copy of edgeRouter(1) with its
        // version replaced.
        return edgeRouter(1).put("productVersion", version).put("hostId", UUID.randomUUID().toString());
    }
}
