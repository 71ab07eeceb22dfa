/*
 * Runs Ansible playbooks against a network controller host to install it, restart its process,
 * back it up, restore it, and prepare and finish a move between hosts. Install, migration, backup
 * and restore build extra variables from the base class's common variables plus
 * getNetworkControllerExtraVars. That method pulls the controller's Ziti credentials and a user
 * access key pair from SecretManager. Each operation writes a one-host inventory file and calls
 * runPlaybook; a non-zero return code dumps the play recap and throws IllegalStateException.
 * Install and restart also copy the host's SSH private key from the parameter store into a file
 * and delete it in a finally block.
 */
package io.taltenor.sds.ansible;

import io.taltenor.common.util.cloud.parameterstore.ParameterStoreTemplate;
import io.taltenor.sds.service.SecretManager;
import io.taltenor.sds.service.SecretManager.NetworkControllerSecret;
import io.taltenor.sds.service.SecretManager.UserAccessSecret;
import io.taltenor.sds.service.core.domain.ApiVersion;
import io.taltenor.sds.service.core.domain.Host;
import io.taltenor.sds.service.core.domain.Network;
import io.taltenor.sds.service.core.domain.NetworkController;
import io.taltenor.sds.service.core.domain.SoftwareDeploymentState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import static java.util.Optional.empty;
import static java.util.Optional.of;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Slf4j
@Component
public class NetworkControllerAnsibleWrapper extends AbstractAnsibleWrapper {

    /**
     * Standard Ansible per-host variable naming the private key file; it is set only when
     * createSshSecretFile produced a file.
     */
    public static final String SSH_PRIVATE_KEY_FILE = "ansible_ssh_private_key_file";
    private final String externalCoreServiceUrl;
    /**
     * Source of the host SSH private keys read by createSshSecretFile.
     */
    private final ParameterStoreTemplate parameterStoreTemplate;

    @Autowired
    public NetworkControllerAnsibleWrapper(Environment env,
                                           ParameterStoreTemplate parameterStoreTemplate,
                                           @Value("${io.taltenor.sds.internal.serviceUrl}") String internalSdsServiceUrl,
                                           @Value("${io.taltenor.sds.external.serviceUrl}") String externalSdsServiceUrl,
                                           @Value("${io.taltenor.core.external.serviceUrl}") String externalCoreServiceUrl,
                                           @Value("${ansible.timeoutDuration:PT30M}") Duration timeout,
                                           @Value("${ansible.verbosity:-v}") String ansibleVerbosity,
                                           SecretManager secretManager) {
        // The property defaults to PT30M, and the Optional fallback keeps 30 minutes if the
        // injected Duration is null.
        super(env, internalSdsServiceUrl, externalSdsServiceUrl, Optional.ofNullable(timeout).orElse(Duration.ofMinutes(30)), ansibleVerbosity, secretManager);
        this.externalCoreServiceUrl = externalCoreServiceUrl;
        this.parameterStoreTemplate = parameterStoreTemplate;
    }

    public void installAndConfigureZitiController(Network network,
                                                 NetworkController networkController,
                                                 Set<String> tags,
                                                 boolean reset,
                                                 Duration timeoutDuration) throws IOException {

        Assert.notNull(networkController, "Can not install ziti controller. Network missing Network Controller");
        Host networkControllerHost = networkController.getHost()
                .orElseThrow(() -> new IllegalStateException("No host in the response for the Network Controller"));

        Map<String, Object> extraVars = new HashMap<>();
        // The controller host fills both host arguments of getCommonVars.
        extraVars.putAll(getCommonVars(network, networkController, networkControllerHost, networkControllerHost));
        extraVars.putAll(getNetworkControllerExtraVars(networkController, reset));
        // Unlike the edge router case, public_cert depends only on the network setting; a null
        // setting counts as false.
        extraVars.put("public_cert", Boolean.TRUE == network.getPublicCertEnabled());

        String fullCoreUrl = externalCoreServiceUrl + "/core/" + ApiVersion.getApiVersion(network);
        extraVars.put("minion_callback_url", fullCoreUrl);
        extraVars.put("dns_validation_url", fullCoreUrl);

        // An empty Optional, meaning no key parameter, no stored value or a failed write, means
        // the playbook runs without a key-file variable.
        final var sshPrivateKeyFile = createSshSecretFile(networkControllerHost);
        sshPrivateKeyFile.ifPresent(keyfile -> extraVars.put(SSH_PRIVATE_KEY_FILE, keyfile));

        // The inventory write sits inside the try, so the key file is removed even when that step
        // throws.
        try {
            String invFileName = createInventoryFile(networkController, networkControllerHost);
            log.debug("Installing Ziti on networkControllerIp: {} from inventory file at: {}",
                    networkControllerHost.getIpAddress(),
                    invFileName);
            String logFileName = nextLogFileName(invFileName);
            int rc = runPlaybook("ziti_controller.yml", timeoutDuration, networkControllerHost.getUsername(), invFileName, logFileName, extraVars, tags);
            if (rc != 0) {
                dumpAnsiblePlayRecapToLog(logFileName, invFileName);
                throw new IllegalStateException("Error while installing Network Controller software on network, ansible rc=" + rc);
            }
        } finally {
            cleanupSshSecretFile(sshPrivateKeyFile);
        }

    }


    /**
     * Targets the given host rather than the controller's own host, passes null tags, and sends no
     * core callback URLs and no SSH key file.
     */
    public void preMigrationZitiController(Network network,
                                           NetworkController networkController,
                                           Host host,
                                           Duration timeoutDuration) throws IOException {

        Assert.notNull(networkController, "Can not start migration of ziti controller. Network missing Network Controller");

        Map<String, Object> extraVars = new HashMap<>();
        extraVars.putAll(getCommonVars(network, networkController, host, host));
        extraVars.putAll(getNetworkControllerExtraVars(networkController, false));
        extraVars.put("public_cert", Boolean.TRUE == network.getPublicCertEnabled());

        String invFileName = createInventoryFile(networkController, host);
        log.debug("Pre-migration Ziti on networkControllerIp: {} from inventory file at: {}",
                host.getIpAddress(),
                invFileName);
        String logFileName = nextLogFileName(invFileName);
        int rc = runPlaybook("ziti_controller_host_pre_migration.yml",
                timeoutDuration,
                host.getUsername(),
                invFileName,
                logFileName,
                extraVars,
                null);
        if (rc != 0) {
            dumpAnsiblePlayRecapToLog(logFileName, invFileName);
            throw new IllegalStateException("error while running pre-migration on network, ansible rc=" + rc);
        }

    }

    /**
     * Same variables as pre-migration plus the signed backup URL as backup_file_url and the core
     * URL as the callback and DNS validation URL; for example, service URL X and API version V
     * give X/core/V.
     */
    public void postMigrationZitiController(Network network,
                                            NetworkController networkController,
                                            Host host,
                                            String signedBackupUrl,
                                            Duration timeoutDuration) throws IOException {

        Assert.notNull(networkController, "Can not finishing migration of ziti controller. Network missing Network Controller");

        Map<String, Object> extraVars = new HashMap<>();
        extraVars.putAll(getCommonVars(network, networkController, host, host));
        extraVars.putAll(getNetworkControllerExtraVars(networkController, false));
        extraVars.put("public_cert", Boolean.TRUE == network.getPublicCertEnabled());
        extraVars.put("backup_file_url", signedBackupUrl);

        final var fullCoreUrl = externalCoreServiceUrl + "/core/" + ApiVersion.getApiVersion(network);
        extraVars.put("minion_callback_url", fullCoreUrl);
        extraVars.put("dns_validation_url", fullCoreUrl);


        String invFileName = createInventoryFile(networkController, host);
        log.debug("Post-migration Ziti on networkControllerIp: {} from inventory file at: {}",
                host.getIpAddress(),
                invFileName);
        String logFileName = nextLogFileName(invFileName);
        int rc = runPlaybook("ziti_controller_host_post_migration.yml", timeoutDuration, host.getUsername(), invFileName, logFileName, extraVars, null);
        if (rc != 0) {
            dumpAnsiblePlayRecapToLog(logFileName, invFileName);
            throw new IllegalStateException("error while running post-migration on network, ansible rc=" + rc);
        }

    }

    /**
     * Hot backup with the same variables as pre-migration; no backup URL or core URL is sent.
     */
    public void backupZitiController(Network network, NetworkController networkController, Host host, Duration timeoutDuration) throws IOException {

        Assert.notNull(networkController, "Can not backup ziti controller. Network missing Network Controller");

        Map<String, Object> extraVars = new HashMap<>();
        extraVars.putAll(getCommonVars(network, networkController, host, host));
        extraVars.putAll(getNetworkControllerExtraVars(networkController, false));
        extraVars.put("public_cert", Boolean.TRUE == network.getPublicCertEnabled());


        String invFileName = createInventoryFile(networkController, host);
        log.debug("Backup Ziti on networkControllerIp: {} from inventory file at: {}",
                host.getIpAddress(),
                invFileName);
        String logFileName = nextLogFileName(invFileName);
        int rc = runPlaybook("ziti_controller_host_hot_backup.yml", timeoutDuration, host.getUsername(), invFileName, logFileName, extraVars, null);
        if (rc != 0) {
            dumpAnsiblePlayRecapToLog(logFileName, invFileName);
            throw new IllegalStateException("error while running backup on network, ansible rc=" + rc);
        }

    }

    /**
     * Restores from signedBackupUrl; unlike post-migration, it sends no core callback URLs.
     */
    public void restoreZitiController(Network network,
                                      NetworkController networkController,
                                      Host host,
                                      String signedBackupUrl,
                                      Duration timeoutDuration) throws IOException {

        Assert.notNull(networkController, "Can not restore ziti controller. Network missing Network Controller");

        Map<String, Object> extraVars = new HashMap<>();
        extraVars.putAll(getCommonVars(network, networkController, host, host));
        extraVars.putAll(getNetworkControllerExtraVars(networkController, false));
        extraVars.put("public_cert", Boolean.TRUE == network.getPublicCertEnabled());
        extraVars.put("backup_file_url", signedBackupUrl);


        String invFileName = createInventoryFile(networkController, host);
        log.debug("Restore Ziti on networkControllerIp: {} from inventory file at: {}",
                host.getIpAddress(),
                invFileName);
        String logFileName = nextLogFileName(invFileName);
        int rc = runPlaybook("ziti_controller_host_restore_backup.yml", timeoutDuration, host.getUsername(), invFileName, logFileName, extraVars, null);
        if (rc != 0) {
            dumpAnsiblePlayRecapToLog(logFileName, invFileName);
            throw new IllegalStateException("error while running restore backup on network, ansible rc=" + rc);
        }

    }

    /**
     * Sends no common variables or secrets, only product_major_release 7, the single tag NC and,
     * when available, the SSH key file.
     */
    public void restartNetworkControllerProcess(Network network, NetworkController networkController, Host host, Duration timeoutDuration) throws IOException {

        Assert.notNull(networkController, "Can not restart ziti process. Network missing Network Controller.");

        Map<String, Object> extraVars = new HashMap<>();
        extraVars.put("product_major_release", "7");
        // The inventory is written before the key file, so a failure here leaves no key file
        // behind.
        var invFileName = createInventoryFile(networkController, host);
        log.debug("Restarting process for network {} from inventory file at: {}", network.getId(),
                invFileName);

        final var sshPrivateKeyFile = createSshSecretFile(host);
        sshPrivateKeyFile.ifPresent(keyfile -> extraVars.put(SSH_PRIVATE_KEY_FILE, keyfile));

        try {
            String logFileName = nextLogFileName(invFileName);
            int rc = runPlaybook("ziti_restart_process.yml", timeoutDuration, host.getUsername(), invFileName, logFileName, extraVars, Set.of("NC"));
            if (rc != 0) {
                dumpAnsiblePlayRecapToLog(logFileName, invFileName);
                throw new IllegalStateException("error while restarting process on network, ansible rc=" + rc);
            }
        } finally {
            cleanupSshSecretFile(sshPrivateKeyFile);
        }
    }

    /**
     * Builds the controller variables shared by install, migration, backup and restore. reset is
     * added only when true, so when false the key is absent rather than false. The Ziti user id
     * and password come from the secret keyed by network id and controller id; the access key pair
     * comes from credentials fetched without any controller argument. Any missing value throws
     * IllegalStateException, and each stored value is the one returned by assertValidSecret.
     */
    private Map<String, Object> getNetworkControllerExtraVars(NetworkController networkController, boolean reset) {
        Map<String, Object> extraVars = new HashMap<>();
        if (reset) {
            extraVars.put("reset", true);
        }
        final var ncSecret = getSecretManager()
                .getNetworkControllerSecret(
                        networkController.getNetworkId(),
                        networkController.getId());
        // The same Optional is read once per field, so both the user id and the password must be
        // present in that one secret.
        String zitiUserId = ncSecret
                .map(NetworkControllerSecret::getZitiUserId)
                .orElseThrow(() -> new IllegalStateException("Unable to get Ziti user id for network controller " + networkController.getId()));
        extraVars.put("ziti_user_id", ArgumentValidator.assertValidSecret(zitiUserId));

        String zitiPassword = ncSecret
                .map(NetworkControllerSecret::getZitiPassword)
                .orElseThrow(() -> new IllegalStateException("Unable to get Ziti password for network controller " + networkController.getId()));
        extraVars.put("ziti_password", ArgumentValidator.assertValidSecret(zitiPassword));

        final var ncAccessKeySecret = getSecretManager().getUserAccessCredentials();
        String accessKeyId = ncAccessKeySecret
                .map(UserAccessSecret::getAccessKeyId)
                .orElseThrow(() -> new IllegalStateException("Unable to get user access key id"));
        extraVars.put("nc_user_access_key_id", ArgumentValidator.assertValidSecret(accessKeyId));

        String accessKeySecret = ncAccessKeySecret
                .map(UserAccessSecret::getAccessSecret)
                .orElseThrow(() -> new IllegalStateException("Unable to get user access key secret"));
        extraVars.put("nc_user_access_key_secret", ArgumentValidator.assertValidSecret(accessKeySecret));

        // True when the controller has no software deployment state; otherwise it follows that
        // state's configuration-port flag.
        extraVars.put("nc_router_link_listener",
                of(networkController)
                .flatMap(NetworkController::getSoftwareDeploymentState)
                .map(SoftwareDeploymentState::isSoftwareConfigurationPortEnabled)
                .orElse(true));

        // A missing alternate domain becomes an empty string, so the variable is always sent.
        extraVars.put("alternate_domain_name", Optional.ofNullable(networkController.getAlternateDomainName()).map(ArgumentValidator::assertValidDomainName).orElse(""));

        return extraVars;
    }

    private String createInventoryFile(NetworkController networkController, Host host) throws IOException {
        return createInventoryFile(List.of(InventoryPair.builder()
                .name("[network_controller]")
                .value(String.format("%s hostName=%s", ArgumentValidator.assertValidIP(host.getIpAddress()),
                        ArgumentValidator.assertValidName(networkController.getName()).replace(" ", "-")))
                .build()));
    }

    /**
     * Each step can yield empty: the host has no parameter name, the parameter store has no value,
     * or writing the file throws IOException. The exception is logged with the host id instead of
     * thrown, so the caller runs the playbook without a key file.
     */
    private Optional<String> createSshSecretFile(Host host) {
        return of(host)
                .map(Host::getSshPrivateKeyParameterName)
                .flatMap(parameterStoreTemplate::getRawParameter)
                .flatMap(secret -> {
                    try {
                        return of(createSSHPrivateKeyFile(secret));
                    } catch (IOException e) {
                        log.warn("Could not create SSH private key file for host {}", host.getId(), e);
                        return empty();
                    }
                });
    }

    /**
     * Deletion errors are logged rather than thrown because this runs in finally, where a thrown
     * exception would replace the playbook's own IllegalStateException; deleteIfExists also
     * accepts a file that is already gone.
     */
    private void cleanupSshSecretFile(Optional<String> secretFilePath) {
        secretFilePath.ifPresent(keyFile -> {
            try {
                Files.deleteIfExists(new File(keyFile).toPath());
            } catch (IOException e) {
                log.warn("Error while deleting private key file: {}", keyFile, e);
            }
        });
    }
}
