/*
 * A HashMap of NetworkVersion values keyed by string, given a named type of its own.
 */
package io.taltenor.sds.service.version.domain;

import java.util.HashMap;

public class NetworkVersionMap extends HashMap<String, NetworkVersion> {
}
