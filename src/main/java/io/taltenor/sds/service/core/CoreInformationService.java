/*
 * Reads network, network controller, edge router, host and network-version records from a core
 * REST service, building each URI from a template, the configured base URL, an API version segment
 * and an id or version. Each public lookup creates its own Capture, wraps the call in a Supplier
 * through get, which adds an inter-service token for a fixed audience, and passes it to retry,
 * which runs it at most twice and turns null into an empty Optional. Several lookups try API v2
 * first and query v3 only when v2 yields nothing. Set-returning lookups either take the first
 * element or throw with the captured status code.
 */
package io.taltenor.sds.service.core;

import com.vdurmont.semver4j.Semver;

import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.RestServiceClient.Capture;
import io.taltenor.common.util.RestServiceClient.Command;
import io.taltenor.sds.service.core.domain.ApiVersion;
import io.taltenor.sds.service.core.domain.EdgeRouter;
import io.taltenor.sds.service.core.domain.Host;
import io.taltenor.sds.service.core.domain.Network;
import io.taltenor.sds.service.core.domain.NetworkController;
import io.taltenor.sds.service.version.domain.NetworkVersion;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriTemplate;

@Slf4j
@Service
public class CoreInformationService {

	/**
	 * Audience handed to the token provider whenever get or post builds a request, so every call
	 * made here carries a token for this one audience.
	 */
	private static final String AUDIENCE = "io.taltenor.network";
	/**
	 * Every template starts with this prefix, so every expand map must supply host and apiVersion
	 * as well as the template's own variable, e.g. v2 and an id give {host}/core/v2/networks/{id}.
	 */
	private static final String CORE_PREFIX = "{host}/core/{apiVersion}";

	private static final UriTemplate NETWORK_BY_ID_URI = new UriTemplate(CORE_PREFIX + "/networks/{id}");
	private static final UriTemplate NETWORK_CONTROLLER_BY_NETWORK_ID_URI = new UriTemplate(CORE_PREFIX + "/network-controllers?networkId={id}");
	/**
	 * The embed variants ask the core service to include host and software deployment state in the
	 * response; getNetworkControllerHost relies on this one to find a host.
	 */
	private static final UriTemplate NETWORK_CONTROLLER_BY_NETWORK_ID_WITH_EMBED_URI = new UriTemplate(CORE_PREFIX + "/network-controllers?networkId={id}&embed=host,softwareDeploymentState");
	private static final UriTemplate NETWORK_CONTROLLER_BY_ID_URI = new UriTemplate(CORE_PREFIX + "/network-controllers/{id}");
	private static final UriTemplate NETWORK_CONTROLLER_BY_ID_WITH_EMBED_URI = new UriTemplate(CORE_PREFIX + "/network-controllers/{id}?embed=host,softwareDeploymentState");
	private static final UriTemplate NETWORK_CONTROLLER_BY_HOST_ID_URI = new UriTemplate(CORE_PREFIX + "/network-controllers?hostId={id}");
	private static final UriTemplate EDGE_ROUTER_BY_ID_URI = new UriTemplate(CORE_PREFIX + "/edge-routers/{id}");
	private static final UriTemplate EDGE_ROUTER_BY_ID_WITH_EMBEDDED_HOST_URI = new UriTemplate(CORE_PREFIX + "/edge-routers/{id}?embed=host");
	private static final UriTemplate EDGE_ROUTERS_BY_HOST_ID_URI = new UriTemplate(CORE_PREFIX + "/edge-routers?hostId={id}");
	private static final UriTemplate EDGE_ROUTERS_BY_HOST_ID_WITH_EMBEDDED_HOST_URI = new UriTemplate(CORE_PREFIX + "/edge-routers?hostId={id}&embed=host");
	private static final UriTemplate HOST_BY_ID_URI = new UriTemplate(CORE_PREFIX + "/hosts/{id}");
	/**
	 * Map values are turned into strings when the template is expanded, so the Semver appears as
	 * its string form in the query.
	 */
	private static final UriTemplate NETWORK_VERSION_BY_PRODUCT_VERSION_URI = new UriTemplate(CORE_PREFIX + "/network-versions?networkVersion={productVersion}"); /* can be more than 1 */

	/**
	 * Filled with the captured status code when a set lookup ends with no result after both
	 * attempts.
	 */
	private static final String UNEXPECTED_RESPONSE = "Unexpected response: %s";

	/**
	 * Base URL from configuration, substituted for {host} in every template.
	 */
	private final String internalCoreServiceUrl;

	private final RestServiceClient restServiceClient;

	private final InterServiceTokenProvider interServiceTokenProvider;

	public CoreInformationService(@Value("${io.taltenor.core.internal.serviceUrl}") final String internalCoreServiceUrl,
			final RestServiceClient restServiceClient,
			final InterServiceTokenProvider interServiceTokenProvider) {
		this.internalCoreServiceUrl = internalCoreServiceUrl;
		this.interServiceTokenProvider = interServiceTokenProvider;
		this.restServiceClient = restServiceClient;
	}

	/**
	 * Looks up v2 first; the v3 request is sent only when both v2 attempts return nothing, so one
	 * lookup can issue up to four requests. The flatMap calls only log and rewrap the value.
	 */
	public Optional<Network> getNetwork(final UUID networkId) {
		return this.getNetwork(ApiVersion.v2, networkId)
				.flatMap(network -> {
					log.debug("Found v2 Network {}", network.getId());
					return Optional.of(network);
				})
				.or(() -> this.getNetwork(ApiVersion.v3, networkId)
						.flatMap(network -> {
							log.debug("Found v3 Network {}", network.getId());
							return Optional.of(network);
						})
				);
	}

	public Optional<Network> getNetwork(final ApiVersion apiVersion, final UUID networkId) {
		// A new Capture per call keeps the recorded response tied to this request alone.
		final RestServiceClient.Capture capture = new Capture();
		// Map.of rejects null values, so a null networkId or base URL throws NullPointerException
		// here; a null apiVersion is replaced by v2 before it reaches the map.
		final Map<String, Object> args = Map.of("host", this.internalCoreServiceUrl, "id", networkId, "apiVersion", getApiVersion(apiVersion));
		final Supplier<Network> request = this.get(Network.class, NETWORK_BY_ID_URI.expand(args), capture);
		return this.retry(request);
	}

	public Set<NetworkController> getNetworkControllers(final ApiVersion apiVersion, final UUID networkId, final boolean includeEmbed) {
		final Capture capture = new Capture();

		final Map<String, Object> args = Map.of("host", this.internalCoreServiceUrl, "id", networkId, "apiVersion", getApiVersion(apiVersion));

		final URI uri = includeEmbed ?
				NETWORK_CONTROLLER_BY_NETWORK_ID_WITH_EMBED_URI.expand(args) :
				NETWORK_CONTROLLER_BY_NETWORK_ID_URI.expand(args);
		// The anonymous ParameterizedTypeReference keeps the generic target type, so the body is
		// read as a Set of NetworkController rather than a raw type.
		final Supplier<Set<NetworkController>> request = this.get(new ParameterizedTypeReference<>() {}, uri, capture);
		// Unlike the single-item lookups, an empty result here is an error, reported with the
		// status code recorded in capture.
		return this.retry(request)
				.orElseThrow(() -> new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode())));
	}

	public Optional<NetworkController> getNetworkController(final ApiVersion apiVersion, final UUID id, final boolean includeEmbed) {
		final Capture capture = new Capture();
		final Map<String, ?> args = Map.of("host", this.internalCoreServiceUrl, "id", id, "apiVersion", getApiVersion(apiVersion));
		final URI uri = includeEmbed ?
				NETWORK_CONTROLLER_BY_ID_WITH_EMBED_URI.expand(args) :
				NETWORK_CONTROLLER_BY_ID_URI.expand(args);
		final Supplier<NetworkController> request = this.get(NetworkController.class, uri, capture);
		return this.retry(request);
	}

	public Optional<NetworkController> getNetworkControllerByHostId(final ApiVersion apiVersion, final UUID hostId) {
		final RestServiceClient.Capture capture = new Capture();
		final Map<String, Object> args = Map.of("host", this.internalCoreServiceUrl, "id", hostId, "apiVersion", getApiVersion(apiVersion));
		final Supplier<Set<NetworkController>> request =
				this.get(new ParameterizedTypeReference<>() {}, NETWORK_CONTROLLER_BY_HOST_ID_URI.expand(args), capture);
		// An empty set maps to an empty Optional rather than an error; otherwise the first element
		// the set's iterator yields is returned.
		return this.retry(request)
				.flatMap(networkControllers -> {
					if (networkControllers.isEmpty()) {
						return Optional.empty();
					}
					return Optional.of(networkControllers.iterator().next());
				});
	}

	public Optional<EdgeRouter> getEdgeRouter(final ApiVersion apiVersion, final UUID edgeRouterId, final boolean embedHost) {
		final RestServiceClient.Capture capture = new Capture();
		final Map<String, Object> args = Map.of("host", this.internalCoreServiceUrl, "id", edgeRouterId, "apiVersion", getApiVersion(apiVersion));
		final URI uri = embedHost ?
				EDGE_ROUTER_BY_ID_WITH_EMBEDDED_HOST_URI.expand(args) :
				EDGE_ROUTER_BY_ID_URI.expand(args);
		final Supplier<EdgeRouter> request = this.get(EdgeRouter.class, uri, capture);
		return this.retry(request);
	}

	/**
	 * Same v2-then-v3 fallback as getNetwork(UUID), so up to four requests are made when neither
	 * version finds an edge router for the host.
	 */
	public Optional<EdgeRouter> getEdgeRouterByHostId(final UUID hostId, final boolean embedHost) {
		return this.getEdgeRouterByHostId(ApiVersion.v2, hostId, embedHost)
				.flatMap(edgeRouter -> {
					log.debug("Found v2 ER {}", edgeRouter.getId());
					return Optional.of(edgeRouter);
				})
				.or(() -> this.getEdgeRouterByHostId(ApiVersion.v3, hostId, embedHost)
						.flatMap(edgeRouter -> {
							log.debug("Found v3 ER {}", edgeRouter.getId());
							return Optional.of(edgeRouter);
						}));
	}

	public Optional<EdgeRouter> getEdgeRouterByHostId(final ApiVersion apiVersion, final UUID hostId, final boolean embedHost) {
		final RestServiceClient.Capture capture = new Capture();
		final Map<String, Object> args = Map.of("host", this.internalCoreServiceUrl, "id", hostId, "apiVersion", getApiVersion(apiVersion));
		final URI uri = embedHost ?
				EDGE_ROUTERS_BY_HOST_ID_WITH_EMBEDDED_HOST_URI.expand(args) :
				EDGE_ROUTERS_BY_HOST_ID_URI.expand(args);
		final Supplier<Set<EdgeRouter>> request = this.get(new ParameterizedTypeReference<>() {}, uri, capture);
		// As with controllers by host id, an empty list and a missing response both give an empty
		// Optional.
		return this.retry(request)
				.flatMap(edgeRouters -> {
					if (edgeRouters.isEmpty()) {
						return Optional.empty();
					}
					return Optional.of(edgeRouters.iterator().next());
				});
	}

	public Optional<Host> getHost(final ApiVersion apiVersion, final UUID hostId) {
		final RestServiceClient.Capture capture = new Capture();
		final Map<String, Object> args = Map.of("host", this.internalCoreServiceUrl, "id", hostId, "apiVersion", getApiVersion(apiVersion));
		final Supplier<Host> request = this.get(Host.class, HOST_BY_ID_URI.expand(args), capture);
		return this.retry(request);
	}

	/**
	 * Same v2-then-v3 fallback as getNetwork(UUID); v3 is queried only when v2 gives no
	 * controller, including when v2 returns an empty set.
	 */
	public Optional<NetworkController> getNetworkControllerByHostId(final UUID hostId) {
		return this.getNetworkControllerByHostId(ApiVersion.v2, hostId)
				.flatMap(networkController -> {
					log.debug("Found v2 NC {}", networkController.getId());
					return Optional.of(networkController);
				})
				.or(() -> this.getNetworkControllerByHostId(ApiVersion.v3, hostId)
						.flatMap(networkController -> {
							log.debug("Found v3 NC {}", networkController.getId());
							return Optional.of(networkController);
						}));
	}

	/**
	 * The API version comes from the network itself; a missing response already throws inside
	 * getNetworkControllers, so the empty check below catches a response that lists no
	 * controllers.
	 */
	public NetworkController getNetworkController(final Network network, final boolean includeEmbed) {
		final ApiVersion apiVersion = ApiVersion.getApiVersion(network);
		final Set<NetworkController> networkControllers = this.getNetworkControllers(apiVersion, network.getId(), includeEmbed);
		if (networkControllers.isEmpty()) {
			throw new IllegalStateException(String.format("No network controller found for network %s", network.getId()));
		}
		// More than one controller is tolerated with a warning; the first one the iterator yields
		// is used.
		if (networkControllers.size() > 1) {
			log.warn("More than 1 network controllers in network {}, returning the 1st", network.getId());
		}

		return networkControllers.iterator().next();
	}

	/**
	 * Always asks for the embedded form so that the controller carries its host; throws when no
	 * controller exists or the host is absent.
	 */
	public Host getNetworkControllerHost(final Network network) {

		final NetworkController networkController =
				this.getNetworkController(network, true);

		return networkController.getHost()
				.orElseThrow(() -> new IllegalStateException("No host in the response for the NetworkController"));
	}

	public Optional<NetworkVersion> getNetworkVersionByProductVersion(final Semver productVersion) {
		final RestServiceClient.Capture capture = new Capture();

		// The API version is derived from the product version, not passed in by the caller.
		final ApiVersion apiVersion = ApiVersion.getApiVersion(productVersion);

		final Map<String, Object> args = Map.of("host", this.internalCoreServiceUrl, "productVersion", productVersion, "apiVersion", getApiVersion(apiVersion));
		final URI uri = NETWORK_VERSION_BY_PRODUCT_VERSION_URI.expand(args);
		final Supplier<Set<NetworkVersion>> request = this.get(new ParameterizedTypeReference<>() {}, uri, capture);
		// map yields an Optional holding an Optional: an empty list gives an empty NetworkVersion
		// Optional, while a missing response reaches orElseThrow and fails with the captured
		// status.
		return this.retry(request)
				.map(networkVersions -> networkVersions.stream().findFirst())
				.orElseThrow(() -> new IllegalStateException(String.format(UNEXPECTED_RESPONSE, capture.getResponse().getStatusCode())));
	}

	/**
	 * The token consumer is obtained once, when the Supplier is built, and is shared by both
	 * attempts in retry; the same Capture is also reused, and andHush is called anew on each
	 * invocation.
	 */
	private <T> Supplier<T> get(final ParameterizedTypeReference<T> responseType, final URI uri, final Capture capture) {
		final Consumer<HttpHeaders> authenticationToken = this.interServiceTokenProvider.withRetry(AUDIENCE);
		return () -> this.restServiceClient.get(uri, authenticationToken, responseType, capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
	}

	/**
	 * Wraps the class in a ParameterizedTypeReference so single-object and generic lookups share
	 * one request path.
	 */
	private <T> Supplier<T> get(final Class<T> clazz, final URI uri, final Capture capture) {
		return this.get(ParameterizedTypeReference.forType(clazz), uri, capture);
	}

	/**
	 * Mirrors get but sends the command as the request body, with the same token audience and the
	 * same hushed statuses.
	 */
	private <T> Supplier<T> post(final ParameterizedTypeReference<T> responseType, final URI uri, final Capture capture, final Command command) {
		final Consumer<HttpHeaders> authenticationToken = this.interServiceTokenProvider.withRetry(AUDIENCE);
		return () -> this.restServiceClient.post(command, uri, authenticationToken, responseType, capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
	}

	/**
	 * Builds its own token consumer instead of delegating to the ParameterizedTypeReference
	 * overload, but the request it produces is the same.
	 */
	private <T> Supplier<T> post(final Class<T> clazz, final URI uri, final Capture capture, final Command command) {
		final Consumer<HttpHeaders> authenticationToken = this.interServiceTokenProvider.withRetry(AUDIENCE);
		return () -> this.restServiceClient.post(command, uri, authenticationToken, ParameterizedTypeReference.forType(clazz), capture.andHush(HttpStatus.UNAUTHORIZED, HttpStatus.FORBIDDEN));
	}

	/**
	 * Runs the request at most twice: null then a record gives Optional.of(record), null twice
	 * gives empty. Exceptions thrown by the Supplier are not caught, so they propagate without a
	 * second attempt.
	 */
	private <T> Optional<T> retry(final Supplier<T> apiRequest) {
		// a null result (e.g. a hushed 401/403) is requested once more
		T result = apiRequest.get();
		if (result != null) {
			return Optional.of(result);
		}

		result = apiRequest.get();
		if (result != null) {
			return Optional.of(result);
		}

		return Optional.empty();
	}

	/**
	 * A null ApiVersion falls back to v2, matching the version the fallback lookups try first.
	 */
	private static ApiVersion getApiVersion(final ApiVersion apiVersion) {
		return Optional.ofNullable(apiVersion).orElse(ApiVersion.v2);
	}
}
