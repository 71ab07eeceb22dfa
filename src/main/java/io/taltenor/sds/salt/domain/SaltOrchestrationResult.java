/*
 * Models the reply of a Salt orchestration run: the inherited return list plus a list of Info
 * entries. Each Info holds a job id, error, start time, target, minions and a map from keys to
 * Result records. A Result carries one step's return values, which may arrive as a single value or
 * an array, together with its retcode and success flag. Setters are private, so outside code fills
 * instances only through constructors or deserialization.
 */
package io.taltenor.sds.salt.domain;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.beans.ConstructorProperties;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter(AccessLevel.PRIVATE)
public class SaltOrchestrationResult<T> extends ReturnList<T> {

    List<Info> info;

    public SaltOrchestrationResult() {
        // An empty immutable return list means getFirstValue and getLastValue give empty Optionals
        // until real data is set.
        super( List.of() );
    }

    public SaltOrchestrationResult(List<Info> info, List<T> returnValue) {
        super( returnValue );
        this.info = info;
    }

    @Getter
    @Setter(AccessLevel.PRIVATE)
    @EqualsAndHashCode(callSuper = true)
    public static class Info extends MinionList {
        private String jid;
        @JsonAlias("Error")
        private String error;
        // Salt's microseconds are left unread: the date parser would take all six digits for
        // milliseconds.
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern="yyyy, MMM dd HH:mm:ss")
        @JsonAlias("StartTime")
        private Date startTime;
        @JsonAlias("Result")
        private Map<String, Result> result;
        @JsonAlias("Target")
        private String target;

        public Info() {
            super( List.of() );
        }

        public Info(String jid, String error, Date startTime, Map<String, Result> result, List<String> minions) {
            super( minions );
            this.jid = jid;
            this.error = error;
            this.startTime = startTime;
            this.result = result;
        }

    }

    /**
     * ConstructorProperties maps the JSON keys returnValue, retcode and success onto the
     * constructor's three arguments, in that order.
     */
    @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"returnValue", "retcode", "success"})))
    @EqualsAndHashCode
    @ToString
    public static final class Result {

        // ACCEPT_SINGLE_VALUE_AS_ARRAY lets a scalar or object return be read as a one-element
        // list.
        @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        @JsonAlias("return")
        @Getter(AccessLevel.PRIVATE)
        private final List<Object> returnValue;


        @Getter
        private final int retcode;
        @Getter
        private final boolean success;

        public List<Object> getReturn() {
            return returnValue;
        }

        // An empty list needs no separate check here, because findFirst on an empty stream already
        // gives an empty Optional.
        public Optional<Object> getFirstValue() {
            return returnValue != null
                    ? returnValue.stream().findFirst()
                    : Optional.empty();
        }

        public Optional<Object> getLastValue() {
            if ( returnValue == null || returnValue.isEmpty() )
                return Optional.empty();

            // Skipping size minus one keeps only the last item. The empty check above prevents a
            // negative skip.
            return returnValue.stream().skip( returnValue.size() - 1 ).findFirst();
        }
    }
}
