// Stand-in for the sign-in service's client library: the current request's permissions, taken
// from the "permissions" claim of its checked token.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;

import java.util.Set;

public class AuthorizationContext {

    private static final ThreadLocal<AuthorizationContext> CURRENT = new ThreadLocal<>();

    private final Set<String> permissions;

    public AuthorizationContext() {
        this(Set.of());
    }

    public AuthorizationContext(Set<String> permissions) {
        this.permissions = permissions;
    }

    /**
     * The context of the request on this thread, or null when it carried no token.
     */
    public static AuthorizationContext getContext() {
        return CURRENT.get();
    }

    public static void setContext(AuthorizationContext context) {
        CURRENT.set(context);
    }

    public boolean isAuthorized(String domain, String resourceType, String action, ResourceIdPath path) {
        return permissions.contains(action);
    }
}
