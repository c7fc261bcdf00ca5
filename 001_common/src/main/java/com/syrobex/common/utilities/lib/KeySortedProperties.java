package com.syrobex.common.utilities.lib;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class KeySortedProperties extends Properties {
  private static final long serialVersionUID = 6653381731468298480L;


  public KeySortedProperties(Properties props) {
    this.putAll(props);
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized Enumeration<Object> keys() {

    List<String> keys = Collections.list((Enumeration<String>) (Enumeration<?>) super.keys());
    Collections.sort(keys);

    return (Enumeration<Object>) (Enumeration<?>) Collections.enumeration(keys);

  }
}
