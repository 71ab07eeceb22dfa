/*
 * Boots the whole application on a random port for integration tests and loads stubs/example.json
 * once into DATA, from which subclasses take their ids and request bodies. Before each test class
 * a Python process from stubs/hosts/run.py is started and awaited, and after the class it is
 * stopped. Tests send requests through call, which fetches a fresh bearer token holding the named
 * actions for each request. They read playbook records with ansibleRecord from the temporary
 * directory the application is told to use.
 */
package io.taltenor.sds;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.RestTemplate;

/**
 * Runs the service against the stand-in hosts of stubs/, started with stubs/example.json for each
 * test class, so that every class sees the example data as it is.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "salt.polling.minion-ping.max-retries=3",
        "salt.polling.minion-ping.polling-delay=PT0.2S",
        "ANSIBLE_WORK_DIR=stubs/ansible"})
public abstract class AbstractServiceTest {

    // Declared before DATA because static fields are initialised in text order and read needs
    // MAPPER; placed below DATA, read would meet a null mapper and the class would fail to load.
    protected static final ObjectMapper MAPPER = new ObjectMapper();
    protected static final JsonNode DATA = read("stubs/example.json");
    protected static final String NETWORK_ID = DATA.at("/networks/0/id").asText();
    // Hosts are used by position: 0 belongs to the controller, and 1 and 2 to edge routers 0 and
    // 1, as edgeRouter(index) pairs them with index + 1.
    protected static final String CONTROLLER_HOST_ID = DATA.at("/hosts/0/id").asText();
    protected static final String ROUTER_ONE_HOST_ID = DATA.at("/hosts/1/id").asText();
    /** The host whose minion does not answer. */
    protected static final String ROUTER_TWO_HOST_ID = DATA.at("/hosts/2/id").asText();
    protected static final Path TMPDIR = temporaryDirectory();

    private static Process hosts;

    static {
        // Set while the class loads, before the Spring context starts, to aim the AWS SDK at the
        // local endpoint on port 8094 that the backup and DNS tests also query.
        System.setProperty("aws.endpointUrl", "http://127.0.0.1:8094");
        System.setProperty("aws.region", "us-east-1");
        System.setProperty("aws.accessKeyId", "stand-in");
        System.setProperty("aws.secretAccessKey", "stand-in");
    }

    @Autowired
    protected TestRestTemplate rest;

    // Hands the application the temporary directory and a key path inside it, the places where
    // ansibleRecord and the controller tests look.
    @DynamicPropertySource
    static void temporaryFiles(DynamicPropertyRegistry registry) {
        registry.add("TMPDIR", TMPDIR::toString);
        registry.add("ANSIBLE_PRIVATE_KEY_FILE_LOC", () -> TMPDIR.resolve("ansible.key").toString());
    }

    @BeforeAll
    static void startHosts() throws IOException {
        // Standard error is merged so that any error text printed before the ready line passes
        // through the same reading loop.
        hosts = new ProcessBuilder("python3", "stubs/hosts/run.py", "stubs/example.json")
                .redirectErrorStream(true).start();
        var output = new BufferedReader(new InputStreamReader(hosts.getInputStream()));
        // Blocks until the ready line arrives; a null line means the output ended first, so the
        // condition lets null into the body, which fails the class rather than looping forever.
        for (String line = output.readLine(); line == null || !line.equals("stand-in hosts ready"); line = output.readLine()) {
            if (line == null) {
                throw new IllegalStateException("The stand-in hosts did not start");
            }
        }
    }

    @AfterAll
    static void stopHosts() throws InterruptedException {
        // destroy only asks the process to end; waitFor then blocks until it has, so it is gone
        // before the next class starts another.
        hosts.destroy();
        hosts.waitFor();
    }

    /** A bearer token from the auth stand-in holding these actions. */
    protected static String token(String... actions) {
        var answer = new RestTemplate().postForObject("http://localhost:8091/auth/token",
                Map.of("permissions", List.of(actions)), JsonNode.class);
        return answer.get("token").asText();
    }

    protected ResponseEntity<JsonNode> call(HttpMethod method, String path, Object body, String... actions) {
        var headers = new HttpHeaders();
        headers.setBearerAuth(token(actions));
        return rest.exchange(path, method, new HttpEntity<>(body, headers), JsonNode.class);
    }

    /**
     * What the stand-in playbook recorded of its last run on the host, removed once read so that
     * the next read sees a new run.
     */
    protected static JsonNode ansibleRecord(String playbook, String hostName) throws IOException {
        // For example ziti_controller-Example-Controller.json; finally deletes the file even if
        // parsing fails, and a missing file ends in the delete's NoSuchFileException.
        var record = TMPDIR.resolve(playbook + "-" + hostName + ".json");
        try {
            return MAPPER.readTree(record.toFile());
        } finally {
            Files.delete(record);
        }
    }

    protected static JsonNode network() {
        return DATA.at("/networks/0");
    }

    /** The example controller with its host embedded, as a request carries it. */
    protected static ObjectNode controller() {
        // deepCopy keeps DATA unchanged when callers put into the result; the embedded host node
        // is not copied.
        return ((ObjectNode) DATA.at("/networkControllers/0").deepCopy()).set("host", DATA.at("/hosts/0"));
    }

    /** An example edge router (0 or 1) with its host embedded. */
    protected static ObjectNode edgeRouter(int index) {
        return ((ObjectNode) DATA.at("/edgeRouters/" + index).deepCopy()).set("host", DATA.at("/hosts/" + (index + 1)));
    }

    protected static ObjectNode body(Object... keysAndValues) {
        var body = MAPPER.createObjectNode();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Reads the arguments as key and value pairs: body("value", "proof", "nodeType", "NC")
            // gives {"value":"proof","nodeType":"NC"}; a repeated key keeps its last value.
            body.set((String) keysAndValues[i], MAPPER.valueToTree(keysAndValues[i + 1]));
        }
        return body;
    }

    private static JsonNode read(String path) {
        try {
            return MAPPER.readTree(new File(path));
        } catch (IOException e) {
            // A static field initializer cannot throw checked exceptions, so the failure is
            // rethrown unchecked and the class fails to load.
            throw new IllegalStateException(e);
        }
    }

    private static Path temporaryDirectory() {
        try {
            return Files.createTempDirectory("sds-test");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
