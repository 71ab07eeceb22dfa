/*
 * Handles host operations for the v3 API. Here the request already carries the network and network
 * controller, so listing, removal, ping and status send Salt commands through the controller's
 * host without a core lookup. Ping and status start Salt jobs and poll them through
 * JobPollingService with the configured retry count and delay. Pillar data is still built through
 * v3 core lookups, trying an edge router before a network controller. DNS record creation picks
 * its lookup by the node type in the request.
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
import io.taltenor.sds.salt.domain.runner.HostStatusSaltRunner;
import io.taltenor.sds.service.core.CoreInformationService;
import io.taltenor.sds.service.core.domain.ApiVersion;
import io.taltenor.sds.service.core.domain.EdgeRouter;
import io.taltenor.sds.service.core.domain.Host;
import io.taltenor.sds.service.core.domain.Network;
import io.taltenor.sds.service.core.domain.NetworkController;
import io.taltenor.sds.service.dns.BrowzerDomainNameService;
import io.taltenor.sds.service.dns.TalteNorDomainNameService;

import jakarta.validation.Valid;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class HostServiceV3 {
    private static final String NO_NETWORK = "No such network %s";

    private final CoreInformationService coreInformationService;
    private final SaltService saltService;
    private final JobPollingService jobPollingService;
    private final TalteNorDomainNameService talteNorDomainNameService;
    private final BrowzerDomainNameService browzerDomainNameService;
    private final int maxRetries;
    private final Duration delay;

    @Autowired
    public HostServiceV3(CoreInformationService coreInformationService, SaltService saltService, JobPollingService jobPollingService,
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
    public HostList listHosts(HostController.ListHostRequest list) {
        // The controller in the request must carry a host; without one, IllegalStateException is
        // thrown before Salt is called.
        Host host = list.networkController().getHost().orElseThrow(() -> new IllegalStateException("No host on the Network Controller in the request"));
        return saltService.listMinions(list.network(), host)
                .map(HostMapper.INSTANCE::toHostList)
                .orElseThrow(() -> new IllegalStateException("Unable to list hosts"));
    }

    public Optional<Boolean> deleteHost(HostController.HostRequest hostRequest) {
        Host host = hostRequest.networkController().getHost().orElseThrow(() -> new IllegalStateException("No host on the Network Controller in the request"));
        // Same outcome as in v2: true or false depending on whether the job has an id, and empty
        // only when Salt returns no job.
        return saltService.removeMinions(hostRequest.network(), host, hostRequest.hostId().toLowerCase())
                .flatMap(saltJob -> Optional.of(saltJob.getJobId() != null));
    }

    public Optional<HostPingResult> ping(HostController.HostsRequest hostsRequest) {
        final Host networkControllerHost = hostsRequest.networkController().getHost().orElseThrow(() -> new IllegalStateException("No host on the Network Controller in the request"));
        // Salt receives the ids exactly as they appear in the request; the lowercased copy below
        // is used only for logging and as the expected hosts when polling.
        final SaltJob job = saltService.executeFunction(hostsRequest.network(), networkControllerHost, hostsRequest.hostIds(), new PingSaltFunction())
                .orElseThrow(() -> new IllegalArgumentException("No matching hosts"));

        Set<String> hostIds = Optional.ofNullable(hostsRequest.hostIds())
                .map(ids -> ids.stream().map(String::toLowerCase).collect(Collectors.toSet()))
                .orElse(Set.of());
        log.debug("Pinging hosts: {}", String.join(", ", hostIds));
        // Like the v2 supplier, each call queries the job again and maps only successful results.
        Supplier<Optional<HostPingResult>> resultSupplier = () -> {
            final Optional<PingSaltFunction.PingResult> jobResult = saltService.getJobResult(hostsRequest.network(), networkControllerHost, job.getJobId(), new PingSaltFunction.PingResultTransformer())
                    .map(pingResult -> {
                        log.debug("Got response from {} minions out of {}", pingResult.getMinions().size(), hostIds.size());
                        return pingResult;
                    });
            log.debug("Got ping result: {}", jobResult.orElse(null));
            return jobResult
                    .filter(SaltResult::isSuccess)
                    .map(PingResultMapper.INSTANCE::toHostPingResult);
        };
        // This is the request's own set, not a copy, so the timeout path compares the reported
        // host names against the ids as the request spelled them. Example: with {a, b} requested
        // and only a answering, b is appended as unreachable.
        Set<String> allHostIds = hostsRequest.hostIds();
        try {
            return jobPollingService.await(hostsRequest.network(), networkControllerHost, job.getJobId(), hostIds, maxRetries, delay, resultSupplier);
        } catch (JobResultNotReadyException e) {
            log.debug("Salt ping failed to respond with all hosts in time, returning the hosts that did respond", e);
            return resultSupplier.get()
                    .flatMap(hostPingResult -> {
                        hostPingResult.getHosts().forEach(hostPing -> allHostIds.remove(hostPing.getHost()));
                        allHostIds.forEach(hostId -> hostPingResult.getHosts().add(new HostPingResult.HostPing(hostId, false)));
                        return Optional.of(hostPingResult);
                    });
        }
    }

    /**
     * Runs the host status runner with an empty target set, then waits for the network
     * controller's host id as the only expected host. Unlike ping, the transformed result is
     * returned without a success filter, and there is no timeout fallback.
     */
    public Optional<HostStatusResult> status(@Valid HostController.HostStatusRequest hostStatusRequest) {
        final NetworkController networkController = hostStatusRequest.networkController();
        final Host networkControllerHost = networkController.getHost().orElseThrow(() -> new IllegalStateException("No host on the Network Controller in the request"));
        final SaltJob job = saltService.executeRunner(hostStatusRequest.network(), networkControllerHost, Set.of(), new HostStatusSaltRunner())
                .orElseThrow(() -> new IllegalArgumentException("No matching hosts"));
        return jobPollingService.await(hostStatusRequest.network(), networkControllerHost, job.getJobId(), Set.of(hostStatusRequest.networkController().getHostId().toString()), maxRetries, delay,
                () -> {
                    final Optional<HostStatusResult> jobResult = saltService.getJobResult(hostStatusRequest.network(), networkControllerHost, job.getJobId(), new HostStatusSaltRunner.StatusResultTransformer())
                            .map(statusResult -> {
                                log.debug("Got response from the master {}", statusResult);
                                return statusResult;
                            });
                    log.debug("Got status result: {}", jobResult.orElse(null));
                    return jobResult;
                });
    }

    /**
     * Same resolution order and exceptions as in v2, but against the v3 core API.
     */
    public MinionPillarData getPillarData(UUID networkId, UUID hostId) {
        final Network network = coreInformationService.getNetwork(ApiVersion.v3, networkId)
                .orElseThrow(() -> new IllegalArgumentException(String.format(NO_NETWORK, networkId)));

        Optional<EdgeRouterMinionPillarData> erPillarData = coreInformationService.getEdgeRouterByHostId(ApiVersion.v3, hostId, true)
                .map(edgeRouter -> {
                    Host host = edgeRouter.getHost()
                            .orElseThrow(() -> new IllegalStateException(String.format("Unable to find host for hostId %s", hostId)));

                    return new EdgeRouterMinionPillarData(network, edgeRouter, host);
                });
        if (erPillarData.isPresent()) return erPillarData.get();

        return coreInformationService.getNetworkControllerByHostId(ApiVersion.v3, hostId).map(networkController -> {
            Host host = coreInformationService.getHost(ApiVersion.v3, networkController.getHostId())
                    .orElseThrow(() -> new IllegalStateException(String.format("Unable to find host for hostId %s", hostId)));

            return new NetworkControllerMinionPillarData(network, networkController, host);
        }).orElseThrow(() -> new IllegalArgumentException("No ER or NC found for hostId " + hostId));
    }

    /**
     * The node type is matched after lowercasing, so "ER" selects the edge router lookup. A valid
     * type whose lookup finds nothing yields an empty Optional, and any other type throws
     * IllegalArgumentException.
     */
    public Optional<String> createDnsRecordForHost(String hostId, HostController.CreateDnsRecord create) {
        final Function<UUID, String> taltenorDomainUpdate = (resourceId) -> {
            return talteNorDomainNameService.upsertRecord(resourceId, create.value());
        };

        // Stays null unless a record was upserted, which gives the empty return below.
        String result = null;
        // A malformed id throws IllegalArgumentException before the node type is checked.
        final UUID parsedHostId = UUID.fromString(hostId);
        switch (create.nodeType().toLowerCase()) {
            case "er" -> {
                final Optional<EdgeRouter> edgeRouter = coreInformationService.getEdgeRouterByHostId(ApiVersion.v3, parsedHostId, false);
                result = edgeRouter.isPresent() ? taltenorDomainUpdate.apply(edgeRouter.get().getId()) : null;
            }
            case "nc" -> {
                final Optional<NetworkController> networkController = coreInformationService.getNetworkControllerByHostId(ApiVersion.v3, parsedHostId);
                result = networkController.isPresent() ? taltenorDomainUpdate.apply(networkController.get().getId()) : null;
            }
            default ->
                throw new IllegalArgumentException(String.format("Host ID %s does not exist as an EdgeRouter or as a NetworkController", hostId));
        } ;

        return Optional.ofNullable(result);
    }
}
