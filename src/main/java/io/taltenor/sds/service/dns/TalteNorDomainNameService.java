/*
 * Manages ACME challenge TXT records for resources identified by UUID in a configured Route 53
 * hosted zone. It builds each record name from the UUID and a configured base domain, then passes
 * the work to the base class with that zone and TTL.
 */
package io.taltenor.sds.service.dns;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class TalteNorDomainNameService extends DomainNameService {

    private final String domainName;
    private final String hostedZoneId;
    private final int ttl;

    @Autowired
    public TalteNorDomainNameService(@Value("${io.taltenor.sds.route53.taltenor.domainName}") String domainName,
                                       @Value("${io.taltenor.sds.route53.taltenor.hostedZoneId}") String hostedZoneId,
                                       @Value("${io.taltenor.sds.route53.taltenor.ttl}") int ttl) {
        this.domainName = domainName;
        this.hostedZoneId = hostedZoneId;
        this.ttl = ttl;
    }

    public String upsertRecord(UUID resourceId, String value) {
        // Returns the full record name that was written, as the base class returns it.
        return upsertRecord(getRecordName(resourceId), value, hostedZoneId, ttl);
    }

    public void deleteRecord(UUID resourceId) {
        deleteRecord(getRecordName(resourceId), hostedZoneId, ttl);
    }

    /**
     * With base domain "example.net", a UUID u gives "_acme-challenge.u-p.example.net". String
     * concatenation uses UUID.toString, which supplies the lowercase hyphenated form.
     */
    private String getRecordName(UUID edgeRouterOrNetworkControllerId) {
        return "_acme-challenge." + edgeRouterOrNetworkControllerId + "-p." +domainName;
    }
}
