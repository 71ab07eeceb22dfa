/*
 * Runs Ansible playbooks as external ansible-playbook processes for subclasses and prepares the
 * files they need. The methods share files keyed by the inventory path: createInventoryFile makes
 * that path, nextLogFileName derives a numbered log name from it, and buildArgumentList writes
 * extra variables to the same path plus .json. runPlaybook writes a header into the log, then
 * appends the process output to it and returns the exit code. dumpAnsiblePlayRecapToLog reads the
 * .json file and the log back into the application log. Configuration comes from the Spring
 * Environment and is fixed once the wrapper is constructed.
 */
package io.taltenor.sds.ansible;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vdurmont.semver4j.Semver;

import io.taltenor.sds.service.SecretManager;
import io.taltenor.sds.service.core.domain.Host;
import io.taltenor.sds.service.core.domain.Network;
import io.taltenor.sds.service.core.domain.NetworkController;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import net.logstash.logback.argument.StructuredArguments;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;
import org.springframework.util.Assert;

@Slf4j
public abstract class AbstractAnsibleWrapper {

    private static final String SANDBOX = "sandbox";

    @Getter(AccessLevel.PUBLIC)
    private final Environment env;
    @Getter(AccessLevel.PUBLIC)
    private final String ansibleVerbosity;
    @Getter(AccessLevel.PUBLIC)
    private final Duration defaultProcessTimeout;
    @Getter(AccessLevel.PUBLIC)
    private final ObjectMapper objectMapper;
    @Getter(AccessLevel.PUBLIC)
    private final SecretManager secretManager;
    @Getter(AccessLevel.PUBLIC)
    private final String internalSdsServiceUrl;
    @Getter(AccessLevel.PUBLIC)
    private final String externalSdsServiceUrl;
    @Getter(AccessLevel.PUBLIC)
    private final String tempDir;
    @Getter(AccessLevel.PUBLIC)
    private final String privateKeyFileLocation;
    @Getter(AccessLevel.PUBLIC)
    private final String workDir;

    /**
     * Reads TMPDIR, ANSIBLE_PRIVATE_KEY_FILE_LOC and ANSIBLE_WORK_DIR once. A missing property
     * leaves its field null, and only the last two are checked, when buildArgumentList runs.
     */
    protected AbstractAnsibleWrapper(final Environment env,
                                     final String internalSdsServiceUrl,
                                     final String externalSdsServiceUrl,
                                     final Duration defaultProcessTimeout,
                                     final String ansibleVerbosity,
                                     final SecretManager secretManager) {

        this.env = env;
        // load configuration values
        this.tempDir = env.getProperty("TMPDIR");
        this.privateKeyFileLocation = env.getProperty("ANSIBLE_PRIVATE_KEY_FILE_LOC");
        this.workDir = env.getProperty("ANSIBLE_WORK_DIR");
        // load script arguments
        this.defaultProcessTimeout = defaultProcessTimeout;
        this.ansibleVerbosity = ansibleVerbosity;

        this.internalSdsServiceUrl = internalSdsServiceUrl;
        this.externalSdsServiceUrl = externalSdsServiceUrl;

        this.secretManager = secretManager;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Each of the two reads has its own try, so a missing extra vars file still lets the play log
     * be dumped. Failures are logged and never thrown.
     */
    protected void dumpAnsiblePlayRecapToLog(String logFileName, String invFileName) {
        final var fileName = invFileName + ".json";
        try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)))) {
            final var sj = new StringJoiner(System.lineSeparator());
            stdInput.lines().iterator().forEachRemaining(sj::add);
            final var output = JsonOutputObfuscator.clean(sj.toString());
            log.warn("Dumping Ansible extra_vars fileName: {}. Contents: {}", fileName, output);
        } catch (Exception e) {
            log.warn("exception while dumping Ansible extra_vars file.", e);
        }
        log.warn("Dumping Ansible Play Recap logFileName: {}", logFileName);
        try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(new FileInputStream(logFileName)))) {
            // Each log line becomes its own warning with a line_number key, and the count starts
            // at 1 because withCounter starts there.
            stdInput.lines().iterator().forEachRemaining(
                    withCounter((integer, s) -> log.warn(s, StructuredArguments.keyValue("line_number", integer))));
        } catch (Exception e) {
            log.warn("exception while dumping Ansible play recap to log.", e);
        }
    }

    @SneakyThrows
    protected int runPlaybook(String playbookName, Duration timeout, String username, String invFileName, String logFileName, Map<String, Object> extraVars,
                              Set<String> tags) {
        // 999 stays the result unless the process exits within the wait.
        int exitValue = 999;
        final var logFile = (new File(logFileName));
        log.info("Running Ansible playbook: {}. Log file at: {}", playbookName, logFileName);
        // Building the argument list also writes the extra vars file, so that file exists before
        // the process starts.
        final var argList = buildArgumentList(playbookName, username, invFileName, extraVars, tags);
        // The header truncates the log file and the process output is appended after it, so the
        // header must be written first.
        writeLogHeader(logFile, argList);
        if (log.isDebugEnabled()) {
            log.debug("Running Ansible Command: {}", String.join(" ", argList));
        }

        ProcessBuilder pb = new ProcessBuilder(argList);
        log.debug("Setting up work directory: {}", workDir);
        pb.directory(new File(workDir));
        File outputFile = new File(logFileName);
        // With stderr merged into stdout, both streams land in the same log as they are produced.
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(outputFile));
        Process process = pb.start();
        assert pb.redirectInput() == ProcessBuilder.Redirect.PIPE;
        assert pb.redirectOutput().file() == outputFile;
        assert process.getInputStream().read() == -1;

        // A null timeout falls back to the default, so for example a default of
        // Duration.ofMinutes(10) gives a 600 second wait.
        final var processTimeoutSeconds = Optional.ofNullable(timeout)
                .map(Duration::toSeconds)
                .orElse(defaultProcessTimeout.toSeconds());
        log.info("Waiting for exit value for process {}, max wait time {} seconds", process.pid(), processTimeoutSeconds);
        try {
            // waitFor returns false on timeout without stopping the process, which is why destroy
            // is called explicitly.
            if (process.waitFor(processTimeoutSeconds, TimeUnit.SECONDS)) {
                exitValue = process.exitValue();
                log.info("Ansible execution exit code: {}", exitValue);
            } else {
                log.warn("Process max wait time of {} seconds expired", processTimeoutSeconds);
                process.destroy();
            }
        } catch (InterruptedException e) {
            log.error("Ansible execution exception, destroying process", e);
            process.destroy();
            // Sets the interrupt flag again, because catching InterruptedException cleared it, so
            // callers can still see the interrupt.
            Thread.currentThread().interrupt();
        }
        return exitValue;
    }

    /**
     * Opens the log with append set to false, so any earlier content under this name is replaced
     * by the header.
     */
    private void writeLogHeader(File logFile, List<String> argList) throws IOException {
        final var fos = new FileOutputStream(logFile, false);
        final var bw = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
        final var writer = new PrintWriter(bw);
        writer.println("**********************************");
        writer.println("Starting TalteNor configuration via Ansible");
        writer.println("Ansible work dir: " + workDir);
        writer.println("Ansible command: ");
        writer.println(String.join(" ", argList));
        writer.println("**********************************");
        writer.close();
        bw.close();
    }

    /**
     * Produces, for example, ansible-playbook -i /tmp/x.inventory -u admin --private-key /keys/id
     * -b --extra-vars @/tmp/x.inventory.json --tags a,b -v site.yml. The options come first and
     * the playbook name last.
     */
    private List<String> buildArgumentList(String playbookName, String username, String invFileName, Map<String, Object> extraVars, Set<String> tags) throws IOException {
        Assert.notNull(privateKeyFileLocation, "ANSIBLE_PRIVATE_KEY_FILE_LOC is not set");
        Assert.notNull(workDir, "ANSIBLE_WORK_DIR is not set");

        List<String> argList = new ArrayList<>();
        argList.add("ansible-playbook"); //ansible playbook executable
        argList.add("-i"); //ansible inventory name argument
        argList.add(invFileName); // inventory file path
        argList.add("-u"); // ansible user name argument
        argList.add(username);
        argList.add("--private-key");
        argList.add(privateKeyFileLocation);  // private key used to SSH to hosts in the inventory file
        argList.add("-b"); // elevate privileges
        // The @ prefix makes ansible-playbook read the variables from the file, which keeps their
        // values out of the command written to the log header.
        if(MapUtils.isNotEmpty(extraVars)) {
            final var extraVarsFileName = invFileName + ".json";
            log.debug("Writing extra_vars to {}", extraVarsFileName);
            final var fileWriter = new FileWriter(extraVarsFileName, false);
            objectMapper.writeValue(fileWriter, extraVars);
            argList.add("--extra-vars");
            argList.add("@" + extraVarsFileName);
        }
        // Tags are joined with commas in the set's iteration order.
        if(CollectionUtils.isNotEmpty(tags)) {
            argList.add("--tags");
            argList.add(String.join(",",tags));
        }
        // The configured verbosity is passed as a single argument such as -vvv; without it, -v is
        // used.
        argList.add(Optional.ofNullable(ansibleVerbosity).orElse("-v"));
        argList.add(playbookName);
        return argList;
    }

    /**
     * Builds the variables shared by playbooks. Names, IPs, URLs and domain names go through
     * ArgumentValidator and throw IllegalArgumentException when invalid, and a missing network
     * secret throws IllegalStateException.
     */
    protected Map<String, Object> getCommonVars(Network network, NetworkController networkController, Host networkControllerHost, Host newHost) {
        final var extraVars = new HashMap<String, Object>();

        if (networkController.getDomainName() != null) {
            extraVars.put("network_controller_dns", ArgumentValidator.assertValidDomainName(networkController.getDomainName()));
        }

        String sdsPassword = secretManager.getNetworkSecret(network.getId())
                .map(SecretManager.NetworkSecret::getSdsPassword)
                .orElseThrow(() -> new IllegalStateException("Unable to get SDS password for network " + network.getId()));
        extraVars.put("sds_password", sdsPassword);
        extraVars.put("app_environment", getEnvironment());

        extraVars.put("sds_internal_service_url", ArgumentValidator.assertValidURL(internalSdsServiceUrl));
        extraVars.put("sds_external_service_url", ArgumentValidator.assertValidURL(externalSdsServiceUrl));
        // The controller's version takes precedence over the network's. semver4j drops the suffix
        // and build, so 7.3.1-rc.1+42 becomes 7.3.1.
        extraVars.put("product_release", Optional.ofNullable(networkController.getProductVersion()).orElse(network.getProductVersion()).withClearedSuffixAndBuild().getValue());

        extraVars.put("product_major_release", "7");
        extraVars.put("network_id", networkController.getNetworkId().toString());
        extraVars.put("network_name", ArgumentValidator.assertValidName(network.getName()));
        extraVars.put("network_group_id", network.getNetworkGroupId().toString());

        extraVars.put("network_controller_ip", ArgumentValidator.assertValidIP(networkControllerHost.getIpAddress()));
        extraVars.put("network_controller_id", networkController.getId().toString());
        extraVars.put("edge_management_port", networkController.getPort().toString());
        extraVars.put("provider_id", newHost.getProviderInstanceId());
        extraVars.put("provider_name", newHost.getProvider().toString());
        extraVars.put("host_id", newHost.getId().toString());

        // The check reads the network's version, not the controller's: 7.9.0 gives false and 8.1.0
        // gives true.
        extraVars.put("cloud_ziti", network.getProductVersion().isGreaterThanOrEqualTo(new Semver("8.0.0")));

        // ansible_port is set only when the controller host has an SSH port; otherwise Ansible's
        // default port applies.
        if(networkControllerHost.getSshPort() != null){
            extraVars.put("ansible_port", networkControllerHost.getSshPort().toString());
        }

        // When the stored flags are null, HA is off and the node counts as primary.
        extraVars.put("ha_enabled", Optional.ofNullable(network.getHaEnabled()).orElse(false));
        extraVars.put("ha_primary_node", Optional.ofNullable(networkController.getHaPrimaryNode()).orElse(true));
        return extraVars;
    }

    /**
     * Profiles are checked from production down to development, so with both staging and
     * development active the result is staging. With none of the four active, the result is
     * sandbox.
     */
    public String getEnvironment() {
        if (env.acceptsProfiles(Profiles.of("production"))) {
            return "production";
        } else if (env.acceptsProfiles(Profiles.of("staging"))) {
            return "staging";
        } else if (env.acceptsProfiles(Profiles.of(SANDBOX))) {
            return SANDBOX;
        } else if (env.acceptsProfiles(Profiles.of("development"))) {
            return "development";
        } else {
            // no known profile active, fall back to 'sandbox'
            log.warn("No known profile available, defaulting to '{}'", SANDBOX);
            return SANDBOX;
        }
    }
    /**
     * Each pair becomes two lines, name then value, and one blank line ends the file; an empty
     * list writes only that blank line. A random UUID under tempDir gives each call its own file.
     */
    protected String createInventoryFile(List<InventoryPair> pairs) throws IOException {
        String inventoryFileName = String.format("%s%s%s.inventory", tempDir, File.separator, UUID.randomUUID());
        PrintWriter invWriter = new PrintWriter(inventoryFileName, StandardCharsets.UTF_8);
        pairs.forEach(pair -> {
            invWriter.println(pair.getName());
            invWriter.println(pair.getValue());
        });
        invWriter.println();
        invWriter.close();
        return inventoryFileName;
    }

    /**
     * The key file is created limited to owner read and write before the key is written. This needs
     * a POSIX file system; elsewhere createFile throws UnsupportedOperationException.
     */
    protected String createSSHPrivateKeyFile(String privateKey) throws IOException {
        // createFile fails if the file already exists, and the random UUID name keeps it from
        // clashing with an earlier key.
        String keyFileName = String.format("%s%s%s.key", tempDir, File.separator, UUID.randomUUID());
        Files.createFile(new File(keyFileName).toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        PrintWriter keyWriter = new PrintWriter(keyFileName, StandardCharsets.UTF_8);
        keyWriter.write(privateKey);
        // A trailing newline ends the key's last line.
        keyWriter.println();
        keyWriter.close();

        return keyFileName;
    }

    /**
     * Tries inventory.00.log upward and returns the first unused name; with .00 and .01 present it
     * returns .02. The search stops at .99 and returns that name even if the file exists.
     */
    protected String nextLogFileName(String invFileName) {
        int i = 0;
        final var format = "%s.%02d.log";
        String logFileName = String.format(format, invFileName, i);
        File logFile = new File(logFileName);
        while (logFile.exists() && i < 99) {
            logFileName = String.format(format, invFileName, ++i);
            logFile = new File(logFileName);
        }
        return logFileName;
    }

    @Value
    @Builder
    protected static class InventoryPair {
        String name;
        String value;
    }

    /**
     * Utility method for counting iterations in a resource stream processor.
     *
     * @param consumer receives the incrementing counter as the first argument
     *                 and the item from the stream as the second argument.
     *
     * @param <T> the type of the items in the stream.
     * @return the resulting consumer, that is to be called with each item within the stream.
     */
    public <T> Consumer<T> withCounter(BiConsumer<Integer, T> consumer) {
        // The counter lives inside the returned consumer, so each call to withCounter starts again
        // at 1. AtomicInteger lets the lambda update it.
        AtomicInteger counter = new AtomicInteger(1);
        return item -> consumer.accept(counter.getAndIncrement(), item);
    }
}
