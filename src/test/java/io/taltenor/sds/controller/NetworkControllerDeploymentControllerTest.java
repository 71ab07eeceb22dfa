/*
 * Checks the network controller deployment endpoints. Most of them run a playbook on the
 * controller's host and are verified by the record that run leaves under HOST_NAME. The record is
 * read straight after the call, so it must exist once the response arrives. Upgrade instead starts
 * a Salt orchestration and is judged by its job id. POST pairs with create actions and PUT or
 * PATCH with update actions, and the last test covers a missing host and a timeout.
 */
package io.taltenor.sds.controller;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.sds.AbstractServiceTest;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

class NetworkControllerDeploymentControllerTest extends AbstractServiceTest {

    private static final String PATH = "/deployments/network-controllers";
    /**
     * Every record of this class is filed under this name, even when the run targets hosts/1.
     */
    private static final String HOST_NAME = "Example-Controller";
    /**
     * Compared as it stands with backup_file_url in the records.
     */
    private static final String BACKUP_URL = "http://127.0.0.1:8094/sds-backups/backup.tar.gz";

    @Test
    void installRunsTheControllerPlaybookWithTheHostsSshKey() throws IOException {
        // reset is sent only here; the PATCH test below finds no reset var when it is left out.
        var response = call(HttpMethod.POST, PATH, body("network", network(), "networkController", controller(),
                "tags", List.of("install"), "reset", true), "create-network-controller-install");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        var record = ansibleRecord("ziti_controller", HOST_NAME);
        assertThat(record.get("tags").toString()).isEqualTo("[\"install\"]");
        assertThat(record.at("/vars/reset").asBoolean()).isTrue();
        assertThat(record.at("/vars/network_controller_id").asText()).isEqualTo(DATA.at("/networkControllers/0/id").asText());
        // The password reaches the record only in masked form.
        assertThat(record.at("/vars/sds_password").asText()).isEqualTo("*****");
        var keyFile = record.at("/vars/ansible_ssh_private_key_file").asText();
        assertThat(keyFile).startsWith(TMPDIR.toString());
        // The SSH key file is written under TMPDIR for the run and must be gone once the request
        // has answered.
        assertThat(Path.of(keyFile)).doesNotExist();
    }

    @Test
    void installIsCreatedByPostAndUpdatedByPutOrPatch() throws IOException {
        var install = body("network", network(), "networkController", controller());
        // PUT carrying the create action is refused with 403, while PATCH with the update action
        // runs on the same /install path.
        assertThat(call(HttpMethod.PUT, PATH + "/install", install, "create-network-controller-install").getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(call(HttpMethod.PATCH, PATH + "/install", install, "update-network-controller-install").getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(ansibleRecord("ziti_controller", HOST_NAME).get("vars").has("reset")).isFalse();
    }

    @Test
    void monitoringRunsTheControllerPlaybookWithTheMonitoringTag() throws IOException {
        var response = call(HttpMethod.PUT, PATH + "/monitoring", body("network", network(), "networkController", controller()),
                "update-network-controller-monitoring");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The same playbook as install, chosen here by the monitoring tag alone.
        assertThat(ansibleRecord("ziti_controller", HOST_NAME).get("tags").toString()).isEqualTo("[\"monitoring\"]");
    }

    @Test
    void moveStartRunsThePreMigrationPlaybook() throws IOException {
        var response = call(HttpMethod.POST, PATH + "/moveStart", body("network", network(), "networkController", controller()),
                "create-network-controller-movestart");
        // The first host state names the controller's own host.
        assertThat(response.getBody().at("/hostStates/0/host").asText()).isEqualTo(CONTROLLER_HOST_ID);
        assertThat(ansibleRecord("ziti_controller_host_pre_migration", HOST_NAME).at("/vars/host_id").asText())
                .isEqualTo(CONTROLLER_HOST_ID);
    }

    @Test
    void moveFinishRunsThePostMigrationPlaybookOnTheNewHost() throws IOException {
        var response = call(HttpMethod.POST, PATH + "/moveFinish", body("network", network(), "networkController", controller(),
                "newHost", DATA.at("/hosts/1"), "signedBackupUrl", BACKUP_URL), "create-network-controller-movefinish");
        // The run moves to newHost, hosts/1, so the state and host_id name router one's host,
        // while the record is still filed under HOST_NAME.
        assertThat(response.getBody().at("/hostStates/0/host").asText()).isEqualTo(ROUTER_ONE_HOST_ID);
        var record = ansibleRecord("ziti_controller_host_post_migration", HOST_NAME);
        assertThat(record.at("/vars/backup_file_url").asText()).isEqualTo(BACKUP_URL);
        assertThat(record.at("/vars/host_id").asText()).isEqualTo(ROUTER_ONE_HOST_ID);
    }

    @Test
    void backupRunsTheHotBackupPlaybook() throws IOException {
        var response = call(HttpMethod.POST, PATH + "/backup", body("network", network(), "networkController", controller()),
                "create-network-controller-backup");
        assertThat(response.getBody().get("success").asBoolean()).isTrue();
        // The record's playbook field confirms which playbook ran.
        assertThat(ansibleRecord("ziti_controller_host_hot_backup", HOST_NAME).get("playbook").asText())
                .isEqualTo("ziti_controller_host_hot_backup");
    }

    @Test
    void restoreRunsTheRestorePlaybookWithTheBackup() throws IOException {
        var response = call(HttpMethod.PUT, PATH + "/restore", body("network", network(), "networkController", controller(),
                "signedBackupUrl", BACKUP_URL), "update-network-controller-restore");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(ansibleRecord("ziti_controller_host_restore_backup", HOST_NAME).at("/vars/backup_file_url").asText())
                .isEqualTo(BACKUP_URL);
    }

    @Test
    void restartRunsTheRestartPlaybookForTheController() throws IOException {
        var response = call(HttpMethod.POST, PATH + "/restart", body("network", network(), "networkController", controller()),
                "create-network-controller-restart");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Controllers restart with the tag NC, edge routers with ER.
        assertThat(ansibleRecord("ziti_restart_process", HOST_NAME).get("tags").toString()).isEqualTo("[\"NC\"]");
    }

    @Test
    void upgradeRunsTheControllerUpgradeOrchestration() {
        var response = call(HttpMethod.PUT, PATH + "/upgrade", body("network", network(), "networkController", controller(),
                "targetVersion", "7.4.0"), "update-network-controller-upgrade");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Upgrade runs a Salt orchestration, not a playbook, so no record is read; a job id shows
        // that it was started.
        assertThat(response.getBody().get("jobId").asText()).isNotBlank();
    }

    @Test
    void aControllerWithoutHostOrAPlaybookThatFailsAnswers500() {
        // The raw controller from DATA lacks an embedded host, so the backup has nowhere to run
        // and answers 500.
        var withoutHost = body("network", network(), "networkController", DATA.at("/networkControllers/0"));
        assertThat(call(HttpMethod.POST, PATH + "/backup", withoutHost, "create-network-controller-backup").getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // A timeout under a second stops the playbook before it ends.
        var stopped = body("network", network(), "networkController", controller(), "timeoutMillis", 500);
        assertThat(call(HttpMethod.POST, PATH + "/restart", stopped, "create-network-controller-restart").getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
