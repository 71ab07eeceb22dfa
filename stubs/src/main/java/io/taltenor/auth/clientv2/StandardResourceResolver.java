// Stand-in for the sign-in service's client library: the resource resolver bean; nothing here calls it.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.domainv2.domain.Domain;

public class StandardResourceResolver {

    public StandardResourceResolver(AuthClientV2 authClient, Domain defaultDomain, int pathCacheTtlSeconds,
            int resourceActionCacheTtlSeconds) {
    }
}
