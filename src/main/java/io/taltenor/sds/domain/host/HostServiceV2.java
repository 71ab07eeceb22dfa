/*
 * Handles host operations for the v2 API. Each call first resolves the network by id through the
 * core information service, then sends Salt commands through that network's controller host. Ping
 * starts an asynchronous Salt job and then polls for its result with a configured retry count and
 * delay. If polling runs out, ping reports every requested host that did not answer as
 * unreachable. Pillar-data and DNS lookups try the host id as an edge router first and then as a
 * network controller.
 */
package io.taltenor.sds.domain.host;

import io.taltenor.sds.controller.HostController;
import io.taltenor.sds.deployments.JobPollingService;
import io.taltenor.sds.salt.SaltService;
import io.taltenor.sds.salt.domain.HostMapper;
import io.taltenor.sds.salt.domain.SaltJob;
import io.taltenor.sds.salt.domain.SaltResult;
import io.taltenor.sds.salt.domain.exception.JobResultNotReadyException;
import io.taltenor.sds.salt.domain.function.PingSaltFunction;
import io.taltenor.sds.service.core.CoreInformationService;
import io.taltenor.sds.service.core.domain.ApiVersion;
import io.taltenor.sds.service.core.domain.EdgeRouter;
import io.taltenor.sds.service.core.domain.Host;
import io.taltenor.sds.service.core.domain.Network;
import io.taltenor.sds.service.core.domain.NetworkController;
import io.taltenor.sds.service.dns.BrowzerDomainNameService;
import io.taltenor.sds.service.dns.TalteNorDomainNameService;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class HostServiceV2 {

    /**
     * Template filled with the network id whenever the network lookup comes back empty; it feeds
     * an IllegalArgumentException thrown before any Salt call.
     */
    private static final String NO_NETWORK = "No such network %s";

    private final CoreInformationService coreInformationService;
    private final SaltService saltService;
    private final JobPollingService jobPollingService;
    private final TalteNorDomainNameService talteNorDomainNameService;
    private final BrowzerDomainNameService browzerDomainNameService;
    /**
     * Taken from configuration, with defaults of 10 retries and three seconds between polls;
     * together they bound how long ping waits before taking the timeout path.
     */
    private final int maxRetries;
    private final Duration delay;

    @Autowired
    public HostServiceV2(CoreInformationService coreInformationService, SaltService saltService, JobPollingService jobPollingService,
            TalteNorDomainNameService talteNorDomainNameService, BrowzerDomainNameService browzerDomainNameService,
            @Value("${salt.polling.minion-ping.max-retries:10}") int maxRetries,
            @Value("${salt.polling.minion-ping.polling-delay:PT3s}") Duration delay) {
        this.coreInformationService = coreInformationService;
        this.saltService = saltService;
        this.jobPollingService = jobPollingService;
        this.talteNorDomainNameService = talteNorDomainNameService;
        this.browzerDomainNameService = browzerDomainNameService;
        this.maxRetries = maxRetries;
        this.delay = delay;
    }

    public HostList listHosts(UUID networkId) {
        Network network = coreInformationService.getNetwork(ApiVersion.v2, networkId).orElseThrow(() -> new IllegalArgumentException(String.format(NO_NETWORK, networkId)));
        Host networkControllerHost = coreInformationService.getNetworkControllerHost(network);

        // An empty result from listMinions becomes an IllegalStateException, so callers always get
        // a HostList or an exception.
        return saltService.listMinions(network, networkControllerHost)
                .map(HostMapper.INSTANCE::toHostList)
                .orElseThrow(() -> new IllegalStateException("Unable to list hosts"));
    }

    /**
     * Returns true when Salt returned a job with an id and false when the job has no id. The
     * result is empty only when removeMinions itself returns nothing, because the flatMap wraps a
     * non-null boolean. The host id is lowercased before removal.
     */
    public Optional<Boolean> deleteHost(HostController.HostRequest hostRequest) {
        Network network = coreInformationService.getNetwork(ApiVersion.v2, hostRequest.networkId()).orElseThrow(() -> new IllegalArgumentException(String.format(NO_NETWORK, hostRequest.networkId())));
        Host networkControllerHost = coreInformationService.getNetworkControllerHost(network);

        return saltService.removeMinions(network, networkControllerHost, hostRequest.hostId().toLowerCase())
                .flatMap(saltJob -> Optional.of(saltJob.getJobId() != null));
    }

    public Optional<HostPingResult> ping(HostController.HostsRequest hostsRequest) {
        final Network network = coreInformationService.getNetwork(ApiVersion.v2, hostsRequest.networkId())
                .orElseThrow(() -> new IllegalArgumentException(String.format(NO_NETWORK, hostsRequest.networkId())));

        // A null id set becomes empty. Ids that differ only in case collapse into one; for
        // example, "Host-A" and "host-a" both become "host-a".
        final Set<String> hostIds = Optional.ofNullable(hostsRequest.hostIds())
                .map(ids -> ids.stream().map(String::toLowerCase).collect(Collectors.toSet()))
                .orElse(Set.of());
        log.debug("Pinging hosts: {}", String.join(", ", hostIds));

        final Host networkControllerHost = coreInformationService.getNetworkControllerHost(network);
        // No job means no matching hosts, which raises IllegalArgumentException. The job id is
        // then shared by the polling call and the timeout fallback.
        final SaltJob job = saltService.executeFunction(network, networkControllerHost, hostIds, new PingSaltFunction())
                .orElseThrow(() -> new IllegalArgumentException("No matching hosts"));
        log.debug("Pinging hosts: {}", String.join(", ", hostIds));
        // Each call to the supplier fetches the job result again. Results that are missing or not
        // successful yield an empty Optional; only successful ones are mapped to a HostPingResult.
        Supplier<Optional<HostPingResult>> resultSupplier = () -> {
            final Optional<PingSaltFunction.PingResult> jobResult = saltService.getJobResult(network, networkControllerHost, job.getJobId(), new PingSaltFunction.PingResultTransformer())
                    .map(pingResult -> {
                        log.debug("Got response from {} minions out of {}", pingResult.getMinions().size(), hostIds.size());
                        return pingResult;
                    });
            log.debug("Got ping result: {}", jobResult.orElse(null));
            return jobResult
                    .filter(SaltResult::isSuccess)
                    .map(PingResultMapper.INSTANCE::toHostPingResult);
        };
        // A copy of the lowercased ids, so the hosts that answered, reported in lower case, are
        // removed from it on the timeout path.
        Set<String> allHostIds = new HashSet<>(hostIds);
        try {
            // The lowercased ids are passed as the expected hosts, along with the configured retry
            // limit and delay; JobResultNotReadyException sends control to the fallback below.
            return jobPollingService.await(network, networkControllerHost, job.getJobId(), hostIds, maxRetries, delay, resultSupplier);
        } catch (JobResultNotReadyException e) {
            log.debug("Salt ping failed to respond with all hosts in time, returning the hosts that did respond", e);
            // One last fetch after the timeout. If it is still empty, the method returns empty;
            // otherwise the result is completed with the hosts that did not answer.
            return resultSupplier.get()
                    .flatMap(hostPingResult -> {
                        // Example: with {a, b, c} requested and pings from a and c, allHostIds
                        // ends as {b}, and HostPing(b, false) is appended. This needs the list
                        // from getHosts to be mutable.
                        hostPingResult.getHosts().forEach(hostPing -> allHostIds.remove(hostPing.getHost()));
                        allHostIds.forEach(hostId -> hostPingResult.getHosts().add(new HostPingResult.HostPing(hostId, false)));
                        return Optional.of(hostPingResult);
                    });
        }
    }

    /**
     * A host id that resolves to an edge router wins. If that edge router has no host, an
     * IllegalStateException is thrown instead of falling back to the network controller. A network
     * controller's host is fetched separately through its host id. If neither is found, an
     * IllegalArgumentException is thrown.
     */
    public MinionPillarData getPillarData(UUID networkId, UUID hostId) {
        final Network network = coreInformationService.getNetwork(ApiVersion.v2, networkId)
                .orElseThrow(() -> new IllegalArgumentException(String.format(NO_NETWORK, networkId)));

        Optional<EdgeRouterMinionPillarData> erPillarData = coreInformationService.getEdgeRouterByHostId(ApiVersion.v2, hostId, true)
                .map(edgeRouter -> {
                    Host host = edgeRouter.getHost()
                            .orElseThrow(() -> new IllegalStateException(String.format("Unable to find host for hostId %s", hostId)));

                    // Uses the three-argument constructor, so edgeRouterServices is empty here.
                    return new EdgeRouterMinionPillarData(network, edgeRouter, host);
                });
        if (erPillarData.isPresent()) return erPillarData.get();

        return coreInformationService.getNetworkControllerByHostId(ApiVersion.v2, hostId)
                .map(networkController -> {
                    Host host = coreInformationService.getHost(ApiVersion.v2, networkController.getHostId())
                            .orElseThrow(() -> new IllegalStateException(String.format("Unable to find host for hostId %s", hostId)));

                    return new NetworkControllerMinionPillarData(network, networkController, host);
                }).orElseThrow(() -> new IllegalArgumentException("No ER or NC found for hostId " + hostId));
    }

    /**
     * The DNS record is keyed by the edge router's or network controller's own id, not by the host
     * id. Success returns 201 with a body of {"record": <value from upsertRecord>}.
     */
    public ResponseEntity<Map<String, String>> createDnsRecordForHost(String hostId, HostController.CreateDnsRecord create) {
        final Function<UUID, ResponseEntity<Map<String, String>>> taltenorDomainUpdate = (resourceId) -> {
            final String record = talteNorDomainNameService.upsertRecord(resourceId, create.value());
            return ResponseEntity.status(HttpStatus.CREATED).body(Map.of("record", record));
        };

        // A malformed id string makes UUID.fromString throw IllegalArgumentException before any
        // lookup.
        final UUID parsedHostId = UUID.fromString(hostId);
        final Optional<EdgeRouter> edgeRouter = coreInformationService.getEdgeRouterByHostId(ApiVersion.v2, parsedHostId, false);
        if (edgeRouter.isPresent()) return taltenorDomainUpdate.apply(edgeRouter.get().getId());

        final Optional<NetworkController> networkController = coreInformationService.getNetworkControllerByHostId(ApiVersion.v2, parsedHostId);
        if (networkController.isPresent()) return taltenorDomainUpdate.apply(networkController.get().getId());

        throw new IllegalArgumentException(String.format("Host ID %s does not exist as an EdgeRouter or as a NetworkController", hostId));
    }

    /**
     * Uses the same lookup order as creation and returns after the first match, so each call
     * deletes at most one record; an unknown id throws IllegalArgumentException.
     */
    public void deleteDnsRecordForHost(UUID hostId) {
        final Optional<EdgeRouter> edgeRouter = coreInformationService.getEdgeRouterByHostId(ApiVersion.v2, hostId, false);
        if (edgeRouter.isPresent()) {
            talteNorDomainNameService.deleteRecord(edgeRouter.get().getId());
            return;
        }

        Optional<NetworkController> networkController = coreInformationService.getNetworkControllerByHostId(ApiVersion.v2, hostId);
        if (networkController.isPresent()) {
            talteNorDomainNameService.deleteRecord(networkController.get().getId());
            return;
        }

        throw new IllegalArgumentException(String.format("Host ID %s does not exist as an EdgeRouter or as a NetworkController", hostId));
    }
}
