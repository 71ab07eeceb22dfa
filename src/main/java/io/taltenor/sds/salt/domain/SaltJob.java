/*
 * Pairs a job id, read under jid or jobId, with the targeted minions inherited from MinionList.
 * Equality covers both the id and the minions.
 */
package io.taltenor.sds.salt.domain;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode(callSuper = true)
public class SaltJob extends MinionList {

    @JsonAlias("jid")
    @Getter(AccessLevel.PUBLIC)
    private String jobId;

    /**
     * The no-argument form starts with an empty immutable minion list and a null job id.
     */
    public SaltJob() {
        super( List.of() );
    }

    public SaltJob(String jobId, List<String> minions) {
        super( minions );
        this.jobId = jobId;
    }
}
