/*
 * Exercises the backup endpoints: listing the objects stored for a host, and presigning a download
 * URL for one with the expiry taken from the request or from configuration. It also checks that a
 * missing file or a missing permission is refused.
 */
package io.taltenor.sds.controller;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.sds.AbstractServiceTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

class BackupControllerTest extends AbstractServiceTest {

    private static final String READ = "read-network-backup";
    private static final String PRESIGN = "create-network-backup-presign";
    private static final String BACKUP = DATA.at("/objects/sds-backups/1/key").asText();

    @Test
    void listsTheHostsBackupsNewestFirst() {
        var response = call(HttpMethod.GET, "/backups?networkId=%s&hostId=%s".formatted(NETWORK_ID, CONTROLLER_HOST_ID), null, READ);
        // Expects object 1 of sds-backups before object 0, the order the listing must produce.
        assertThat(response.getBody().findValuesAsText("key"))
                .containsExactly(BACKUP, DATA.at("/objects/sds-backups/0/key").asText());
    }

    @Test
    void presignsTheBackupFileForTheGivenTime() {
        var response = call(HttpMethod.POST, "/backups/presign",
                body("network", network(), "backupFile", BACKUP, "expirationMillis", 600000), PRESIGN);
        // expirationMillis 600000 becomes X-Amz-Expires=600, the expiry in seconds; the trailing &
        // keeps a value such as 6000 from matching.
        assertThat(response.getBody().get("url").asText())
                .startsWith("http://127.0.0.1:8094/sds-backups/" + BACKUP + "?")
                .contains("X-Amz-Expires=600&", "X-Amz-Signature=");
    }

    @Test
    void presignsForTheConfiguredTimeWhenNoneIsGiven() {
        var response = call(HttpMethod.POST, "/backups/presign", body("network", network(), "backupFile", BACKUP), PRESIGN);
        // 1800 seconds, thirty minutes, is the configured expiry used when the request sends none.
        assertThat(response.getBody().get("url").asText()).contains("X-Amz-Expires=1800&");
    }

    @Test
    void aRequestWithoutBackupFileOrPermissionIsRefused() {
        assertThat(call(HttpMethod.POST, "/backups/presign", body("network", network()), PRESIGN).getStatusCode())
                .isEqualTo(HttpStatus.BAD_REQUEST);
        // The body is complete here, so the 403 comes only from the token holding the read action
        // instead of the presign one.
        assertThat(call(HttpMethod.POST, "/backups/presign", body("network", network(), "backupFile", BACKUP), READ)
                .getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }
}
