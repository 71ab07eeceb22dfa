// Stand-in for the sign-in service's client library: the validator of its tokens; the stand-in
// checks nothing with it.
package io.taltenor.auth.client.midleware;

public class Auth0JwtValidator {

    public Auth0JwtValidator(String issuer, String audience, boolean devMode) {
    }
}
