/*
 * Creates, updates and removes single-value TXT records in Amazon Route 53 through one client per
 * instance. An upsert goes straight to a one-change batch. A delete first reads the current value
 * with a DNS test query, because Route 53 only deletes a record set whose values match exactly,
 * then sends that value back in a DELETE change. A 400 InvalidChangeBatchException is tolerated
 * only when a follow-up test query reports that the name no longer resolves. Subclasses supply the
 * record name, hosted zone and TTL.
 */
package io.taltenor.sds.service.dns;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.route53.Route53Client;
import software.amazon.awssdk.services.route53.model.Change;
import software.amazon.awssdk.services.route53.model.ChangeAction;
import software.amazon.awssdk.services.route53.model.ChangeBatch;
import software.amazon.awssdk.services.route53.model.ChangeResourceRecordSetsRequest;
import software.amazon.awssdk.services.route53.model.InvalidChangeBatchException;
import software.amazon.awssdk.services.route53.model.RRType;
import software.amazon.awssdk.services.route53.model.ResourceRecord;
import software.amazon.awssdk.services.route53.model.ResourceRecordSet;
import software.amazon.awssdk.services.route53.model.TestDnsAnswerRequest;
import software.amazon.awssdk.services.route53.model.TestDnsAnswerResponse;

@Slf4j
public abstract class DomainNameService {

    /**
     * Route 53 is a global service, so the client is bound to Region.AWS_GLOBAL rather than a
     * regional endpoint.
     */
    private final Route53Client client = Route53Client.builder().region(Region.AWS_GLOBAL).build();

    public String upsertRecord(String recordName, String value, String hostedZoneId, long ttl) {
        log.debug("Creating TXT record {} with value {}" ,recordName, value);
        // TXT values must be quoted for Route 53, so a value of abc is sent as "abc".
        String domain = manageDomain(recordName, ChangeAction.UPSERT, String.format("\"%s\"", value), hostedZoneId, ttl);

        log.debug("Created TXT record {}",domain);
        return domain;
    }

    public void deleteRecord(String recordName, String hostedZoneId, int ttl) {
        try {
            log.debug("Retrieving value of TXT record {}",recordName);
            // The value read back is passed unchanged to the DELETE so that it matches the stored
            // record. When no value comes back, nothing is deleted and only a warning is logged.
            getRecordValue(recordName, hostedZoneId).ifPresentOrElse(
                    value -> {
                        log.debug("Removing TXT record {} with value {}", recordName, value);
                        manageDomain(recordName, ChangeAction.DELETE, value, hostedZoneId, ttl);
                        log.debug("Removed TXT record {}", recordName);
                    },
                    () -> log.warn("Unable to retrieve 'value' of TXT record {}", recordName)
            );
        } catch(InvalidChangeBatchException e) {
            // A status other than 400 is wrapped in IllegalStateException. A 400 can mean the
            // record is already gone, so that case is checked before anything is thrown.
            if (e.statusCode() != 400) {
                log.warn("Route53 remove request for record {} failed" ,recordName, e);
                throw new IllegalStateException("Failed to delete record",e);
            } else {
                log.info("Delete request for domain record {} with type TXT returned a 400 status code. Checking to see if has already been removed." ,recordName);
            }
            // The original exception is rethrown only when the name still resolves; otherwise the
            // delete counts as done.
            if (checkRecordExists(recordName, hostedZoneId)) {
                log.warn("Route53 remove request returned a 400 status code for domain {}, but the domain still exists. ", recordName);
                throw e;
            } else {
                log.debug("Domain {} was previously removed", recordName);
            }
        }
    }

    private boolean checkRecordExists(String recordName, String hostedZoneId) {
        TestDnsAnswerResponse dnsTestResult = getDnsRecord(recordName, hostedZoneId);
        // Any code other than NXDOMAIN, compared without regard to case, counts as existing, so
        // NOERROR also returns true.
        return !"NXDOMAIN".equalsIgnoreCase(dnsTestResult.responseCode());
    }

    private Optional<String> getRecordValue(String recordName, String hostedZoneId) {
        TestDnsAnswerResponse dnsTestResult = getDnsRecord(recordName, hostedZoneId);
        // A value is returned only for an exact NOERROR code, and only the first record data entry
        // is used, so any further values are ignored.
        if ("NOERROR".equals(dnsTestResult.responseCode())) {
            return Optional.ofNullable(dnsTestResult.recordData().get(0));
        }
        return Optional.empty();
    }

    /**
     * TestDNSAnswer asks Route 53 what this hosted zone itself would answer for a TXT query on the
     * name, instead of asking a public resolver.
     */
    private TestDnsAnswerResponse getDnsRecord(String recordName, String hostedZoneId) {
        TestDnsAnswerRequest dnsTestRequest = TestDnsAnswerRequest.builder()
                .hostedZoneId(hostedZoneId)
                .recordName(recordName)
                .recordType(RRType.TXT)
                .build();
        TestDnsAnswerResponse testDnsAnswerResponse = client.testDNSAnswer(dnsTestRequest);
        log.debug("Response from Route53 has code: {}", testDnsAnswerResponse.responseCode());
        return testDnsAnswerResponse;
    }

    /**
     * Sends one batch holding exactly one change, acting on a one-value TXT record set with the
     * given TTL. Any error thrown by changeResourceRecordSets reaches the caller, and the name is
     * returned unchanged.
     */
    private String manageDomain(String domainName, ChangeAction action, String value, String hostedZoneId, long ttl) {
        ResourceRecordSet resourceRecordSet = ResourceRecordSet.builder()
                .type(RRType.TXT)
                .name(domainName)
                .ttl(ttl)
                .resourceRecords(ResourceRecord.builder()
                        .value(value)
                        .build())
                .build();

        Change change = Change.builder()
                .resourceRecordSet(resourceRecordSet)
                .action(action)
                .build();

        ChangeBatch changeBatch = ChangeBatch.builder()
                .changes(List.of(change))
                .build();

        ChangeResourceRecordSetsRequest changeResourceRecordSetsRequest = ChangeResourceRecordSetsRequest.builder()
                .changeBatch(changeBatch)
                .hostedZoneId(hostedZoneId)
                .build();

        client.changeResourceRecordSets(changeResourceRecordSetsRequest);
        return domainName;
    }
}
