// Stand-in for the sign-in service's client library: answers 401 to a token that fails the check.
package io.taltenor.auth.clientv2;

import org.jose4j.jwt.consumer.InvalidJwtException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class InvalidTokenControllerAdvice {

    @ExceptionHandler(InvalidJwtException.class)
    public ResponseEntity<Void> invalidToken() {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();
    }
}
