/*
 * Holds the minion names read from JSON, where the key may also be spelled Minions. SaltJob and
 * the orchestration Info extend it.
 */
package io.taltenor.sds.salt.domain;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * ConstructorProperties names the single argument so Jackson can build instances through this
 * constructor.
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties("minions")))
@EqualsAndHashCode
public class MinionList {

    @JsonAlias("Minions")
    @Getter(AccessLevel.PUBLIC)
    @Setter(AccessLevel.PRIVATE)
    List<String> minions;

}
