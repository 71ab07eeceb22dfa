/*
 * Salt execution that additionally exposes a hook string through getHook.
 */
package io.taltenor.sds.salt.domain.hook;

import io.taltenor.sds.salt.domain.SaltExecution;

public interface SaltHook extends SaltExecution {
  String getHook();
}
