/*
 * Manages ACME challenge TXT records in one configured Route 53 hosted zone. It turns each given
 * domain into a challenge record name and passes the create or delete to the base class with the
 * configured zone and TTL.
 */
package io.taltenor.sds.service.dns;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class BrowzerDomainNameService extends DomainNameService {

    private final String hostedZoneId;
    private final int ttl;

    @Autowired
    public BrowzerDomainNameService(@Value("${io.taltenor.sds.route53.browzer.hostedZoneId}") String hostedZoneId,
                                    @Value("${io.taltenor.sds.route53.browzer.ttl}") int ttl) {
        this.hostedZoneId = hostedZoneId;
        this.ttl = ttl;
    }

    /**
     * Returns the derived record name, not the domain passed in.
     */
    public String upsertRecord(String domain, String value) {
        String recordName = getRecordName(domain);
        upsertRecord(recordName, value, hostedZoneId, ttl);
        return recordName;
    }

    public void deleteRecord(String domain) {
        deleteRecord(getRecordName(domain), hostedZoneId, ttl);
    }

    /**
     * For example, "example.org" becomes "_acme-challenge.example.org"; upsert and delete both
     * build the name here, so they address the same record.
     */
    private String getRecordName(String domain) {
        return "_acme-challenge." + domain;
    }

}
