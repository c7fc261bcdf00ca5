package com.syrobex.common.utilities.lib;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ConfigurationPropertiesImpl implements ConfigurationProperties {
   private static final int ABSENT = -1;
   private static final Splitter COMMENT_SPLITTER = Splitter.on("#").trimResults();
   private static final String KEY_SEP = "=";
   private static final Splitter VALUE_SPLITTER = Splitter.on(KEY_SEP).trimResults();
   private static final Joiner VALUE_JOINER = Joiner.on(KEY_SEP);

   private final List<Element> mLines;

   private static final class Element {
      private final String mLine;
      private final String mKey;
      private final String mValue;

      private Element(final String line, final String key, final String value) {
         mLine = Preconditions.checkNotNull(line);
         mKey = Strings.nullToEmpty(key);
         mValue = value;
      }

      private String getLine() {
         return mLine;
      }

      private String getValue() {
         return mValue;
      }

      private boolean isForKey(final String key) {
         Preconditions.checkNotNull(Strings.emptyToNull(key));
         return key.equalsIgnoreCase(mKey);
      }

      private Element replaceValue(final String value) {
         return new Element(mLine.replaceFirst(Pattern.quote(mValue), Matcher.quoteReplacement(value)), mKey, value);
      }
   }

   @AssistedInject
   ConfigurationPropertiesImpl(@Assisted final List<String> lines) {
      mLines = compute(lines);
   }

   private static List<Element> compute(final List<String> lines) {
      List<Element> elements = Lists.newArrayList();
      lines.forEach(line -> {
         if(Strings.isNullOrEmpty(line)) {
            elements.add(new Element(line, "", null));
         } else {
            List<String> portions = Lists.newArrayList(COMMENT_SPLITTER.split(line));
            if(!portions.isEmpty() && !Strings.isNullOrEmpty(portions.get(0))) {
               String propertyPortion = portions.get(0);
               List<String> property = Lists.newArrayList(VALUE_SPLITTER.split(propertyPortion));
               Preconditions.checkArgument(property.size() >= 2,
                             "The property is expected to be in 'key = value' format but was '%s''", propertyPortion);

               String key = property.get(0);
               Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "The property '%s' is returning an empty key", propertyPortion);
               property.remove(0);

               int existingElement = getElementForKey(elements, key);
               Element newElement = new Element(line, key, VALUE_JOINER.join(property));
               if(existingElement == ABSENT) {
                  elements.add(newElement);
               } else {
                  elements.set(existingElement, newElement);
               }
            } else {
               elements.add(new Element(line, "", null));
            }
         }
      });
      return elements;
   }

   /** @return The index of the element in the passed-in list having a key with given name.<br>
    *          Otherwise the value ABSENT (which happens to be -1) is returned */
   private static int getElementForKey(final List<Element> elements, final String key) {
      for(int i = 0; i < elements.size(); i++) {
         if(elements.get(i).isForKey(key)) {
            return i;
         }
      }
      return ABSENT;
   }

   @Override
   public List<String> getLines() {
      List<String> lines = Lists.newArrayList();
      mLines.forEach(line -> lines.add(line.getLine()));
      return lines;
   }

   @Override
   public boolean hasProperty(final String key) {
      return getElementForKey(mLines, key) > ABSENT;
   }

   @Override
   public String getProperty(final String key) {
      int element = getElementForKey(mLines, key);
      if(element == ABSENT) {
         return null;
      } else {
         return mLines.get(element).getValue();
      }
   }

   @Override
   public void setProperty(final String key, final String value) {
      for(int i = 0; i < mLines.size(); i++) {
         Element element = mLines.get(i);
         if(element.isForKey(key)) {
            mLines.set(i, element.replaceValue(value));
            return;
         }
      }

      //If we haven't had a match at this point, then this key definitely isn't already in the properties
      //Add a new line containing the key and value at the end of the file
      String line = key + " " + KEY_SEP + " " + value;
      mLines.add(new Element(line, key, value));
   }
}
