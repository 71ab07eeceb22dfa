package io.taltenor.sds.salt.domain;

import lombok.EqualsAndHashCode;

/**
 * The salt-api answer to GET /jobs/{jid}. It has the shape of an orchestration result, whose Info
 * and Result it shares; Info also carries the job's target.
 */
@EqualsAndHashCode(callSuper = true)
public class SaltJobResult<T> extends SaltOrchestrationResult<T> {
}
