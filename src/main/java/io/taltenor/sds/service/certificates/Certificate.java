package io.taltenor.sds.service.certificates;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * A certificate of the certs service, as PEM text.
 */
@Value
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("content")))
public class Certificate {
    String content;
}
