// Stand-in for the maker's common library: the caller lacks a permission; answered with 403.
package io.taltenor.common.util.rest.errors;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
public class PermissionDeniedException extends RuntimeException {
}
