package com.syrobex.common.utilities.lib;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * MetricsHelper is a set of common methods that can be shared by different components that gather metrics data.
 */
public interface MetricsHelper {
    /**
     * This methods enriches the metrics that are inside a {@link CollectorRegistry} by decorating them with
     * additional metadata that can be used, for example, to tell where each metric was running (if you want to
     * aggregate metrics that were produced by many different nodes in the network, you can use the
     * {@code decorateMetricFamilySamples} method to enrich them with the node name).
     *
     * @param registry the registry that contains the metrics you want to decorate
     * @param labels a {@link Map} with the keys being the names of the attributes to be added as extra metadata, and
     *               the values being the values corresponding to each field
     * @return a new {@link List} with the decorated metrics
     */
    List<Collector.MetricFamilySamples> decorateMetricFamilySamples(CollectorRegistry registry, Map<String, String> labels);

    /**
     * Returns a prometheus-formatted string with all the metric families in {@code samples}
     *
     * @param samples the metric families you want to dump
     * @return a string representation of {@code samples}
     */
    String dumpAllMetricFamilies(List<Collector.MetricFamilySamples> samples);

    /**
     * Returns a simple name for the fully-qualified name passed as the {@code fullName} argument.
     *
     * @param fullName the fully-qualified name to be simplified
     * @return a simplified representation of the {@code fullName}
     */
    String simpleName(String fullName);

    /**
     * Returns a set with the names of the throwable's class and the classes of all of its causes
     * (transitively, following the cause chain).
     *
     * @param t the exception whose cause chain you want to dump
     * @return a {@link Set} containing the exception class and the classes of all of its causes
     */
    Set<String> exceptionClasses(Throwable t);

    /**
     * Returns all different combinations of label values inside {@code samples} whose samples match {@code filter}.
     *
     * @param samples a {@link List} of {@link Collector.MetricFamilySamples}
     * @param filter a {@link Predicate} used to determine which samples are going to be important to scan for existing
     *               label values -- you only want to scan for existing values for the labels you are interested in
     * @return all different combinations of label values inside {@code samples} whose samples match {@code filter}
     */
    Set<List<String>> existingLabelValues(List<Collector.MetricFamilySamples> samples,
            Predicate<Collector.MetricFamilySamples.Sample> filter);
}
