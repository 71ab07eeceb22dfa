/*
 * Salt execution that also names the client it is sent through.
 */
package io.taltenor.sds.salt.domain.function;

import io.taltenor.sds.salt.domain.SaltExecution;

public interface SaltFunction extends SaltExecution {
  String getClient();

  @Override
  String getFunction();
}
