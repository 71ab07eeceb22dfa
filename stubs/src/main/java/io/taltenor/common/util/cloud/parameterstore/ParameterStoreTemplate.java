// Stand-in for the maker's common library: reads parameters, raw or as JSON.
package io.taltenor.common.util.cloud.parameterstore;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Optional;

public interface ParameterStoreTemplate {
    <T> Optional<T> getParameter(String name, TypeReference<T> type);

    Optional<String> getRawParameter(String name);
}
