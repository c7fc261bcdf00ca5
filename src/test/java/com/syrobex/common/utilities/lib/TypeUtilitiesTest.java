/*
 * Checks that TypeUtilities builds parameterized types that Guice's TypeLiteral treats as equal to
 * the written generic type, for both top-level and nested types. It also checks that
 * resolveTypeVariable finds the concrete class bound to Comparable's type parameter through a
 * class hierarchy, and rejects cases that give no such class.
 */
package com.syrobex.common.utilities.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.TypeLiteral;

import java.lang.reflect.TypeVariable;
import java.util.List;

import org.junit.jupiter.api.Test;

class TypeUtilitiesTest {

    /**
     * Each fixture binds Comparable's type parameter in a different way: directly, raw, through a
     * superclass, left open, or to a generic type.
     */
    abstract static class Named implements Comparable<String> { }

    @SuppressWarnings("rawtypes")
    abstract static class Raw implements Comparable { }

    abstract static class Mid<Y> implements Comparable<Y> { }

    abstract static class Sub extends Mid<Integer> { }

    abstract static class Listed implements Comparable<List<String>> { }

    /**
     * Comparable's single type parameter, which is resolved against each fixture.
     */
    private static final TypeVariable<?> COMPARED = Comparable.class.getTypeParameters()[0];

    @Test
    void buildsParameterizedTypesForTopLevelAndNestedTypes() {
        // The nested FragmenterFactory must carry Fragmenter as its owner type to equal the
        // written type.
        assertEquals(new TypeLiteral<Fragmenter.FragmenterFactory<String>>() { },
                     TypeLiteral.get(TypeUtilities.newParameterizedType(Fragmenter.FragmenterFactory.class, String.class)));
        assertEquals(new TypeLiteral<Fragmenter<String>>() { },
                     TypeLiteral.get(TypeUtilities.newParameterizedType(Fragmenter.class, String.class)));
    }

    @Test
    void resolvesTypeVariablesThroughTheHierarchyOrRejectsThem() {
        assertSame(String.class, TypeUtilities.resolveTypeVariable(Named.class, COMPARED));
        // Resolution runs Sub to Mid<Integer> to Comparable<Y>, so Y resolves to Integer.
        assertSame(Integer.class, TypeUtilities.resolveTypeVariable(Sub.class, COMPARED));
        // Raw gives no argument, Mid leaves Y unbound, and Listed binds List<String>, which is not
        // a plain class; all three are rejected.
        assertThrows(IllegalArgumentException.class, () -> TypeUtilities.resolveTypeVariable(Raw.class, COMPARED));
        assertThrows(IllegalArgumentException.class, () -> TypeUtilities.resolveTypeVariable(Mid.class, COMPARED));
        assertThrows(IllegalArgumentException.class, () -> TypeUtilities.resolveTypeVariable(Listed.class, COMPARED));
    }
}
