// Stand-in for the maker's common library: lists stored objects and signs their URLs.
package io.taltenor.common.util.cloud.storage;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.Value;

public interface StorageTemplate {

    List<StorageObject> listObjects(String prefix);

    Optional<String> createSignedUrl(String key, Duration expiration);

    @Value
    class StorageObject {
        String key;
        long size;
        Instant lastModified;
    }
}
