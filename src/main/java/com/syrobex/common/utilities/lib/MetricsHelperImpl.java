/*
 * Helpers for Prometheus client samples. One copies every metric family in a registry with extra
 * labels appended, and another renders a list of families in the text exposition format. Another
 * gathers the distinct label-value lists of samples that pass a filter. The rest shorten class
 * names, including those of every exception in a cause chain, for use as label values.
 */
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

class MetricsHelperImpl implements MetricsHelper
{
    @Inject
    MetricsHelperImpl()
    {
    }

    @Override
    public List<Collector.MetricFamilySamples> decorateMetricFamilySamples(CollectorRegistry aRegistry, Map<String, String> aExtraLabels)
    {
        // Builds new label lists and sample objects, so the registry's own samples are left as
        // they were. Extra labels go after the existing ones, in the map's iteration order. For
        // example, names [method] with values [GET], plus {host: a}, give [method, host] with
        // [GET, a]. Duplicate label names are not checked.
        Enumeration<Collector.MetricFamilySamples> metricFamilySamples = aRegistry.metricFamilySamples();
        List<Collector.MetricFamilySamples> newMetricsFamilySamples = new ArrayList<>();
        while(metricFamilySamples.hasMoreElements())
        {
            Collector.MetricFamilySamples mfs = metricFamilySamples.nextElement();
            List<Collector.MetricFamilySamples.Sample> samples = new ArrayList<>(mfs.samples.size());
            for(Collector.MetricFamilySamples.Sample sample : mfs.samples)
            {
                List<String> labelNames = new ArrayList<>(sample.labelNames.size() + aExtraLabels.size());
                labelNames.addAll(sample.labelNames);
                List<String> labelValues = new ArrayList<>(sample.labelValues.size() + aExtraLabels.size());
                labelValues.addAll(sample.labelValues);
                for(Map.Entry<String, String> label : aExtraLabels.entrySet())
                {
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
    public String dumpAllMetricFamilies(List<Collector.MetricFamilySamples> aSamples)
    {
        // The writer starts with a 1048576-character buffer, which limits regrowth for large
        // dumps. StringWriter does no real I/O, so the checked IOException is rethrown as
        // unchecked.
        try(StringWriter writer = new StringWriter(1048576))
        {
            TextFormat.write004(
                writer,
                Iterators.asEnumeration(aSamples.iterator()));
            return writer.toString();
        }
        catch(IOException e)
        {
            throw new IllegalStateException("StringWriter is not expected to throw any IOException", e);
        }
    }

    /**
     * Null or empty input is returned unchanged. Otherwise the text after the last '$' is kept, or
     * failing that the text after the last '.'. A separator at index 0 or at the end is ignored.
     * For example, "a.b.Outer$Inner" gives "Inner", "pkg.Cls" gives "Cls", and "Foo." stays
     * "Foo.".
     */
    @Override
    public String simpleName(String aName)
    {
        if(Strings.isNullOrEmpty(aName))
        {
            return aName;
        }
        int dollar = aName.lastIndexOf('$');
        if(dollar > 0 && dollar < aName.length() - 1)
        {
            return aName.substring(dollar + 1);
        }

        int lastDot = aName.lastIndexOf('.');
        if(lastDot > 0 && lastDot < aName.length() - 1)
        {
            return aName.substring(lastDot + 1);
        }

        return aName;
    }

    @Override
    public Set<String> exceptionClasses(
        Throwable aThrowable)
    {
        Set<String> result = new HashSet<>();

        // Follows getCause until it returns null. The set keeps each class name once, so a chain
        // of two IOExceptions yields one entry. Anonymous classes have an empty simple name, which
        // is added as "".
        for(Throwable cause = aThrowable; cause != null; cause = cause.getCause())
        {
            result.add(simpleName(cause.getClass().getSimpleName()));
        }

        return result;
    }

    @Override
    public Set<List<String>> existingLabelValues(List<Collector.MetricFamilySamples> aFamilies, Predicate<Collector.MetricFamilySamples.Sample> aFilter)
    {
        // The set holds the samples' own label-value lists, not copies. Equal lists from different
        // families or samples merge into one entry by list equality.
        Set<List<String>> labels = new HashSet<>();
        for(Collector.MetricFamilySamples family : aFamilies)
        {
            for(Collector.MetricFamilySamples.Sample sample : family.samples)
            {
                if(aFilter.test(sample))
                {
                    labels.add(sample.labelValues);
                }
            }
        }
        return labels;
    }
}
