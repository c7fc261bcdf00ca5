package com.syrobex.common.utilities.lib;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A default implementation of {@link ConfigurationProperties} that preserves the entire
 * configuration (eg, comments) yet allows reading/writing from/to the key/value pair settings. The
 * implementation preserves location of properties and only updates the values keeping the key
 * untouched. If a property is not found then a new line with {@code key = value} is written in the
 * entire contents of the configuration.
 */
class ConfigurationPropertiesImpl implements ConfigurationProperties {

    /**
     * Not-found marker; hasProperty relies on every real index being greater than it.
     */
    private static final int ABSENT = -1;

    /**
     * Everything after the first '#' is comment. In "a = b # note" the property portion is "a =
     * b", so a value can never contain '#'.
     */
    private static final Splitter COMMENT_SPLITTER = Splitter.on("#").trimResults();

    private static final String KEY_SEP = "=";
    /**
     * Values may contain '='. "url = a=b" splits to [url, a, b]; the joiner rebuilds the value
     * "a=b". Spaces around inner '=' are dropped.
     */
    private static final Splitter VALUE_SPLITTER = Splitter.on(KEY_SEP).trimResults();
    private static final Joiner VALUE_JOINER = Joiner.on(KEY_SEP);

    /**
     * One element per input line in input order, except that repeated keys share one slot.
     */
    private final List<Element> mLines;

    private static final class Element {

        private final String mLine;
        private final String mKey;
        private final String mValue;

        private Element(String line, String key, String value) {
            mLine = checkNotNull(line);
            mKey = Strings.nullToEmpty(key);
            mValue = value;
        }

        private String getLine() {
            return mLine;
        }

        private String getValue() {
            return mValue;
        }

        private boolean isForKey(String key) {
            // Key must be non-null and non-empty, or an NPE is thrown. Matching ignores case.
            // Blank and comment elements have an empty key and never match.
            checkNotNull(Strings.emptyToNull(key));
            return key.equalsIgnoreCase(mKey);
        }

        private Element replaceValue(String value) {
            int valueStart = mLine.indexOf(KEY_SEP) + 1;
            // Replaces the first literal occurrence of the old value after the first '=', so the
            // key, spacing and trailing comment stay. "port = 80 # web" set to 8080 becomes "port
            // = 8080 # web".
            return new Element(mLine.substring(0, valueStart) + mLine.substring(valueStart).replaceFirst(Pattern.quote(mValue), Matcher.quoteReplacement(value)), mKey, value);
        }
    }

    /**
     * Constructs a set of properties from the provided raw contents.
     *
     * @param contents the lines of the configuration to process
     */
    @AssistedInject
    ConfigurationPropertiesImpl(@Assisted List<String> contents) {
        mLines = compute(contents);
    }

    private static List<Element> compute(List<String> lines) {
        List<Element> elements = Lists.newArrayList();
        for (String line : lines) {
            // Blank lines are kept as elements so getLines reproduces them.
            if (Strings.isNullOrEmpty(line)) {
                // add dummy separator line
                elements.add(new Element(line, "", null));
                continue;
            }
            List<String> portions = Lists.newArrayList(COMMENT_SPLITTER.split(line));
            // A line starting with '#' has an empty first portion and is kept as a comment.
            if (portions.isEmpty() || Strings.isNullOrEmpty(portions.get(0))) {
                // add dummy comment line
                elements.add(new Element(line, "", null));
                continue;
            }
            String propertyPortion = portions.get(0);
            List<String> property = Lists.newArrayList(VALUE_SPLITTER.split(propertyPortion));
            // A non-comment line without '=' fails construction with IllegalArgumentException.
            checkArgument(property.size() >= 2, "The property is expected to be in 'key = value' format but was '%s''", propertyPortion);
            String key = property.get(0);
            checkArgument(!Strings.isNullOrEmpty(key), "The property '%s' is returning an empty key", propertyPortion);
            property.remove(0); // remove the key from the list to only retain value parts for joining
            // For a repeated key, compared ignoring case, the later line takes the earlier slot.
            // The earlier line's text is then gone from getLines.
            int existingElement = getElementIndexForKey(elements, key);
            Element newElement = new Element(line, key, VALUE_JOINER.join(property));
            if (existingElement == ABSENT) {
                elements.add(newElement);
            } else {
                elements.set(existingElement, newElement);
            }
        }
        return elements;
    }

    private static int getElementIndexForKey(List<Element> elements, String key) {
        for (int i = 0 ; i < elements.size() ; i++) {
            if (elements.get(i).isForKey(key)) {
                return i;
            }
        }
        return ABSENT;
    }

    // methods overridden from ConfigurationProperties

    @Override
    public List<String> getLines() {
        List<String> lines = Lists.newArrayList();
        for (Element element : mLines) {
            lines.add(element.getLine());
        }
        return lines;
    }

    @Override
    public boolean hasProperty(String key) {
        return getElementIndexForKey(mLines, key) > ABSENT;
    }

    @Override
    public String getProperty(String key) {
        int element = getElementIndexForKey(mLines, key);
        if (element == ABSENT) {
            return null;
        }
        return mLines.get(element).getValue();
    }

    @Override
    public void setProperty(String key, String value) {
        for (int i = 0 ; i < mLines.size() ; i++) {
            Element element = mLines.get(i);
            if (element.isForKey(key)) {
                mLines.set(i, element.replaceValue(value));
                return;
            }
        }
        // Unknown keys are appended at the end as "key = value".
        String line = key + " " + KEY_SEP + " " + value;
        mLines.add(new Element(line, key, value));
    }
}
