/*
 * Masks the values of a JSON object's top-level keys before the text is shown, leaving only the
 * listed keys readable.
 */
package io.taltenor.sds.ansible;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Set;

import lombok.experimental.UtilityClass;

@UtilityClass
public class JsonOutputObfuscator {

    // keys whose values are left readable; all other values are masked
    private static final Set<String> PROPERTY_WHITELIST = Set.of(
            "ansible-playbook",
            "inventory",
            "app_environment",
            "network_group_id",
            "network_id",
            "network_name",
            "network_controller_id",
            "network_controller_ip",
            "network_controller_dns",
            "edge_router_id",
            "edge_router_dns",
            "edge_router_ip",
            "product_release",
            "product_major_release",
            "ziti_controller.yml",
            "ziti_edge_router.yml",
            "sds_url",
            "provider_name",
            "provider_id",
            "host_id",
            "edge_management_port",
            "public_cert",
            "wss_listener",
            "link_listener",
            "ziti_version",
            "sds_service_url",
            "reset",
            "alternate_domain_name"
    );

    /**
     * Parses content as a JSON object, replaces each top-level value whose key isn't listed (a
     * whole nested object or array included) with five asterisks, and serializes the result; input
     * that isn't a JSON object makes readValue throw. For example {"network_id":"n1","jwt":"abc"}
     * becomes {"network_id":"n1","jwt":"*****"}.
     */
    public static String clean(String content) throws JsonProcessingException {
        final var objectMapper = new ObjectMapper();
        var json = objectMapper.<Map<String, Object>>readValue(content, new TypeReference<Map<String, Object>>() {
        });
        json.forEach((s, o) -> {
            if (!PROPERTY_WHITELIST.contains(s)) {
                // Replacing the value of a key that is already present doesn't change the map's
                // structure, so writing during forEach is allowed.
                json.put(s, "*****");
            }
        });
        return objectMapper.writeValueAsString(json);
    }
}
