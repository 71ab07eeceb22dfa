// Stand-in for the maker's common library: writes a Semver as its text.
package io.taltenor.common.util.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;

public class SemverSerializer extends JsonSerializer<Semver> {

    @Override
    public void serialize(Semver value, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeString(value.getValue());
    }
}
