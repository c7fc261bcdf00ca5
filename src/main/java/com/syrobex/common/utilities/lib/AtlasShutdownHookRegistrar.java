/*
 * Hands each AtlasShutdownHook instance that Guice builds to the AtlasShutdownHookHelper the
 * injector provides. One class acts as both the type matcher and the type listener. For a type
 * that matches, hear attaches an injection listener. After each instance is injected, that
 * listener fetches the helper and registers the instance with it.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.AbstractMatcher;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

final class AtlasShutdownHookRegistrar extends AbstractMatcher<TypeLiteral<?>>
                                       implements TypeListener {
   @Override
   public boolean matches(final TypeLiteral<?> typeLiteral) {
      return AtlasShutdownHook.class.isAssignableFrom(typeLiteral.getRawType());
   }

   @Override
   public <I> void hear(final TypeLiteral<I> typeLiteral, final TypeEncounter<I> typeEncounter) {
      // hear checks the match again itself, so it still ignores other types if it is bound with a
      // broader matcher.
      if(!matches(typeLiteral)) {
         return;
      }

      // The provider is only looked up here. get runs in afterInjection, so the helper is resolved
      // once for each injected instance, not while types are being encountered.
      Provider<AtlasShutdownHookHelper> helper = typeEncounter.getProvider(AtlasShutdownHookHelper.class);
      typeEncounter.register(new ShutdownHookInjectionListener(helper));
   }

   private static final class ShutdownHookInjectionListener implements InjectionListener<Object> {
      private final Provider<AtlasShutdownHookHelper> mHelper;

      private ShutdownHookInjectionListener(final Provider<AtlasShutdownHookHelper> helper) {
         mHelper = Preconditions.checkNotNull(helper);
      }

      @Override
      public void afterInjection(final Object injectee) {
         if(injectee instanceof AtlasShutdownHook) {
            mHelper.get().register((AtlasShutdownHook)injectee);
         }
      }
   }
}
