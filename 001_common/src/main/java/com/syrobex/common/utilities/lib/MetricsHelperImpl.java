package com.syrobex.common.utilities.lib;

import com.google.common.base.Strings;
import com.google.common.collect.Iterators;
import com.google.inject.Inject;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

class MetricsHelperImpl implements MetricsHelper {

    @Inject
    MetricsHelperImpl() {

    }

    @Override
    public List<Collector.MetricFamilySamples> decorateMetricFamilySamples(CollectorRegistry registry, Map<String, String> labels) {
        Enumeration<Collector.MetricFamilySamples> metricFamilySamples = registry.metricFamilySamples();

        List<Collector.MetricFamilySamples> newMetricsFamilySamples = new ArrayList<>();

        while (metricFamilySamples.hasMoreElements()) {
            Collector.MetricFamilySamples mfs = metricFamilySamples.nextElement();
            List<Collector.MetricFamilySamples.Sample> samples = new ArrayList<>(mfs.samples.size());
            for (Collector.MetricFamilySamples.Sample sample : mfs.samples) {
                List<String> labelNames = new ArrayList<>(sample.labelNames.size() + labels.size());
                labelNames.addAll(sample.labelNames);
                List<String> labelValues = new ArrayList<>(sample.labelValues.size() + labels.size());
                labelValues.addAll(sample.labelValues);
                for (Map.Entry<String, String> label : labels.entrySet()) {
                    labelNames.add(label.getKey());
                    labelValues.add(label.getValue());
                }
                samples.add(new Collector.MetricFamilySamples.Sample(sample.name, labelNames, labelValues, sample.value));
            }
            newMetricsFamilySamples.add(new Collector.MetricFamilySamples(mfs.name, mfs.type, mfs.help, samples));
        }
        return newMetricsFamilySamples;
    }


    @Override
    public String dumpAllMetricFamilies(List<Collector.MetricFamilySamples> samples) {
        try (StringWriter writer = new StringWriter(1_048_576)) {
            TextFormat.write004(writer, Iterators.asEnumeration(samples.iterator()));
            return writer.toString();
        } catch (IOException e) {
            throw new IllegalStateException("StringWriter is not expected to throw any IOException", e);
        }
    }


    @Override
    public String simpleName(String fullName) {
        if(Strings.isNullOrEmpty(fullName)) {
            return fullName;
        }
        int dollar = fullName.lastIndexOf('$');
        if(dollar > 0 && dollar < fullName.length() - 1) {
            return fullName.substring(dollar + 1);
        }
        int lastDot = fullName.lastIndexOf('.');
        if(lastDot > 0 && lastDot < fullName.length() - 1) {
            return fullName.substring(lastDot + 1);
        }
        return fullName;
    }


    @Override
    public Set<String> exceptionClasses(Throwable t) {
        Set<String> result = new HashSet<>();
        for(Throwable cause = t; cause != null; cause = cause.getCause()) {
            result.add(simpleName(cause.getClass().getSimpleName()));
        }
        return result;
    }


    @Override
    public Set<List<String>> existingLabelValues(List<Collector.MetricFamilySamples> families,
            Predicate<Collector.MetricFamilySamples.Sample> filter) {
        Set<List<String>> labels = new HashSet<>();
        for(Collector.MetricFamilySamples family : families) {
            for(Collector.MetricFamilySamples.Sample sample : family.samples) {
                if(filter.test(sample)) {
                    labels.add(sample.labelValues);
                }
            }
        }
        return labels;
    }

}
