/*
 * Sends POST requests through the shared test base to the network upgrade start and finish
 * endpoints and checks the answers. Start and finish calls that name ROUTER_ONE_HOST_ID get 200,
 * and the start call's JSON body also has success set to true. A finish call naming the host id
 * "unknown-minion" gets 500.
 */
package io.taltenor.sds.controller;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.sds.AbstractServiceTest;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

class NetworkDeploymentControllerTest extends AbstractServiceTest {

    @Test
    void upgradeStartRunsTheNetworkUpgradeOrchestration() {
        var response = call(HttpMethod.POST, "/deployments/networks/upgradeStart", body("network", network(),
                "networkController", controller(), "targetVersion", "7.4.0", "edgeRouterHostIds", List.of(ROUTER_ONE_HOST_ID)),
                "create-network-upgrade-start");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Only the start test also reads the body, checking that its success field is true.
        assertThat(response.getBody().get("success").asBoolean()).isTrue();
    }

    @Test
    void upgradeFinishRunsTheFinishOrchestration() {
        var response = call(HttpMethod.POST, "/deployments/networks/upgradeFinish", body("network", network(),
                "networkController", controller(), "hostIds", List.of(ROUTER_ONE_HOST_ID)), "create-network-upgrade-finish");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void anOrchestrationWithRetcodeOneFails() {
        // This call differs from the passing finish test only in its host id, since the path, the
        // body shape and the last argument are the same.
        var response = call(HttpMethod.POST, "/deployments/networks/upgradeFinish", body("network", network(),
                "networkController", controller(), "hostIds", List.of("unknown-minion")), "create-network-upgrade-finish");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
