package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Utility class that provides a clean way to return either an error-message or handle exceptions in the client so that the server can
 * provide richer descriptions of the exceptional case using an exception. This object guarantees that the server and the client share
 * the signature of the <code>rethrow</code> so that when thrown the client is not required to catch unknown exceptions but only those
 * that are part of the method signature.
 * <p>
 * As an example lets say you have a <code>rpc</code> call that always returns a <code>SocketOperationResult</code> on the server. You
 * simply need to return this object with an encapsulated error message (providing the correct error messages are also in the client).
 * If on the other hand the error message is just blandly wrapped into a <code>RuntimeException</code> without a lot of helpful
 * information on the client then this error message is normally blankly passed to the client. What would be better is extending
 * this message such that you have a <code>SocketOperationException</code> that straight forwardly extends <code>Exception</code>
 * (this exception can now be extended to however deeply you would like it to). The common variance is now encapsulated into a
 * exception class. The <code>SocketOperationException</code> can now be thrown by the server consumed by the client as:
 *
 * <code>
 * SocketOperationResultOrException result = <RPC-method>();
 * try
 * {
 *     result.get().rethrow();
 * }
 * catch(SocketOperationException e)
 * {
 *     //process cases here
 * }
 * </code>
 *
 * The <code>rethrow</code> is guaranteed within the service to only ever throw exception of type
 * <code>SocketOperationException</code> that contains the encapsulated exception. This guarantee abstracts the networking cases so that
 * <code>UnknownException</code> are not propagated that may hide errors. If for some reason an <code>UnknownException</code> must be
 * returned by the client then that return type signature will also need to change to reflect it as an option.
 * </p>
 * <p>
 * An example use case where this kind of semantic is beneficial is in messaging. When receiving a request to process a message on
 * the server (on the event-loop thread). An exception will often be thrown when the request is processed (or during de-serialization
 * of the message). This exception will need to be captured on this thread, encoded in a data-structure that can be passed safely to
 * the requesting thread and decoded on that thread in such a way so that the caller can process the case of the exception.
 * <p>
 *
 */
public abstract class MsgOrException<X extends ResultExceptionProvider>
{
    /**
     * The name of the method to check when investigating the provider. Every class should
     * have a <code>rethrow</code> method which appropriately rethrows the exception.
     */
    private static final String METHOD_NAME = "rethrow";

    /**
     * The rethrow-method that is tied to the given provider. Every provider sign-up for
     * encapsulating some object must have itself tied to a method. This method will ensure
     * that the correct exception is thrown on the client when the exception is being processed.
     */
    private final Method mMethod;

    /**
     * The list of exceptions that this class is declaring that it could throw in its interface.
     * All other exceptions that are not part of this list are invalid unless they are a
     * {@link RuntimeException}.
     */
    private final List<Class<? extends Exception>> mDeclaredExceptions;

    /**
     * The providers class that is returned and enables the user to interface with either the
     * error message or the exception. There is a one to one relationship between the provider
     * and the rethrow-method.
     */
    private final Class<X> mProvider;

    /**
     * The either object that was instantiated with the encapsulation parameters of the given
     * provider.
     */
    private final Either<ErrorMsg, Exception> mEither;

    /**
     * Backs the proxy returned by get(). Only rethrow is supported. Any other call, including
     * toString or hashCode on the proxy, throws UnsupportedOperationException. Calls with
     * arguments, such as equals, fail earlier with IllegalArgumentException.
     */
    private static final class MsgOrExceptionInvocationHandler implements InvocationHandler
    {
        private final Method mMethod;
        private final Either<ErrorMsg, Exception> mEither;

        private MsgOrExceptionInvocationHandler(Method method, Either<ErrorMsg, Exception> either)
        {
            mMethod = method;
            mEither = either;
        }

        @Override
        public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable
        {
            // The proxy passes null arguments for a no-argument method, so any non-null array
            // means a method with parameters.
            Preconditions.checkArgument(aArgs == null, "Invoked method cannot have any arguments");

            // This matches only because getMethod read rethrow from the same interface the proxy
            // implements.
            if(mMethod.equals(aMethod))
            {
                // doRethrow always throws, so the throw below is reached only for other methods.
                doRethrow();
            }

            throw new UnsupportedOperationException("Can not support method call " + aMethod.getName());
        }

        private void doRethrow() throws Exception
        {
            // Calling rethrow on an instance that holds an error message is a misuse and throws
            // IllegalStateException.
            Preconditions.checkState(mEither.isRight(), "Illegal usage, no exception has been encapsulated.");
            throw mEither.getRight();
        }
    }

    /**
     * All checks run here, so an undeclared exception is rejected where the result is built and
     * never reaches the caller of rethrow.
     */
    protected MsgOrException(Class<X> provider, Either<ErrorMsg, Exception> either)
    {
        mProvider = provider;
        mEither = either;

        mMethod = getMethod(provider);
        mDeclaredExceptions = getDeclaredExceptions(mMethod);

        assertEitherContainsProperException(mDeclaredExceptions, mEither);
    }

    /**
     * An error message needs no check. An exception must match a type declared on rethrow or be a
     * RuntimeException. Example: if rethrow declares IOException, FileNotFoundException is
     * accepted and InterruptedException is rejected.
     */
    private void assertEitherContainsProperException(List<Class<? extends Exception>> aDeclaredExceptions, Either<ErrorMsg, Exception> either)
    {
        if(either.isLeft())
        {
            return;
        }

        Exception encapsulatedException = either.getRight();

        if(!isPartOfDeclaredExceptions(encapsulatedException, aDeclaredExceptions) && !isRuntimeException(encapsulatedException))
        {
            throw new IllegalStateException(
                "Unsupported exception stored within " + mProvider, encapsulatedException);
        }
    }

    private static Method getMethod(Class<?> aProvider)
    {
        try
        {
            // Finds only a no-argument rethrow declared directly on the provider, not one
            // inherited from a super-interface.
            return aProvider.getDeclaredMethod(METHOD_NAME);
        }
        catch(NoSuchMethodException | SecurityException e)
        {
            throw new IllegalArgumentException("Class " + aProvider + " must override the " + METHOD_NAME + " method.", e);
        }
    }

    private static List<Class<? extends Exception>> getDeclaredExceptions(Method aMethod)
    {
        try
        {
            @SuppressWarnings("unchecked")
            Class<? extends Exception>[] exceptionTypes = (Class<? extends Exception>[])aMethod.getExceptionTypes();
            return Lists.newArrayList(exceptionTypes);
        }
        catch(SecurityException e)
        {
            throw new IllegalStateException("Could not find method with name " + METHOD_NAME, e);
        }
    }

    private static boolean isPartOfDeclaredExceptions(Exception aException, List<Class<? extends Exception>> aDeclaredExceptions)
    {
        Class<? extends Exception> exceptionClass = aException.getClass();

        for(Class<? extends Exception> declaredExceptionClass : aDeclaredExceptions)
        {
            // The match is by assignability, so declaring a supertype admits all of its
            // subclasses.
            if(declaredExceptionClass.isAssignableFrom(exceptionClass))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isRuntimeException(Exception aException)
    {
        return RuntimeException.class.isAssignableFrom(aException.getClass());
    }

    public boolean hasErrorMsg()
    {
        return mEither.isLeft();
    }

    public boolean hasException()
    {
        return mEither.isRight();
    }

    public ErrorMsg getErrorMsg()
    {
        return mEither.getLeft();
    }

    public boolean isExceptionAssignableFrom(Class<? extends Exception> testClass)
    {
        if(this.hasException())
        {
            Exception myException = mEither.getRight();

            return testClass.isAssignableFrom(myException.getClass());
        }
        return false;
    }

    /**
     * Each call creates a new proxy. Proxy accepts only interfaces, so a provider that is a class
     * fails here with IllegalArgumentException.
     */
    public X get()
    {
        return mProvider.cast(
            Proxy.newProxyInstance(mProvider.getClassLoader(), new Class<?>[] {mProvider},
            new MsgOrExceptionInvocationHandler(mMethod, mEither)));
    }

    @Override
    public String toString()
    {
        return "MsgOrException [mDeclaredExceptions=" + mDeclaredExceptions + ", mProvider=" + mProvider + ", mEither=" + mEither
            + "]";
    }
}
