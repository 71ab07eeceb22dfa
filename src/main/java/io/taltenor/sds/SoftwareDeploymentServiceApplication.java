/*
 * Starts the Spring Boot application with view processing enabled and JDBC data source
 * auto-configuration excluded.
 */
package io.taltenor.sds;

import io.taltenor.common.util.view.EnableViewProcessing;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;

import reactor.core.publisher.Hooks;

@EnableViewProcessing
@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class})
public class SoftwareDeploymentServiceApplication {

    public static void main(String[] args) {
        // Enabled before the context starts, so values registered for context propagation follow
        // Reactor pipelines across thread switches.
        Hooks.enableAutomaticContextPropagation();
        SpringApplication.run(SoftwareDeploymentServiceApplication.class, args);
    }

}
