// Stand-in for the maker's common library: a bucket of S3 (or what AWS_ENDPOINT_URL points at).
package io.taltenor.common.util.cloud.aws.storage;

import io.taltenor.common.util.cloud.storage.StorageTemplate;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import lombok.Builder;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;

@Builder
public class AwsV2StorageTemplate implements StorageTemplate {

    private final String bucket;
    private final S3Client client;
    private final S3Presigner presigner;

    @Override
    public List<StorageObject> listObjects(String prefix) {
        return client.listObjectsV2Paginator(request -> request.bucket(bucket).prefix(prefix)).contents().stream()
                .map(object -> new StorageObject(object.key(), object.size(), object.lastModified()))
                .toList();
    }

    @Override
    public Optional<String> createSignedUrl(String key, Duration expiration) {
        return Optional.of(presigner.presignGetObject(request -> request.signatureDuration(expiration)
                        .getObjectRequest(get -> get.bucket(bucket).key(key)))
                .url().toString());
    }
}
