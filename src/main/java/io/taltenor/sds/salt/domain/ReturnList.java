/*
 * Wraps a JSON return array, read under the key return or returnValue. It hands out the first
 * element, the last element or the whole list, and treats a null list and an empty list alike.
 */
package io.taltenor.sds.salt.domain;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Field visibility ANY lets Jackson reach returnValue even though its getter is private.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("returnValue")))
@Getter(AccessLevel.PRIVATE)
public class ReturnList<T> {

    @JsonAlias("return")
    List<T> returnValue;

    public Optional<T> getFirstValue() {
        if ( returnValue == null || returnValue.isEmpty() )
            return Optional.empty();

        return Optional.of( returnValue.get( 0 ) );
    }

    public Optional<T> getLastValue() {
        if ( returnValue == null || returnValue.isEmpty() )
            return Optional.empty();

        // Skipping size minus one leaves only the last element: with three values it skips two and
        // yields the third. The empty check above keeps the skip count from going negative.
        return returnValue.stream().skip( returnValue.size() - 1 ).findFirst();
    }

    // Returns the stored list itself, or an immutable empty list when there is nothing stored.
    public List<T> getMultiReturnValue() {
        if ( returnValue == null || returnValue.isEmpty() )
            return List.of();

        return returnValue;
    }
}
