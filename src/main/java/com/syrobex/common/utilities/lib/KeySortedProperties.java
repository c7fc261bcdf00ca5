/*
 * Copies a Properties object and reports its keys and entries in ascending key order.
 */
package com.syrobex.common.utilities.lib;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class KeySortedProperties extends Properties {
  private static final long serialVersionUID = 6653381731468298480L;


  public KeySortedProperties(Properties props) {
    this.putAll(props);
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized Enumeration<Object> keys() {

    // Every key is treated as a String; a non-String key makes the sort throw ClassCastException.
    List<String> keys = Collections.list((Enumeration<String>) (Enumeration<?>) super.keys());
    Collections.sort(keys);

    return (Enumeration<Object>) (Enumeration<?>) Collections.enumeration(keys);

  }

  @Override
  public Set<Map.Entry<Object, Object>> entrySet() {
    // The TreeMap is a sorted snapshot, so the returned set cannot change this object.
    Map<Object, Object> sorted = new TreeMap<>();
    super.entrySet().forEach(entry -> sorted.put(entry.getKey(), entry.getValue()));
    return Collections.unmodifiableSet(sorted.entrySet());
  }
}
