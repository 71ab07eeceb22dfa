/*
 * Builds the beans this service depends on and adds Semver support to JSON and to request binding.
 * The RestTemplateBuilder feeds the RestServiceClient. That client, the Auth0 validator and the
 * authTaskScheduler then feed the InterServiceTokenProvider. The S3 client, presigner and backup
 * storage beans are suppliers, so each get() reads the external AWS secret from SecretManager and
 * builds new S3 objects. Those three beans and the parameter store are not created under the
 * "test" profile.
 */
package io.taltenor.sds.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.vdurmont.semver4j.Semver;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.TraceContext;
import io.micrometer.tracing.Tracer;
import io.taltenor.auth.client.midleware.Auth0JwtValidator;
import io.taltenor.auth.client.midleware.InterServiceTokenProvider;
import io.taltenor.common.util.RestServiceClient;
import io.taltenor.common.util.cloud.aws.parameterstore.AwsV2ParameterStoreTemplate;
import io.taltenor.common.util.cloud.aws.storage.AwsV2StorageTemplate;
import io.taltenor.common.util.cloud.parameterstore.ParameterStoreTemplate;
import io.taltenor.common.util.cloud.storage.StorageTemplate;
import io.taltenor.common.util.converter.SemverFormatter;
import io.taltenor.common.util.jackson.SemverDeserializer;
import io.taltenor.common.util.jackson.SemverSerializer;
import io.taltenor.common.util.logging.DiagnosticsServletFilter;
import io.taltenor.sds.service.SecretManager;

import jakarta.annotation.PostConstruct;

import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.web.client.RestTemplateBuilderConfigurer;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.format.FormatterRegistry;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;

@Configuration
public class ServerConfiguration implements WebMvcConfigurer {

  @Autowired
  private ObjectMapper objectMapper;

  @PostConstruct
  public void init() {
    // Runs once after injection and changes the shared ObjectMapper itself, so JSON bodies read or
    // written with it can carry Semver fields such as the upgrade targetVersion.
    this.objectMapper.registerModule(new SimpleModule()
        .addDeserializer(Semver.class, new SemverDeserializer())
        .addSerializer(Semver.class, new SemverSerializer()));
  }

  @Bean
  Auth0JwtValidator auth0JwtValidator(@Value("${io.taltenor.auth.provider.auth0.issuer}") String issuer,
      @Value("${io.taltenor.auth.provider.auth0.audience}") String audience) {
    return new Auth0JwtValidator(issuer, audience, false /*devMode*/);
  }

  @Bean
  public RestServiceClient restServiceClient(RestTemplateBuilder restTemplateBuilder) {
    return new RestServiceClient(restTemplateBuilder);
  }

  @Bean
  public RestTemplateBuilder restTemplateBuilder(RestTemplateBuilderConfigurer restTemplateBuilderConfigurer)
  {
    // Starts from a new builder and lets Spring Boot's configurer apply its usual customizations,
    // such as message converters, before the RestServiceClient uses it.
    return restTemplateBuilderConfigurer
        .configure(new RestTemplateBuilder());
  }

  @Bean
  public InterServiceTokenProvider interServiceTokenProvider(
      @Value("${provider.auth0.clientId}") String clientId,
      @Value("${provider.auth0.clientSecret}") String clientSecret,
      RestServiceClient restServiceClient,
      Auth0JwtValidator auth0JwtValidator,
      @Value("${io.taltenor.auth.serviceUrl}") String authServiceUrl,
      @Qualifier("authTaskScheduler") TaskScheduler taskScheduler) {
    // Client id and secret are read once at startup and handed over as suppliers of those fixed
    // values; the qualifier selects the authTaskScheduler bean below.
    return new InterServiceTokenProvider(taskScheduler, () -> clientId,
        () -> clientSecret, restServiceClient, auth0JwtValidator, authServiceUrl);
  }

  @Bean
  public DiagnosticsServletFilter diagnosticsServletFilter(
      @Value("${spring.application.name}")String applicationName,
      @Value("${build.project.version}")String buildVersion,
      @Value("${build.timestamp}")String buildTimestamp)
  {
    // Under this pattern, /any/minions/data/file matches the first alternative and /data/file
    // matches the second.
    var dsf = new DiagnosticsServletFilter(applicationName, buildVersion,
        buildTimestamp, "\\/.*?\\/minions\\/data\\/.*?|\\/data\\/.*?"); // Pattern of excluded request paths
    dsf.setAcceptNfHeaders(true);
    return dsf;
  }

  /**
   * Tasks fill the core threads first, then the queue, and only then extra threads up to the
   * maximum; with the defaults 10, 50 and 100, the 61st concurrent task starts an 11th thread and
   * the 151st is rejected.
   */
  @Bean(name = "ThreadExecutor")
  public Executor asyncTaskExecutorService(@Value("${threadpool.poolSize:10}") int poolSize,
      @Value("${threadpool.queueCapacity:50}") int queueCapacity,
      @Value("${threadpool.maxPoolSize:100}") int maxPoolSize) {
    ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    executor.setCorePoolSize(poolSize);
    executor.setMaxPoolSize(maxPoolSize);
    executor.setQueueCapacity(queueCapacity);
    executor.setThreadNamePrefix("ThreadExecutor-");
    executor.initialize();

    return executor;
  }

  /**
   * Lets request parameters and path variables of type Semver be converted from their text form.
   */
  public void addFormatters(FormatterRegistry registry) {
    registry.addFormatter(new SemverFormatter());
  }

  @Bean
  public ThreadPoolTaskScheduler authTaskScheduler(
      @Value("${auth.threadpool.poolSize:2}") int poolSize) {
    // Separate pool of two threads by default, named apart from the ThreadExecutor pool.
    var scheduler = new ThreadPoolTaskScheduler();
    scheduler.setPoolSize(poolSize);
    scheduler.setThreadNamePrefix("AuthTaskExecutor-");
    scheduler.initialize();
    return scheduler;
  }

  @Bean
  @Profile("!test")
  public Supplier<StorageTemplate> backupStorageTemplate(
      Supplier<S3Client> s3Client,
      Supplier<S3Presigner> presigner,
      @Value("${io.taltenor.sds.backup.bucket-name}")
          String bucketName) {
    // Each get() builds a new template and calls both inner suppliers again, so every call
    // re-reads the AWS secret and fails as they do when it is absent.
    return () -> AwsV2StorageTemplate.builder()
        .bucket(bucketName)
        .client(s3Client.get())
        .presigner(presigner.get())
        .build();
  }

  @Bean
  @Profile("!test")
  public Supplier<S3Client> s3Client(
      @Value("${cloud.aws.region.static:us-east-1}")
          String awsRegion,
      SecretManager secretManager) {
    // Each get() builds a new client from the current secret in the configured region, us-east-1
    // when unset; an empty secret makes orElseThrow throw NoSuchElementException.
    return () -> secretManager.getExternalAwsSecret().map(awsSecret ->
            S3Client.builder()
            .region(Region.of(awsRegion))
            .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                awsSecret.getAccessKey(),
                awsSecret.getSecretKey()
            ))).build())
        .orElseThrow();
  }

  @Bean
  @Profile("!test")
  public Supplier<S3Presigner> presigner(
      @Value("${cloud.aws.region.static:us-east-1}")
          String awsRegion,
      SecretManager secretManager) {
    // Same lookup as the S3 client, but an absent secret throws IllegalArgumentException with a
    // message instead.
    return () -> secretManager.getExternalAwsSecret().map(awsSecret ->
            S3Presigner.builder()
                .region(Region.of(awsRegion))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                    awsSecret.getAccessKey(),
                    awsSecret.getSecretKey()
                ))).build())
        .orElseThrow(() -> new IllegalArgumentException("Unable to read external account secrets"));
  }

  @Bean
  public Supplier<String> traceIdSupplier(Tracer tracer) {
    // Returns null as soon as any step is missing, for example when no span is active.
    return () -> Optional.ofNullable(tracer)
        .map(Tracer::currentSpan)
        .map(Span::context)
        .map(TraceContext::traceId)
        .orElse(null);
  }

  @Bean
  @Profile("!test")
  public ParameterStoreTemplate parameterTemplate(
      @Value("${cloud.aws.region.static:us-east-1}") String awsRegion,
      @Value("${parameter-store.max-retries:15}") int maxRetryAttempts) {
    return new AwsV2ParameterStoreTemplate(awsRegion, maxRetryAttempts);
  }
}
