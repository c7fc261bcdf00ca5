/*
 * Passes the elements of FragmenterModule for String, plus a module holding an error, a plain
 * instance binding and a generic List binding, through AssistedFactoriesVisitor. It checks that
 * the handler receives only the Fragmenter factory key and the error message.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.Element;
import com.google.inject.spi.Elements;
import com.google.inject.spi.Message;
import com.google.inject.spi.ProviderInstanceBinding;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AssistedFactoriesVisitorTest {

    @Test
    void handsOnlyAssistedFactoriesAndErrorsToTheHandler() {
        List<TypeLiteral<?>> factories = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        AssistedFactoriesVisitor visitor = new AssistedFactoriesVisitor(new AssistedFactoriesVisitor.AssistedFactoryHandler() {
            @Override
            public void handle(ParameterizedType key, ProviderInstanceBinding<?> binding) {
                // Keys arrive as ParameterizedType; wrapping them in TypeLiteral lets the
                // assertion compare them with an anonymous TypeLiteral.
                factories.add(TypeLiteral.get(key));
            }

            @Override
            public void handle(Message message) {
                errors.add(message.getMessage());
            }
        });

        List<Element> elements = Elements.getElements(FragmenterModule.forFragmentType(String.class), new AbstractModule() {
            @Override
            protected void configure() {
                addError("broken factory");
                bind(CharSequence.class).toInstance("not a factory");
                // A parameterized key that is not an assisted factory, so a generic type alone
                // must not make the visitor report a factory.
                bind(new TypeLiteral<List<String>>() { }).toInstance(List.of());
            }
        });
        for (Element element : elements) {
            element.acceptVisitor(visitor);
        }

        assertEquals(List.of(new TypeLiteral<Fragmenter.FragmenterFactory<String>>() { }), factories);
        assertEquals(List.of("broken factory"), errors);
    }
}
