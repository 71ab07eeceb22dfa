// Stand-in for the maker's common library: reads a Semver from its text.
package io.taltenor.common.util.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;

public class SemverDeserializer extends JsonDeserializer<Semver> {

    @Override
    public Semver deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        return new Semver(parser.getValueAsString());
    }
}
