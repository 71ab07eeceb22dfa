// Stand-in for the sign-in service's client library: an authorization domain.
package io.taltenor.auth.domainv2.domain;

import java.util.UUID;

import lombok.Value;

@Value
public class Domain {
    UUID id;
    String name;
}
