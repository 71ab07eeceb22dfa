/*
 * Checks strings before they become Ansible variables and returns the input unchanged when it is
 * valid, so calls can wrap values inline. Each assert throws IllegalArgumentException through
 * Spring's Assert, with the value in the message. The regex checks reject null and empty input,
 * and the other checks use Apache Commons Validator.
 */
package io.taltenor.sds.ansible;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.DomainValidator;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.commons.validator.routines.UrlValidator;
import org.springframework.util.Assert;

@UtilityClass
public class ArgumentValidator {

    /**
     * Compiled patterns keyed by regex text, held in a plain HashMap that only the synchronized
     * isValid touches.
     */
    private static final Map<String, Pattern> PATTERN_CACHE = new HashMap<>();

    /**
     * The trailing * would match an empty string, but isValid rejects empty input first.
     */
    public static final String NAME_PATTERN = "[a-zA-Z0-9/:\\-\\\\()\\.,\\$#|!\\[\\]{}\\+_ ]*";
    public static final String SECRET_PATTERN = "[a-zA-Z0-9/:\\-\\\\()\\.,\\$#|!\\[\\]{}\\+_ ]*";
    /**
     * Needs two dot-separated segments with an optional third, so both aaa.bbb and aaa.bbb.ccc
     * match.
     */
    public static final String JWT_PATTERN = "^[a-zA-Z0-9-_=]+\\.[A-Za-z0-9-_=]+\\.?[A-Za-z0-9-_.+/=]*$";

    static {
        // Adds local as a generic top-level domain, so names like controller.local pass the domain
        // and URL checks. It runs during class initialization, before any check in this class.
        DomainValidator.updateTLDOverride(DomainValidator.ArrayType.GENERIC_PLUS, new String[]{"local"});
    }

    /**
     * Only http and https schemes are accepted, and ALLOW_LOCAL_URLS also lets hosts such as
     * localhost pass.
     */
    private static final UrlValidator URL_VALIDATOR = new UrlValidator(new String[]{"http", "https"}, UrlValidator.ALLOW_LOCAL_URLS);

    public static String assertValidName(String input) {
        Assert.isTrue(isValid(input, NAME_PATTERN), String.format("Name %s is not valid", input));
        return input;
    }
    public static String assertValidSecret(String input) {
        Assert.isTrue(isValid(input, SECRET_PATTERN), String.format("Secret %s is not valid", input));
        return input;
    }
    public static String assertValidIP(String input) {
        Assert.isTrue(InetAddressValidator.getInstance().isValid(input), String.format("IP %s is not valid", input));
        return input;
    }
    public static String assertValidURL(String input) {
        Assert.isTrue(URL_VALIDATOR.isValid(input), String.format("URL %s is not valid", input));
        return input;
    }
    public static String assertValidJWT(String input) {
        Assert.isTrue(isValid(input, JWT_PATTERN), String.format("JWT %s is not valid", input));
        return input;
    }
    public static String assertValidDomainName(String input) {
        Assert.isTrue(DomainValidator.getInstance().isValid(input),  String.format("Domain Name %s is not valid", input));
        return input;
    }

    /**
     * Synchronized because concurrent computeIfAbsent calls on a HashMap can corrupt it. Each
     * regex is compiled once and then reused.
     */
    private synchronized static boolean isValid(String input, String regex) {
        if (StringUtils.isEmpty(input)) {
            return false;
        }
        final var pattern = PATTERN_CACHE.computeIfAbsent(regex, Pattern::compile);
        return pattern.matcher(input).matches();
    }
}
