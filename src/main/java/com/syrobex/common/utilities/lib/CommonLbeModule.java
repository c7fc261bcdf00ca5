/*
 * Binds LbeSystemHelper to its own class, which injectors that require explicit bindings need.
 */
package com.syrobex.common.utilities.lib;

import com.google.inject.AbstractModule;

public class CommonLbeModule extends AbstractModule {
   @Override
   protected void configure() {
      bind(LbeSystemHelper.class);
   }
}
