/*
 * Wraps a single JSON return value, read under return or returnValue. The value is exposed only as
 * an Optional, which is empty when the value is absent or null.
 */
package io.taltenor.sds.salt.domain;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.beans.ConstructorProperties;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("returnValue")))
@Getter(AccessLevel.PRIVATE)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ReturnObject<T> {

    @JsonAlias("return")
    private T returnValue;

    public Optional<T> getValue() {
       return Optional.ofNullable( returnValue );
    }
}
