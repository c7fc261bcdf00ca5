/*
 * Builds Guice modules with ModuleBuilder, covering interface-to-implementation, instance,
 * assisted-factory and single-class bindings, then resolves each through one injector to show the
 * bindings work together.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.assistedinject.Assisted;

import org.junit.jupiter.api.Test;

class ModuleBuilderTest {

    interface Greeter {
        String greet();
    }

    static class FriendlyGreeter implements Greeter {
        private final String mName;

        @Inject
        FriendlyGreeter(String name) {
            mName = name;
        }

        @Override
        public String greet() {
            return "Hello " + mName;
        }
    }

    static class Card {
        final String mText;

        @Inject
        Card(Greeter greeter, @Assisted int copies) {
            mText = greeter.greet() + " x" + copies;
        }
    }

    interface CardFactory {
        Card create(int copies);
    }

    static class Standalone {
        @Inject
        Standalone() {
        }
    }

    @Test
    void builtModulesBindImplementationsInstancesFactoriesAndClasses() {
        // The bound String instance feeds FriendlyGreeter's constructor, which is how "Ada"
        // reaches both greet() and the card text.
        Injector injector = Guice.createInjector(
                ModuleBuilder.newModule()
                             .bind(Greeter.class, FriendlyGreeter.class)
                             .bindInstance(String.class, "Ada")
                             .bindFactory(Card.class, CardFactory.class)
                             .build(),
                ModuleBuilder.with(Standalone.class));
        // The child injector refuses just-in-time bindings of its own, so the lookups below rely
        // on the bindings declared in the modules.
        injector = injector.createChildInjector(binder -> binder.requireExplicitBindings());

        assertEquals("Hello Ada", injector.getInstance(Greeter.class).greet());
        assertEquals("Hello Ada x3", injector.getInstance(CardFactory.class).create(3).mText);
        assertNotNull(injector.getInstance(Standalone.class));
    }
}
