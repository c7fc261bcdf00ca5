/*
 * Declares a reflection contract: several lookups that return an Optional Method matched on a
 * target by name, parameter types, parameter count or return type, plus invoke, which runs a found
 * Method on a target with given arguments.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public interface ReflectiveMethodInvoker {

    public Optional<Method> findMethod(Object target, Class<?>[] parameterTypes, String methodNameFormat, Object... methodNameArgs);

    public Optional<Method> findMethod(Object target, int numOfParameters, String methodNameFormat, Object... methodNameArgs);

    public Optional<Method> findMethod(Object target, String methodNameFormat, Object... methodNameArgs);

    /**
     * Unlike the other lookups, this one declares MultipleMethodsFoundException, so callers must
     * handle a name that matches more than one method.
     */
    public Optional<Method> findSingleMethodByName(Object target, String methodNameFormat, Object... methodNameArgs) throws MultipleMethodsFoundException;

    public Optional<Method> findMethodWithReturnType(Object target, Class<?> returnType, Class<?>... parameterTypes);

    public Object invoke(Object target, Method method, Object... parameters) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException;
}
