/*
 * Checks whether the current caller may perform a named action on one of six resource types in the
 * io.taltenor.network domain. At startup init resolves the domain and each resource type through
 * AuthEntityResolver and stores them together in one AuthSettings record. Each public validate
 * method passes three things to validatePermissions: a resource type name, an action name and the
 * matching resolved ResourceType from that record. validatePermissions asks the request's
 * AuthorizationContext and either returns or throws PermissionDeniedException. init must have run
 * before any validate call; until then authSettings is null and the record accessor throws
 * NullPointerException.
 */
package io.taltenor.sds.config;

import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.auth.domainv2.AuthEntityResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.common.util.rest.errors.PermissionDeniedException;

import jakarta.annotation.PostConstruct;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AuthUtilService {

    /**
     * These strings are the exact resource type and action names sent to the authorization check,
     * grouped under the resource type they belong to; renaming one changes which permission is
     * checked.
     */
    public static final String NETWORK_HOST_RESOURCE_TYPE = "network-host";
    public static final String CREATE_NETWORK_HOST_PING_ACTION = "create-network-host-ping";
    public static final String READ_NETWORK_HOST_ACTION = "read-network-host";
    public static final String DELETE_NETWORK_HOST_ACTION = "delete-network-host";

    public static final String NETWORK_BACKUP_RESOURCE_TYPE= "network-backup";
    public static final String CREATE_NETWORK_BACKUP_PRESIGN_ACTION = "create-network-backup-presign";
    public static final String READ_NETWORK_BACKUP_ACTION = "read-network-backup";

    public static final String DEPLOYMENT_CRONTAB_RESOURCE_TYPE= "deployment-crontab";
    public static final String CREATE_NETWORK_CRONTAB_ACTION = "create-network-crontab";
    public static final String DELETE_NETWORK_CRONTAB_ACTION = "delete-network-crontab";

    public static final String DEPLOYMENT_NETWORK_CONTROLLER_RESOURCE_TYPE= "deployment-network-controller";
    public static final String CREATE_NETWORK_CONTROLLER_UPGRADE_ACTION = "create-network-controller-upgrade";
    public static final String UPDATE_NETWORK_CONTROLLER_UPGRADE_ACTION= "update-network-controller-upgrade";
    public static final String CREATE_NETWORK_CONTROLLER_RESTART_ACTION = "create-network-controller-restart";
    public static final String UPDATE_NETWORK_CONTROLLER_RESTART_ACTION= "update-network-controller-restart";
    public static final String CREATE_NETWORK_CONTROLLER_MONITORING_ACTION = "create-network-controller-monitoring";
    public static final String UPDATE_NETWORK_CONTROLLER_MONITORING_ACTION= "update-network-controller-monitoring";
    public static final String CREATE_NETWORK_CONTROLLER_INSTALL_ACTION = "create-network-controller-install";
    public static final String UPDATE_NETWORK_CONTROLLER_INSTALL_ACTION= "update-network-controller-install";
    public static final String UPDATE_NETWORK_CONTROLLER_RESTORE_ACTION= "update-network-controller-restore";
    public static final String CREATE_NETWORK_CONTROLLER_MOVESTART_ACTION = "create-network-controller-movestart";
    public static final String CREATE_NETWORK_CONTROLLER_MOVEFINISH_ACTION= "create-network-controller-movefinish";
    public static final String CREATE_NETWORK_CONTROLLER_BACKUP_ACTION = "create-network-controller-backup";

    public static final String DEPLOYMENT_EDGE_ROUTER_RESOURCE_TYPE= "deployment-edge-router";
    public static final String CREATE_EDGE_ROUTER_RESTART_ACTION = "create-edge-router-restart";
    public static final String UPDATE_EDGE_ROUTER_RESTART_ACTION= "update-edge-router-restart";
    public static final String CREATE_EDGE_ROUTER_INSTALL_ACTION = "create-edge-router-install";
    public static final String UPDATE_EDGE_ROUTER_INSTALL_ACTION= "update-edge-router-install";
    public static final String CREATE_EDGE_ROUTER_UPGRADE_ACTION = "create-edge-router-upgrade";

    public static final String DEPLOYMENT_NETWORK_RESOURCE_TYPE= "deployment-network";
    public static final String CREATE_NETWORK_UPGRADE_START_ACTION = "create-network-upgrade-start";
    public static final String CREATE_NETWORK_UPGRADE_FINISH_ACTION = "create-network-upgrade-finish";


    /**
     * The same domain name is used twice: to look up the Domain in init and as the domain argument
     * of every isAuthorized call.
     */
    private static final String NETWORK_DOMAIN = "io.taltenor.network";

    private final AuthEntityResolver authEntityResolver;
    /**
     * Written once in init and then read by request threads without locking; volatile makes the
     * assigned record visible to them. The record is fully built before assignment, so a reader
     * sees either null or complete settings.
     */
    private volatile AuthSettings authSettings;

    public AuthUtilService( AuthEntityResolver authEntityResolver) {
        this.authEntityResolver = authEntityResolver;
    }

    /**
     * Each orElseThrow raises NoSuchElementException when the domain or any resource type is
     * missing, so bean creation fails and the service never runs with partial settings.
     */
    @PostConstruct
    public synchronized void init() {
        var networkDomain = authEntityResolver.getDomain(NETWORK_DOMAIN).orElseThrow();

        var networkHost = getResourceType(NETWORK_HOST_RESOURCE_TYPE, networkDomain);
        var networkBackUp = getResourceType(NETWORK_BACKUP_RESOURCE_TYPE, networkDomain);

        var crontabDeployment = getResourceType(DEPLOYMENT_CRONTAB_RESOURCE_TYPE, networkDomain);
        var networkControllerDeployment = getResourceType(DEPLOYMENT_NETWORK_CONTROLLER_RESOURCE_TYPE, networkDomain);
        var edgeRouterDeployment = getResourceType(DEPLOYMENT_EDGE_ROUTER_RESOURCE_TYPE, networkDomain);
        var networkDeployment = getResourceType(DEPLOYMENT_NETWORK_RESOURCE_TYPE, networkDomain);

        // All components after the first are ResourceType, so swapping two arguments still
        // compiles but makes checks use the wrong type. The order here must match the record:
        // network, networkBackUp, networkControllerDeployment, edgeRouterDeployment,
        // crontabDeployment, networkDeployment, networkHost.
        authSettings = new AuthSettings(networkDomain,
                networkBackUp,
                networkControllerDeployment,
                edgeRouterDeployment,
                crontabDeployment,
                networkDeployment,
                networkHost);
    }

    /**
     * Looks the name up by the domain's id rather than its name; an absent type ends in
     * NoSuchElementException, which propagates out of init.
     */
    private ResourceType getResourceType(String resourceTypeName, Domain networkDomain) {
        return authEntityResolver.getResourceType(resourceTypeName, networkDomain.getId()).orElseThrow();
    }

    /**
     * Each validate method returns normally when allowed and otherwise throws
     * PermissionDeniedException. The name constant and the record accessor must refer to the same
     * resource type; for example both are network-host here.
     */
    public void validateCreateNetworkHostPing() {
        validatePermissions(NETWORK_HOST_RESOURCE_TYPE, CREATE_NETWORK_HOST_PING_ACTION, authSettings.networkHost());
    }

    public void validateReadNetworkHost() {
        validatePermissions(NETWORK_HOST_RESOURCE_TYPE, READ_NETWORK_HOST_ACTION, authSettings.networkHost());
    }

    public void validateDeleteNetworkHost() {
        validatePermissions(NETWORK_HOST_RESOURCE_TYPE, DELETE_NETWORK_HOST_ACTION, authSettings.networkHost());
    }

    public void validateReadNetworkBackup() {
        validatePermissions(NETWORK_BACKUP_RESOURCE_TYPE, READ_NETWORK_BACKUP_ACTION, authSettings.networkBackUp());
    }

    public void validateCreateNetworkBackup() {
        validatePermissions(NETWORK_BACKUP_RESOURCE_TYPE, CREATE_NETWORK_BACKUP_PRESIGN_ACTION, authSettings.networkBackUp());
    }

    public void validateCreateCronDeployment() {
        validatePermissions(DEPLOYMENT_CRONTAB_RESOURCE_TYPE, CREATE_NETWORK_CRONTAB_ACTION, authSettings.crontabDeployment());
    }

    public void validateDeleteCronDeployment() {
        validatePermissions(DEPLOYMENT_CRONTAB_RESOURCE_TYPE, DELETE_NETWORK_CRONTAB_ACTION, authSettings.crontabDeployment());
    }

    public void validateCreateNetworkUpgradeStart() {
        validatePermissions(DEPLOYMENT_NETWORK_RESOURCE_TYPE, CREATE_NETWORK_UPGRADE_START_ACTION, authSettings.networkDeployment());
    }

    public void validateCreateNetworkUpgradeFinish() {
        validatePermissions(DEPLOYMENT_NETWORK_RESOURCE_TYPE, CREATE_NETWORK_UPGRADE_FINISH_ACTION, authSettings.networkDeployment());
    }

    public void validateCreateEdgeRouterInstall() {
        validatePermissions(DEPLOYMENT_EDGE_ROUTER_RESOURCE_TYPE, CREATE_EDGE_ROUTER_INSTALL_ACTION, authSettings.edgeRouterDeployment());
    }

    public void validateUpdateEdgeRouterInstall() {
        validatePermissions(DEPLOYMENT_EDGE_ROUTER_RESOURCE_TYPE, UPDATE_EDGE_ROUTER_INSTALL_ACTION, authSettings.edgeRouterDeployment());
    }

    public void validateCreateEdgeRouterRestart() {
        validatePermissions(DEPLOYMENT_EDGE_ROUTER_RESOURCE_TYPE, CREATE_EDGE_ROUTER_RESTART_ACTION, authSettings.edgeRouterDeployment());
    }

    public void validateUpdateEdgeRouterRestart() {
        validatePermissions(DEPLOYMENT_EDGE_ROUTER_RESOURCE_TYPE, UPDATE_EDGE_ROUTER_RESTART_ACTION, authSettings.edgeRouterDeployment());
    }

    public void validateCreateEdgeRouterUpgrade() {
        validatePermissions(DEPLOYMENT_EDGE_ROUTER_RESOURCE_TYPE, CREATE_EDGE_ROUTER_UPGRADE_ACTION, authSettings.edgeRouterDeployment());
    }

    public void validateCreateNetworkControllerInstall() {
        validatePermissions(DEPLOYMENT_NETWORK_CONTROLLER_RESOURCE_TYPE, CREATE_NETWORK_CONTROLLER_INSTALL_ACTION, authSettings.networkControllerDeployment());
    }

    public void validateUpdateNetworkControllerInstall() {
        validatePermissions(DEPLOYMENT_NETWORK_CONTROLLER_RESOURCE_TYPE, UPDATE_NETWORK_CONTROLLER_INSTALL_ACTION, authSettings.networkControllerDeployment());
    }

    public void validateCreateNetworkControllerMonitoring() {
        validatePermissions(DEPLOYMENT_NETWORK_CONTROLLER_RESOURCE_TYPE, CREATE_NETWORK_CONTROLLER_MONITORING_ACTION, authSettings.networkControllerDeployment());
    }

    public void validateUpdateNetworkControllerMonitoring() {
        validatePermissions(DEPLOYMENT_NETWORK_CONTROLLER_RESOURCE_TYPE, UPDATE_NETWORK_CONTROLLER_MONITORING_ACTION, authSettings.networkControllerDeployment());
    }

    public void validateCreateNetworkControllerRestart() {
        validatePermissions(DEPLOYMENT_NETWORK_CONTROLLER_RESOURCE_TYPE, CREATE_NETWORK_CONTROLLER_RESTART_ACTION, authSettings.networkControllerDeployment());
    }

    public void validateUpdateNetworkControllerRestart() {
        validatePermissions(DEPLOYMENT_NETWORK_CONTROLLER_RESOURCE_TYPE, UPDATE_NETWORK_CONTROLLER_RESTART_ACTION, authSettings.networkControllerDeployment());
    }

    public void validateCreateNetworkControllerUpgrade() {
        validatePermissions(DEPLOYMENT_NETWORK_CONTROLLER_RESOURCE_TYPE, CREATE_NETWORK_CONTROLLER_UPGRADE_ACTION, authSettings.networkControllerDeployment());
    }

    public void validateUpdateNetworkControllerUpgrade() {
        validatePermissions(DEPLOYMENT_NETWORK_CONTROLLER_RESOURCE_TYPE, UPDATE_NETWORK_CONTROLLER_UPGRADE_ACTION, authSettings.networkControllerDeployment());
    }

    public void validateCreateNetworkControllerMoveStart() {
        validatePermissions(DEPLOYMENT_NETWORK_CONTROLLER_RESOURCE_TYPE, CREATE_NETWORK_CONTROLLER_MOVESTART_ACTION, authSettings.networkControllerDeployment());
    }

    public void validateUpdateNetworkControllerMoveFinish() {
        validatePermissions(DEPLOYMENT_NETWORK_CONTROLLER_RESOURCE_TYPE, CREATE_NETWORK_CONTROLLER_MOVEFINISH_ACTION, authSettings.networkControllerDeployment());
    }

    public void validateUpdateNetworkControllerRestore() {
        validatePermissions(DEPLOYMENT_NETWORK_CONTROLLER_RESOURCE_TYPE, UPDATE_NETWORK_CONTROLLER_RESTORE_ACTION, authSettings.networkControllerDeployment());
    }

    public void validateCreateNetworkControllerBackUp() {
        validatePermissions(DEPLOYMENT_NETWORK_CONTROLLER_RESOURCE_TYPE, CREATE_NETWORK_CONTROLLER_BACKUP_ACTION, authSettings.networkControllerDeployment());
    }

    /**
     * Three cases end in the same PermissionDeniedException: no authorization context, an
     * exception from the check, or a negative answer. Callers cannot tell them apart.
     */
    private void validatePermissions(String resourceType, String action, ResourceType resolvedResourceType) {
        // A null context, meaning no authorization context is available, is denied immediately,
        // before the auth check is attempted.
        var context = Optional.ofNullable(AuthorizationContext.getContext())
                .orElseThrow(PermissionDeniedException::new);
        boolean authorized;
        try {
            // The path is built from the resolved type alone, with null as the second argument of
            // to, so the question concerns the resource type as a whole and not a single resource.
            authorized = context.isAuthorized(NETWORK_DOMAIN,
                    resourceType,
                    action,
                    ResourceIdPath.to(resolvedResourceType, null).build());
        } catch (Exception e) {
            log.debug("Exception while authorizing resource type {} and action {}", resourceType, action, e);
            throw new PermissionDeniedException();
        }
        if (!authorized) {
            // Denials are logged at trace level only, so they are silent under default log levels.
            log.trace("Not authorized to perform {} on resource type {}", action, resourceType);
            throw new PermissionDeniedException();
        }
    }

    /**
     * An immutable holder with one resolved ResourceType per resource type checked above, plus the
     * network Domain they were resolved in.
     */
    private record AuthSettings(Domain network, ResourceType networkBackUp, ResourceType networkControllerDeployment,
                                ResourceType edgeRouterDeployment, ResourceType crontabDeployment, ResourceType networkDeployment,
                                ResourceType networkHost) {
    }

}
