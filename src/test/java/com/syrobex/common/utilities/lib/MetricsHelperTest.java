/*
 * Checks the metrics helper against a private Prometheus registry: samples get extra labels, the
 * decorated families are rendered as exposition text, and label values are collected per matching
 * sample. A second test covers class-name shortening and cause-chain collection. The helper comes
 * from the same two Guice modules the other tests use, and the fresh registry keeps counters in
 * the default registry out of the output.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Guice;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MetricsHelperTest {

    private final MetricsHelper mHelper =
            Guice.createInjector(new CommonUtilitiesModule(), new CommonStandardDeploymentModule())
                 .getInstance(MetricsHelper.class);

    @Test
    void decoratesSamplesDumpsThemAndListsLabelValues() {
        CollectorRegistry registry = new CollectorRegistry();
        Counter requests = Counter.build("requests", "Requests served").labelNames("method").register(registry);
        requests.labels("get").inc(2);
        requests.labels("put").inc();

        // The node label is appended after the counter's own method label, which is why every
        // expected line lists method first and existing label values come back as [method, node]
        // pairs.
        List<Collector.MetricFamilySamples> decorated =
                mHelper.decorateMetricFamilySamples(registry, ImmutableMap.of("node", "n1"));
        String text = mHelper.dumpAllMetricFamilies(decorated);

        assertTrue(text.contains("# TYPE requests_total counter"), text);
        // Counter samples carry the _total suffix, the text format writes a comma before the
        // closing brace, and inc(2) appears as 2.0.
        assertTrue(text.contains("requests_total{method=\"get\",node=\"n1\",} 2.0"), text);
        assertTrue(text.contains("requests_total{method=\"put\",node=\"n1\",} 1.0"), text);
        assertEquals(Set.of(Arrays.asList("get", "n1"), Arrays.asList("put", "n1")),
                     mHelper.existingLabelValues(decorated, sample -> sample.name.equals("requests_total")));
    }

    @Test
    void simplifiesNamesAndCollectsTheCauseChain() {
        // simpleName keeps only what follows the last dot or dollar sign; a name ending in a dot,
        // or empty input, comes back unchanged.
        assertEquals("Inner", mHelper.simpleName("a.b.Outer$Inner"));
        assertEquals("Outer", mHelper.simpleName("a.b.Outer"));
        assertEquals("Plain", mHelper.simpleName("Plain"));
        assertEquals("a.b.", mHelper.simpleName("a.b."));
        assertEquals("", mHelper.simpleName(""));

        // exceptionClasses returns the simple name of the throwable and of every cause beneath it,
        // as a set.
        Throwable chain = new IllegalStateException(new UncheckedIOException(new IOException("disk")));
        assertEquals(Set.of("IllegalStateException", "UncheckedIOException", "IOException"),
                     mHelper.exceptionClasses(chain));
    }
}
