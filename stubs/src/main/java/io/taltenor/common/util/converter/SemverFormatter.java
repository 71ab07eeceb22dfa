// Stand-in for the maker's common library: reads and prints a Semver in request parameters.
package io.taltenor.common.util.converter;

import com.vdurmont.semver4j.Semver;

import java.util.Locale;

import org.springframework.format.Formatter;

public class SemverFormatter implements Formatter<Semver> {

    @Override
    public Semver parse(String text, Locale locale) {
        return new Semver(text);
    }

    @Override
    public String print(Semver semver, Locale locale) {
        return semver.getValue();
    }
}
