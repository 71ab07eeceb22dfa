/*
 * Immutable reply carrying one success flag, built either through its builder or through the
 * package-level constructor Jackson can use.
 */
package io.taltenor.sds.salt.domain;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties("success")))
public class SaltHookResponse {
    boolean success;
}
