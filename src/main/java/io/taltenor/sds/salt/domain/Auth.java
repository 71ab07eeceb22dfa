package io.taltenor.sds.salt.domain;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The token of a salt-api /login answer; the other fields of that answer are not read.
 */
@Value
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("token")))
public class Auth {
    String token;
}
