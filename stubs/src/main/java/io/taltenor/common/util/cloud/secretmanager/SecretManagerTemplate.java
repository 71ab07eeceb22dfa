// Stand-in for the maker's common library: reads a secret as a map of its JSON fields.
package io.taltenor.common.util.cloud.secretmanager;

import java.util.Map;
import java.util.Optional;

public interface SecretManagerTemplate {
    Optional<Map<String, String>> getSecret(String name);
}
