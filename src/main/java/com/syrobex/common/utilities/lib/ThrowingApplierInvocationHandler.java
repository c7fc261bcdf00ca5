/*
 * Builds dynamic proxies that implement a ThrowingApplier subtype and forward its single vararg
 * apply call to the first abstract method of a functional-interface instance. The constructor does
 * all reflective lookup up front: the target method, the applier's apply method, the fallback
 * exception taken from the applier's type parameter, its (String, Throwable) constructor, and the
 * exceptions declared on apply. At call time, invoke spreads the vararg array into the target call
 * and unwraps InvocationTargetException. The wrap method passes unchecked and declared exceptions
 * through and converts any other exception into the fallback exception.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Optional;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Set;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Sets.newHashSet;
import static com.google.inject.internal.MoreTypes.getRawType;
import static com.google.inject.internal.MoreTypes.resolveTypeVariable;

/**
 * Throwing applier wrapper that extracts the appropriate method and exception types based on the type that implements it and encapsulates any
 * exception not in the throw exception signature with the fallback exception. Wrapping of the exception will not be performed if the thrown
 * exception is a {@link RuntimeException}.
 */
public class ThrowingApplierInvocationHandler implements InvocationHandler {
    /**
     * Looked up with a single Object[] parameter, matching the vararg signature.
     */
    private static final String METHOD_APPLY = "apply";

    private final Object mInstance;
    private final Method mMethodToInvoke;
    private final Class<? extends ThrowingApplier<?>> mApplier;
    private final Method mApplyMethod;
    /**
     * Absent exactly when the applier is a NonThrowingApplier, and then the constructor below is
     * absent too.
     */
    private final Optional<Class<? extends Exception>> mFallbackException;
    private final Optional<Constructor<? extends Exception>> mFallbackExceptionConstructor;
    /**
     * A thrown exception assignable to any of these is rethrown unchanged.
     */
    private final Set<Class<? extends Exception>> mDeclaredExceptions;

    /**
     * Package-private, so callers go through newThrowingProvider. Lookups run eagerly, so a
     * misconfigured applier fails when the proxy is created rather than on its first call. The
     * fallback exception must be resolved before its constructor and the declared-exception check,
     * which both read it.
     */
    ThrowingApplierInvocationHandler( Class<? extends ThrowingApplier<?>> applier, Object instance ) {
        mInstance = checkNotNull( instance );
        mMethodToInvoke = extractFunction( instance );

        mApplier = checkNotNull( applier );
        mApplyMethod = extractApplyMethod( applier );
        mFallbackException = extractFallbackException( applier );
        mFallbackExceptionConstructor = extractFallbackExceptionConstructor( mFallbackException );

        mDeclaredExceptions = extractDeclaredExceptions( applier, mApplyMethod, mFallbackException );
    }

    @Override
    public Object invoke( Object proxy, Method method, Object[] args )
            throws Throwable {
        if ( method.getDeclaringClass() == Object.class ) {
            // toString, hashCode and equals of the proxy itself: the proxy is only equal to itself
            return method.getName().equals( "equals" ) ? proxy == args[ 0 ] : method.invoke( this, args );
        }
        checkArgument( method.equals( mApplyMethod ), "The only method that can be called should be apply( Object... args )" );
        // The proxy hands the vararg as one array element. For example, apply("a", 1) arrives as
        // args = {{"a", 1}}, and the function is then invoked with ("a", 1).
        checkArgument( args.length == 1, "Since '%s' uses a var arg method there should be a single argument of type Object[]", ThrowingApplier.class.getName() );

        try {
            return mMethodToInvoke.invoke( mInstance, (Object[])args[ 0 ] );

        } catch ( IllegalAccessException | IllegalArgumentException e ) {
            throw wrap( e );

        } catch ( InvocationTargetException e ) {
            throw wrap( e.getCause() );
        }
    }

    /**
     * Returns the throwable for the caller to throw, except when no fallback exists. Checks run in
     * order: Error, unchecked, interrupt handling, declared match, then fallback.
     */
    private Throwable wrap( Throwable t ) {
        if ( t instanceof Error ) {
            return t;
        }

        if ( t instanceof RuntimeException ) {
            return t;
        }

        if ( t instanceof InterruptedException ) {
            // Restores the interrupt flag, because the InterruptedException may leave here wrapped
            // in another exception.
            Thread.currentThread().interrupt();
        }

        // Matches subclasses too: if apply declares IOException and the function throws
        // FileNotFoundException, that exception is rethrown unchanged.
        if ( mDeclaredExceptions.stream().anyMatch( declared -> declared.isAssignableFrom( t.getClass() ) ) ) {
            return t;
        }

        // Reached only for a NonThrowingApplier. The IllegalStateException escapes invoke directly
        // instead of being returned.
        if ( !mFallbackExceptionConstructor.isPresent() ) {
            throw new IllegalStateException( "Type '" + mInstance.getClass().getName() +
                    "' threw exception '" + t.getClass().getName() + "' but no fallback exception was defined" );
        }

        try {
            return mFallbackExceptionConstructor.get().newInstance(
                    "Function threw exception of type '" + t.getClass().getName() +
                            "' which is undeclared for throwing applier '" + mApplier.getName() + "'", t );

        } catch ( InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e ) {
            // A failing fallback constructor reports the original exception type in its message.
            throw new IllegalStateException( "Unable to create fallback exception of type '" +
                        mFallbackException.get().getName() + "' using constructor (String, Throwable) for cause of " +
                        "type '" + t.getClass().getName() + "'", e );
        }
    }

    private static Method extractFunction( Object instance ) {
        Class<?> cls = instance.getClass();
        // Only interfaces declared directly on the instance's class are scanned, not those of its
        // superclasses.
        for ( AnnotatedType annotatedType : cls.getAnnotatedInterfaces() ) {
            Class<?> at = getRawType( annotatedType.getType() );
            if ( !at.isAnnotationPresent( FunctionalInterface.class ) ) {
                continue;
            }

            // Throws NoSuchElementException if the annotated interface has no abstract method.
            // setAccessible allows calls through non-public interfaces.
            Method method = Arrays.stream( at.getMethods() ).filter( m -> Modifier.isAbstract( m.getModifiers() ) ).findFirst().get();
            method.setAccessible( true );

            return method;
        }

        throw new IllegalArgumentException(
                "Instance of type '" + cls.getName() + "' must be a functional interface" );
    }

    @SuppressWarnings("unchecked")
    private static Optional<Class<? extends Exception>> extractFallbackException( Class<? extends ThrowingApplier<?>> applier ) {
        // NonThrowingApplier subtypes declare no fallback, so undeclared checked exceptions cannot
        // be wrapped.
        if ( NonThrowingApplier.class.isAssignableFrom( applier ) ) {
            return Optional.absent();
        }

        // Resolves the first type parameter of ThrowingApplier as seen from the applier. For
        // example, an applier extending ThrowingApplier<IOException> yields IOException.
        Class<? extends Exception> fallbackException =
                (Class<? extends Exception>)resolveTypeVariable( applier, applier, ThrowingApplier.class.getTypeParameters()[ 0 ] );

        return Optional.<Class<? extends Exception>>of( fallbackException );
    }

    private static Optional<Constructor<? extends Exception>> extractFallbackExceptionConstructor(
            Optional<Class<? extends Exception>> fallbackException ) {

        if ( !fallbackException.isPresent() ) {
            return Optional.absent();
        }

        Constructor<? extends Exception> constructor;
        try {
            // Any visibility is accepted, since the constructor is then made accessible.
            constructor = fallbackException.get().getDeclaredConstructor( String.class, Throwable.class );

        } catch ( NoSuchMethodException | SecurityException e ) {
            throw new IllegalArgumentException( "Unable to extract constructor with parameters (String, Throwable) " +
                    "from type '" + fallbackException.get().getName() + "'", e );
        }

        constructor.setAccessible( true );

        return Optional.of( constructor );
    }

    private static Set<Class<? extends Exception>> extractDeclaredExceptions(
            Class<? extends ThrowingApplier<?>> applier,
            Method apply,
            Optional<Class<? extends Exception>> fallbackException ) {

        Class<?>[] exceptionTypes = apply.getExceptionTypes();
        Set<Class<? extends Exception>> exceptions = newHashSet();

        for ( Class<?> exception : exceptionTypes ) {
            @SuppressWarnings("unchecked") Class<? extends Exception> exceptionType = (Class<? extends Exception>)exception;
            exceptions.add( exceptionType );
        }

        if (!fallbackException.isPresent()) {
            checkArgument( exceptions.isEmpty(), "Since the fallback exception is not defined, no exceptions can be declared" );
            return exceptions;
        }

        // Without this declaration, the wrapped fallback would itself be undeclared on apply, and
        // the proxy would raise UndeclaredThrowableException instead.
        checkArgument( exceptions.contains( fallbackException.get() ),
                "Fallback exception '" + fallbackException.get().getName() + "' must be declared " +
                        "on the apply method for type '" + applier.getName() + "'" );

        return exceptions;
    }

    private static Method extractApplyMethod( Class<? extends ThrowingApplier<?>> applier ) {
        Method apply;
        try {
            // getMethod finds public methods, including ones inherited from ThrowingApplier.
            apply = applier.getMethod( METHOD_APPLY, Object[].class );

        } catch ( NoSuchMethodException | SecurityException e ) {
            throw new IllegalArgumentException( "Unable to find method '" + METHOD_APPLY + "' in type '" + applier.getName() + "'", e );
        }

        checkArgument( apply.isVarArgs(), "The apply method must be a var arg" );

        return apply;
    }

    @SuppressWarnings("unchecked")
    public static <P extends ThrowingApplier<?>> P newThrowingProvider( Class<? extends P> applier, Object function ) {
        ThrowingApplierInvocationHandler handler = new ThrowingApplierInvocationHandler( applier, function );
        return (P)Proxy.newProxyInstance(
                ThrowingApplierInvocationHandler.class.getClassLoader(),
                new Class<?>[]{ applier }, handler );
    }
}
