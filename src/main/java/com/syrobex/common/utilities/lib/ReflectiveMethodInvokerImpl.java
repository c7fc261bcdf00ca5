/*
 * Looks up public methods on an object's runtime class in four ways: by a formatted name with
 * exact parameter types, by return type and parameter types, by name and argument count, or by a
 * name that must be unique. It can also invoke a method found this way. The name-based lookups
 * share formatMethodName, which capitalizes each argument before substituting it. A miss is
 * reported as an absent Optional; only findSingleMethodByName throws, and only when a name is
 * ambiguous.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ReflectiveMethodInvokerImpl implements ReflectiveMethodInvoker
{
    @Override
    public Optional<Method> findMethod(final Object object, final String format, final Object... args)
    {
        // An empty type array means only a public no-argument method with the built name can
        // match.
        return findMethod(object, new Class[0], format, args);
    }

    @Override
    public Optional<Method> findMethod(final Object object, final Class<?>[] parameterTypes, final String format, final Object... args)
    {
        final String methodName = formatMethodName(format, args);
        try
        {
            // getMethod searches public methods of the runtime class, inherited ones included, so
            // non-public methods are never found.
            return Optional.<Method> of(object.getClass().getMethod(methodName, parameterTypes));
        }
        catch (final NoSuchMethodException exception)
        {
            return Optional.absent();
        }
        catch (final SecurityException exception)
        {
            return Optional.absent();
        }
    }

    private String formatMethodName(final String format, final Object... args)
    {
        // Each argument's toString is capitalized, so format "get%s" with argument "name" yields
        // "getName"; arguments must be non-null.
        final Object[] capitalizedArgs = new Object[args.length];
        for (int i = 0; i < capitalizedArgs.length; i++)
        {
            capitalizedArgs[i] = StringUtils.capitalize(args[i].toString());
        }
        return String.format(format, capitalizedArgs);
    }

    @Override
    public Optional<Method> findMethodWithReturnType(final Object object, final Class<?> returnType, final Class<?>... argumentTypes)
    {
        final ImmutableList<Class<?>> thisMethodArgumentTypeList = ImmutableList.<Class<?>>copyOf(argumentTypes);
        // Parameter types and return type must be equal, with no subtype matching, and the first
        // match wins. getMethods lists methods in no particular order, so with several matches the
        // one returned is not predictable.
        for (final Method method : object.getClass().getMethods())
        {
            if (thisMethodArgumentTypeList.equals(ImmutableList.<Class<?>>copyOf(method.getParameterTypes())))
            {
                if (returnType.equals(method.getReturnType()))
                {
                    return Optional.<Method> of(method);
                }
            }
        }

        return Optional.absent();
    }

    @Override
    public Optional<Method> findMethod(final Object object, final int numberOfArguments, final String format, final Object... args)
    {
        final String methodName = formatMethodName(format, args);
        for (final Method method : object.getClass().getMethods())
        {
            // Only the number of parameters is checked, so among overloads with the same count,
            // whichever getMethods lists first is returned.
            if (methodName.equals(method.getName()) && numberOfArguments == method.getParameterTypes().length)
            {
                return Optional.<Method> of(method);
            }
        }
        return Optional.absent();
    }

    @Override
    public Object invoke(final Object target, final Method method, final Object... args) throws InvocationTargetException, IllegalAccessException,
            IllegalArgumentException
    {
        return method.invoke(target, args);
    }

    @Override
    public Optional<Method> findSingleMethodByName(final Object object, final String format, final Object... args) throws MultipleMethodsFoundException
    {
        final String methodName = formatMethodName(format, args);
        final List<Method> list = Lists.<Method> newArrayList();
        // Every public method with the name counts, whatever its parameters, so any overload makes
        // the lookup throw rather than pick one.
        for (final Method method : object.getClass().getMethods())
        {
            if (methodName.equals(method.getName()))
            {
                list.add(method);
            }
        }
        if (list.size() > 1)
        {
            throw new MultipleMethodsFoundException(String.format("Was looking for only one method named %s but found %s", methodName, list.size()));
        }
        else if (list.size() == 1)
        {
            return Optional.of(list.get(0));
        }
        return Optional.absent();
    }
}
