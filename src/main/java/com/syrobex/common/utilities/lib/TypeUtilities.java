/*
 * Builds Guice parameterized types and resolves a type variable to the class that a given class
 * binds it to, following chains of variables.
 */
package com.syrobex.common.utilities.lib;

import com.google.inject.internal.MoreTypes;
import com.google.inject.util.Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public class TypeUtilities {

    private TypeUtilities() {
    }

    public static ParameterizedType newParameterizedType(Class<?> type, Class<?>... typeArguments) {
        // For a nested raw type, the enclosing class is passed as the owner, so Outer.Inner with
        // String yields Outer.Inner<String> with its owner set.
        Class<?> enclosingClass = type.getEnclosingClass();
        if (enclosingClass != null) {
            return Types.newParameterizedTypeWithOwner(enclosingClass, type, typeArguments);
        }
        return Types.newParameterizedType(type, typeArguments);
    }

    public static Class<?> resolveTypeVariable(Class<?> job, TypeVariable<?> typeVariable) {

        // Guice resolves the variable against the job class's supertype hierarchy and returns the
        // variable itself when it finds no binding.
        Type resolvedTypeVariable = MoreTypes.resolveTypeVariable(job, job, typeVariable);

        // success case
        if (resolvedTypeVariable instanceof Class<?>) {
            return (Class<?>)resolvedTypeVariable;
        }
        // type variable not bound?
        else if (typeVariable == resolvedTypeVariable) {
            throw new IllegalArgumentException("Database job class '" + job.getName()
                + "' does not specify type variable '" + typeVariable + "'");
        }
        // type variable bound to another variable?
        else if (resolvedTypeVariable instanceof TypeVariable<?>) {
            // A binding to another variable is resolved again against the same job class until it
            // reaches a class or an unbound variable.
            return resolveTypeVariable(job, (TypeVariable<?>)resolvedTypeVariable);
        }
        // complex types are not supported
        else {
            // Parameterized, array and wildcard bindings such as List<String> end up here.
            throw new IllegalArgumentException("Unhandled type variable '" + resolvedTypeVariable
                + "' for database job class '" + job.getName() + "'");
        }
    }
}
