package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReflectiveMethodInvokerImpl implements ReflectiveMethodInvoker {

    @Override
    public Optional<Method> findMethod(final Object target, final String methodNameFormat, final Object... methodNameArgs) {

        return findMethod(target, new Class<?>[0], methodNameFormat, methodNameArgs);
    }

    @Override
    public Optional<Method> findMethod(final Object target, final Class<?>[] parameterTypes, final String methodNameFormat, final Object... methodNameArgs) {

        String methodName = formatMethodName(methodNameFormat, methodNameArgs);
        try {

            return Optional.<Method> of(target.getClass().getMethod(methodName, parameterTypes));
        } catch (NoSuchMethodException e) {
            return Optional.<Method> absent();
        } catch (SecurityException e) {
            return Optional.<Method> absent();
        }
    }

    private String formatMethodName(final String methodNameFormat, final Object... methodNameArgs) {

        Object[] capitalizedMethodNameArgs = new Object[methodNameArgs.length];
        for (int index = 0; index < capitalizedMethodNameArgs.length; index++) {

            capitalizedMethodNameArgs[index] = StringUtils.capitalize(methodNameArgs[index].toString());
        }

        return String.format(methodNameFormat, capitalizedMethodNameArgs);
    }

    @Override
    public Optional<Method> findMethodWithReturnType(final Object target, final Class<?> returnType, final Class<?>... parameterTypes) {

        ImmutableList<Class<?>> parameterTypeList = ImmutableList.<Class<?>> copyOf(parameterTypes);

        for (Method method : target.getClass().getMethods()) {
            ImmutableList<Class<?>> immutableParameterTypes = ImmutableList.<Class<?>> copyOf(method.getParameterTypes());
            if (parameterTypeList.equals(immutableParameterTypes) && returnType.equals(method.getReturnType())) {

                return Optional.of(method);
            }
        }

        return Optional.<Method> absent();
    }

    @Override
    public Optional<Method> findMethod(final Object target, final int numOfParameters, final String methodNameFormat, final Object... methodNameArgs) {

        String methodName = formatMethodName(methodNameFormat, methodNameArgs);

        for (Method method : target.getClass().getMethods()) {

            if (methodName.equals(method.getName()) && (numOfParameters == method.getParameterTypes().length)) {

                return Optional.<Method> of(method);
            }
        }

        return Optional.<Method> absent();
    }

    @Override
    public Object invoke(final Object target, final Method method, final Object... parameters) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {

        return method.invoke(target, parameters);
    }

    @Override
    public Optional<Method> findSingleMethodByName(final Object target, final String methodNameFormat, final Object... methodNameArgs) throws MultipleMethodsFoundException {

        String methodName = formatMethodName(methodNameFormat, methodNameArgs);

        List<Method> foundMethods = Lists.newArrayList();
        for (Method method : target.getClass().getMethods()) {

            if (methodName.equals(method.getName())) {
                foundMethods.add(method);
            }
        }

        if (foundMethods.size() > 1) {
            throw new MultipleMethodsFoundException(String.format("Was looking for only one method named %s but found %s", methodName, foundMethods.size()));
        }

        if (foundMethods.size() == 1) {
            return Optional.of(foundMethods.get(0));
        } else {
            return Optional.<Method> absent();
        }
    }
}
