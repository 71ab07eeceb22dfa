/*
 * Exposes REST endpoints under /hosts that list, delete, ping and report the status of hosts, and
 * create or delete a host's DNS validation record. Most handlers first call an AuthUtilService
 * permission check, then pass the request to HostServiceV2 or HostServiceV3. The service is chosen
 * from the request itself: a deprecated networkId selects V2 and its absence selects V3, while DNS
 * record creation chooses by nodeType. The Optional results become HTTP responses, with an empty
 * result mapped to 500 or, for delete, 404. The three service fields are final and set once by the
 * constructor, so the handlers share no mutable state.
 */
package io.taltenor.sds.controller;

import io.taltenor.sds.config.AuthUtilService;
import io.taltenor.sds.domain.host.HostList;
import io.taltenor.sds.domain.host.HostPingResult;
import io.taltenor.sds.domain.host.HostServiceV2;
import io.taltenor.sds.domain.host.HostServiceV3;
import io.taltenor.sds.domain.host.HostStatusResult;
import io.taltenor.sds.service.core.domain.Network;
import io.taltenor.sds.service.core.domain.NetworkController;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping(path = "/hosts")
public class HostController {

    private final HostServiceV2 hostServiceV2;
    private final HostServiceV3 hostServiceV3;
    private final AuthUtilService authUtilService;

    @Autowired
    public HostController(HostServiceV2 hostServiceV2, HostServiceV3 hostServiceV3, AuthUtilService authUtilService) {
        this.hostServiceV2 = hostServiceV2;
        this.hostServiceV3 = hostServiceV3;
        this.authUtilService = authUtilService;
    }

    /**
     * GET /hosts?networkId=... always goes to the V2 service, since the query parameter carries
     * only the network id.
     */
    @GetMapping
    public HostList getList(@RequestParam UUID networkId) {
        log.debug("Validate network read host");
        authUtilService.validateReadNetworkHost();
        log.debug("List hosts of Network {}", networkId);
        return hostServiceV2.listHosts(networkId);
    }

    @PostMapping
    public HostList list(@Valid @RequestBody ListHostRequest list) {
        log.debug("Validate network read host");
        authUtilService.validateReadNetworkHost();
        log.debug("List hosts of Network {}", list.network().getId());
        return hostServiceV3.listHosts(list);
    }

    @PostMapping("/{hostId}/dns-validation-record")
    public ResponseEntity<Map<String, String>> createDnsRecord(@PathVariable String hostId,
                                                               @RequestBody CreateDnsRecord create) {
        log.debug("Create DNS record for host {}", hostId);
        // isBlank is true for null, empty or whitespace-only text, so a body without nodeType goes
        // to V2. V2's ResponseEntity is returned unchanged.
        if (StringUtils.isBlank(create.nodeType())) {
            return hostServiceV2.createDnsRecordForHost(hostId, create);
        }
        // A present record string becomes 201 with a body like {"record": r}. An empty Optional
        // becomes 500 with an empty map.
        return hostServiceV3.createDnsRecordForHost(hostId, create)
                .map(r -> ResponseEntity.status(HttpStatus.CREATED).body(Map.of("record", r)))
                .orElseGet(() -> ResponseEntity.internalServerError().body(Map.of()));
    }

    @DeleteMapping("/{hostId}/dns-validation-record")
    public void deleteDnsRecord(@PathVariable String hostId) {
        log.debug("Delete DNS record for host {}", hostId);
        // A hostId that is not a valid UUID makes UUID.fromString throw IllegalArgumentException,
        // so the service is never called for it.
        hostServiceV2.deleteDnsRecordForHost(UUID.fromString(hostId));
    }

    @DeleteMapping
    public ResponseEntity<Map<String, String>> delete(@Valid @RequestBody HostRequest hostRequest) {
        authUtilService.validateDeleteNetworkHost();
        // A non-null networkId sends the delete to V2, and a null one sends it to V3. Both
        // branches yield an Optional<Boolean>.
        Optional<Boolean> result = Optional.ofNullable(hostRequest.networkId())
                .map(uuid -> {
                    log.debug("Delete host {}", hostRequest.hostId());
                    return hostServiceV2.deleteHost(hostRequest);
                })
                .orElseGet(() -> {
                    log.debug("Delete host {}", hostRequest.hostId());
                    return hostServiceV3.deleteHost(hostRequest);
                });
        // A present result gives 200 even when it is false, for example {"success": "false"}. Only
        // an empty Optional gives 404.
        return result.map(s -> Map.of("success", String.valueOf(s)))
                .map(ResponseEntity::ok).orElseGet(() -> ResponseEntity.notFound().build());
    }

    @PostMapping("/ping")
    public ResponseEntity<HostPingResult> ping(@Valid @RequestBody HostsRequest hostRequest) {
        // @Valid has already rejected a null or empty hostIds set, so the join always has at least
        // one id to print.
        log.debug("Ping host(s) [{}]", String.join(",", hostRequest.hostIds()));
        authUtilService.validateCreateNetworkHostPing();
        // Uses the same dispatch as delete: a deprecated networkId picks V2, otherwise V3.
        Optional<HostPingResult> result = Optional.ofNullable(hostRequest.networkId())
                .map(uuid -> hostServiceV2.ping(hostRequest))
                .orElseGet(() -> hostServiceV3.ping(hostRequest));
        return result.map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.internalServerError().build());
    }

    /**
     * Always handled by V3. It uses the same permission check as ping.
     */
    @PostMapping("/status")
    public ResponseEntity<HostStatusResult> status(@Valid @RequestBody HostStatusRequest request) {
        log.debug("Status of hosts in network {}", request.network().getId());
        authUtilService.validateCreateNetworkHostPing();
        Optional<HostStatusResult> result = hostServiceV3.status(request);
        return result.map(ResponseEntity::ok)
                .orElseGet(() -> ResponseEntity.internalServerError().build());
    }

    /**
     * The presence of networkId, not network, decides which service version delete uses.
     */
    public record HostRequest(@Deprecated UUID networkId, Network network, NetworkController networkController,
                              @NotNull String hostId) {
    }

    public record HostsRequest(@Deprecated UUID networkId, Network network, NetworkController networkController,
                               @NotNull @NotEmpty Set<String> hostIds) {
    }

    public record ListHostRequest(@NotNull Network network, @NotNull NetworkController networkController) {
    }

    /**
     * nodeType selects the service in createDnsRecord: blank means V2, otherwise V3.
     */
    public record CreateDnsRecord(String value, String nodeType) {
    }

    public record HostStatusRequest(Network network, NetworkController networkController) {
    }
}
