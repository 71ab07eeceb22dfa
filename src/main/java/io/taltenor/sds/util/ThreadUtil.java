/*
 * Carries the caller's tracing span and SLF4J MDC map over to code that runs later, usually on
 * another thread. Each overload reads both values when the wrapper is built, not when it runs. The
 * returned wrapper installs the MDC copy, makes the span current for the duration of the call, and
 * then delegates. The MDC is not put back after the call, so the thread that runs the wrapper
 * keeps the copied map afterwards.
 */
package io.taltenor.sds.util;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.Tracer;

import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.MDC;

public class ThreadUtil {

    /**
     * Private constructor: only the static wrappers are meant to be used.
     */
    private ThreadUtil() {
    }

    public static Runnable withTrace(Tracer tracer, Runnable runnable) {
        // Captured on the building thread, so build the wrapper before handing it to an executor.
        Span span = tracer.currentSpan();
        Map<String, String> mdc = MDC.getCopyOfContextMap();
        return () -> {
            // getCopyOfContextMap can return null when no MDC values are set, so an empty map
            // replaces it and clears any context left on the worker thread.
            MDC.setContextMap(Optional.ofNullable(mdc).orElse(Map.of()));
            // Try-with-resources closes the scope on normal return and on exception, which ends
            // the span's current status on this thread.
            try (Tracer.SpanInScope scope = tracer.withSpan(span)) {
                runnable.run();
            }
        };
    }

    /**
     * Works the same way as the Runnable overload, and the result passes straight through.
     */
    public static <T, U> Function<T, U> withTrace(Tracer tracer, Function<T, U> function) {
        Span span = tracer.currentSpan();
        Map<String, String> mdc = MDC.getCopyOfContextMap();
        return (t) -> {
            MDC.setContextMap(Optional.ofNullable(mdc).orElse(Map.of()));
            try (Tracer.SpanInScope scope = tracer.withSpan(span)) {
                return function.apply(t);
            }
        };
    }

    public static <T> Consumer<T> withTrace(Tracer tracer, Consumer<T> consumer) {
        Span span = tracer.currentSpan();
        Map<String, String> mdc = MDC.getCopyOfContextMap();
        return (t) -> {
            MDC.setContextMap(Optional.ofNullable(mdc).orElse(Map.of()));
            try (Tracer.SpanInScope scope = tracer.withSpan(span)) {
                consumer.accept(t);
            }
        };
    }

    public static <T> Predicate<T> withTrace(Tracer tracer, Predicate<T> predicate) {
        Span span = tracer.currentSpan();
        Map<String, String> mdc = MDC.getCopyOfContextMap();
        return (t) -> {
            MDC.setContextMap(Optional.ofNullable(mdc).orElse(Map.of()));
            try (Tracer.SpanInScope scope = tracer.withSpan(span)) {
                return predicate.test(t);
            }
        };
    }

    public static <U> Supplier<U> withTrace(Tracer tracer, Supplier<U> supplier) {
        Span span = tracer.currentSpan();
        Map<String, String> mdc = MDC.getCopyOfContextMap();
        return () -> {
            MDC.setContextMap(Optional.ofNullable(mdc).orElse(Map.of()));
            try (Tracer.SpanInScope scope = tracer.withSpan(span)) {
                return supplier.get();
            }
        };
    }

    /**
     * The two-argument form works the same way, passing both arguments in order.
     */
    public static <T, U, R> BiFunction<T, U, R> withTrace(Tracer tracer, BiFunction<T, U, R> function) {
        Span span = tracer.currentSpan();
        Map<String, String> mdc = MDC.getCopyOfContextMap();
        return (t, u) -> {
            MDC.setContextMap(Optional.ofNullable(mdc).orElse(Map.of()));
            try (Tracer.SpanInScope scope = tracer.withSpan(span)) {
                return function.apply(t, u);
            }
        };
    }
}
