/*
 * Runs Ansible playbooks that install, configure and restart edge router software on the router's
 * host. Each public method builds a map of extra variables and writes a one-host inventory file
 * through createInventoryFileForInstall. It then derives a log file name from that inventory file
 * and calls runPlaybook from the base class. A non-zero return code makes it dump the play recap
 * to the log and throw IllegalStateException. Install merges the base class's common variables
 * with the router-specific ones from getExtraEdgeRouterVars, while restart sends only a fixed
 * release number and a tag.
 */
package io.taltenor.sds.ansible;

import io.taltenor.sds.service.SecretManager;
import io.taltenor.sds.service.core.domain.ApiVersion;
import io.taltenor.sds.service.core.domain.EdgeRouter;
import io.taltenor.sds.service.core.domain.Host;
import io.taltenor.sds.service.core.domain.Network;
import io.taltenor.sds.service.core.domain.NetworkController;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Slf4j
@Component
public class EdgeRouterAnsibleWrapper extends AbstractAnsibleWrapper {

    /**
     * Base of the core service URL; install appends /core/ and the network's API version to it.
     */
    private final String externalCoreServiceUrl;

    @Autowired
    public EdgeRouterAnsibleWrapper(Environment env, @Value("${io.taltenor.sds.internal.serviceUrl}") String internalSdsServiceUrl,
                                    @Value("${io.taltenor.sds.external.serviceUrl}") String externalSdsServiceUrl,
                                    @Value("${io.taltenor.core.external.serviceUrl}") String externalCoreServiceUrl,
                                    @Value("${ansible.timeoutDuration:PT30M}") Duration timeout,
                                    @Value("${ansible.verbosity:-v}") String ansibleVerbosity,
                                    SecretManager secretManager) {
        // The property defaults to PT30M, and the Optional fallback keeps 30 minutes if the
        // injected Duration is null; each playbook call still passes its own timeoutDuration.
        super(env, internalSdsServiceUrl, externalSdsServiceUrl, Optional.ofNullable(timeout).orElse(Duration.ofMinutes(30)), ansibleVerbosity, secretManager);
        this.externalCoreServiceUrl = externalCoreServiceUrl;
    }

    public void installAndConfigureZitiEdgeRouter(Network network, EdgeRouter edgeRouter, NetworkController networkController, String registrationKey,
                                                  Set<String> tags, Duration timeoutDuration) throws IOException {

        Assert.notNull(networkController, "Can not install ziti edge router. Network missing Network Controller.");
        // Both hosts are resolved before any variable or file is built, so a missing host fails
        // before anything is written to disk.
        Host edgeRouterHost = edgeRouter.getHost()
                .orElseThrow(() -> new IllegalStateException("No host in the response for the EdgeRouter"));
        Host networkControllerHost = networkController.getHost()
                .orElseThrow(() -> new IllegalStateException("No host in the response for the NetworkController"));


        Map<String, Object> extraVars = new HashMap<>();
        // Without a registration key neither jwt nor registration_key is sent; with one, the
        // router's JWT must pass assertValidJWT, and the validated value is the one stored.
        if (registrationKey != null) {
            extraVars.put("jwt", ArgumentValidator.assertValidJWT(edgeRouter.getJwt()));
            extraVars.put("registration_key", registrationKey);
        }
        // putAll replaces existing keys, so a router-specific value overwrites any same-named
        // common variable, and public_cert, put last, overwrites both.
        extraVars.putAll(getCommonVars(network, networkController, networkControllerHost, edgeRouterHost));
        extraVars.putAll(getExtraEdgeRouterVars(edgeRouter, edgeRouterHost));
        // True only when the network enables public certificates and this router has a WSS
        // listener; a null network setting counts as false.
        extraVars.put("public_cert", Boolean.TRUE == network.getPublicCertEnabled() && edgeRouter.isWssListener());

        // For example, service URL X and API version V give X/core/V, sent as both the callback
        // URL and the DNS validation URL.
        String fullCoreUrl = externalCoreServiceUrl + "/core/" + ApiVersion.getApiVersion(network);
        extraVars.put("minion_callback_url", fullCoreUrl);
        extraVars.put("dns_validation_url", fullCoreUrl);

        String invFileName = createInventoryFileForInstall(edgeRouter, edgeRouterHost);
        log.debug("Installing Ziti on network: {}, edgeRouterIp: {} from inventory file at: {}",
                network.getName(), edgeRouterHost.getIpAddress(),
                invFileName);
        String logFileName = nextLogFileName(invFileName);
        int rc = runPlaybook("ziti_edge_router.yml", timeoutDuration, edgeRouterHost.getUsername(), invFileName, logFileName, extraVars, tags);
        if (rc != 0) {
            dumpAnsiblePlayRecapToLog(logFileName, invFileName);
            throw new IllegalStateException("Error while installing Edge Router software on network, ansible rc=" + rc);
        }
    }

    public void restartEdgeRouterProcess(Network network, EdgeRouter edgeRouter, Host host, Duration timeoutDuration) throws IOException {

        // Restart sends only product_major_release 7 and the single tag ER, with no common
        // variables or secrets.
        final var extraVars = Map.<String, Object>of("product_major_release", "7");
        var invFileName = createInventoryFileForInstall(edgeRouter, host);
        log.debug("Restarting process for edge router {} of network {} from inventory file at: {}", edgeRouter.getId(), network.getId(),
                invFileName);
        String logFileName = nextLogFileName(invFileName);
        int rc = runPlaybook("ziti_restart_process.yml", timeoutDuration, host.getUsername(), invFileName, logFileName, extraVars, Set.of("ER"));
        if (rc != 0) {
            dumpAnsiblePlayRecapToLog(logFileName, invFileName);
            throw new IllegalStateException("error while restarting process on network, ansible rc=" + rc);
        }

    }

    /**
     * Every IP and domain value stored is the one returned by ArgumentValidator. edge_router_dns
     * is left out when the router has no domain name, a null enabled flag becomes true, and a
     * missing alternate domain becomes an empty string, so that key is always sent.
     */
    private Map<String, Object> getExtraEdgeRouterVars(EdgeRouter edgeRouter, Host host) {
        final var extraVars = new HashMap<String,Object>();
        if(edgeRouter.getDomainName()!=null){
            extraVars.put("edge_router_dns", ArgumentValidator.assertValidDomainName(edgeRouter.getDomainName()));
        }
        extraVars.put("edge_router_id", edgeRouter.getId().toString());
        extraVars.put("edge_router_ip", ArgumentValidator.assertValidIP(host.getIpAddress()));
        extraVars.put("link_listener", edgeRouter.isLinkListener());
        extraVars.put("wss_listener",edgeRouter.isWssListener());
        extraVars.put("edge_router_enabled", Optional.ofNullable(edgeRouter.getEnabled()).orElse(true));
        extraVars.put("alternate_domain_name", Optional.ofNullable(edgeRouter.getAlternateDomainName()).map(ArgumentValidator::assertValidDomainName).orElse(""));

        return extraVars;
    }

    private String createInventoryFileForInstall(EdgeRouter edgeRouter, Host host) throws IOException {
        return createInventoryFile(List.of(InventoryPair.builder()
                .name("[edge_router]")
                .value(String.format("%s hostName=%s", ArgumentValidator.assertValidIP(host.getIpAddress()),
                        ArgumentValidator.assertValidName(edgeRouter.getName()).replace(" ", "-")))
                .build()));
    }
}
