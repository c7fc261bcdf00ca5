package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * This class encapsulates a {@link Either} which contains either a {@link ErrorMsg}
 * or an {@link Exception} which must be declared by the <code>rethrow</code> method
 * of the provided provider {@link X}.
 *
 * In order to ease the developer experience and work around the java limitation not
 * being able to force a developer to declare or rethrow a checked exception this
 * class uses the following method of working around this limitation.
 *
 * Consider provider X defined below.
 *
 * <pre>
 *   public interface X extends ResultExceptionProvider
 *   {
 *     void rethrow() throws MyCheckedException;
 *   }
 * </pre>
 *
 * Using a subclass of this class developers can now have:
 *
 * <pre>
 *   X myCanThrowX = msgOrException.get();
 *   myCanThrowX.rethrow();  // will now throw the Exception if it was set.
 * </pre>
 *
 * It is the using developers responsibility to use proper exception handling code.
 *
 */
public abstract class MsgOrException<X extends ResultExceptionProvider>
{
  private static final String METHOD_NAME = "rethrow";
  private final Method mMethod;
  private final List<Class<? extends Exception>> mDeclaredExceptions;
  private final Class<X> mProvider;
  private final Either<ErrorMsg, Exception> mEither;

  /**
   * Dynamic Proxy which allows developers to perform manual rethrow of provided {@link Exception} for the
   * targeted {@link ResultExceptionProvider}.
   *
   */
  private static final class MsgOrExceptionInvocationHandler implements InvocationHandler
  {
    private final Method mMethod;
    private final Either<ErrorMsg, Exception> mEither;

    /**
     * Create a new instance of a {@link MsgOrExceptionInvocationHandler}.
     *
     * @param method
     *        {@link Method} of the ResultExceptionProvider to support.
     * @param either
     *        {@link Either} which contains the {@link Exception}.
     */
    private MsgOrExceptionInvocationHandler(final Method method,
                                            final Either<ErrorMsg, Exception> either)
    {
      mMethod = method;
      mEither = either;
    }

    /**
     * Support the invocation of rethrow on {@link ResultExceptionProvider}.
     *
     */
    @Override
    public Object invoke(final Object proxy,
                         final Method method,
                         final Object[] args) throws Throwable
    {
      // This means that the invoked method does not take any arguments that will need parsing.
      Preconditions.checkArgument(args == null, "Invoked method cannot have any arguments");
      if (mMethod.equals(method))
      {
        doRethrow();
      }
      throw new UnsupportedOperationException("Can not support method call " + method.getName());
    }

    private void doRethrow() throws Exception
    {
      Preconditions.checkState(mEither.isRight(), "Illegal usage, no exception has been encapsulated.");
      throw mEither.getRight();
    }
  }

  /**
   * Creates a new instance of {@link MsgOrException}.
   *
   * @param provider
   *        {@link ResultExceptionProvider} which will be targeted to have {@link Exception} rethrown.
   *        This method must be overridden by classes extending {@link MsgOrException} passing
   *        in x.class.
   * @param either
   *        {@link Either} to set.
   *
   * @throws IllegalArgumentException
   *         Thrown when the provider does not override the method 'rethrow'.
   * @throws IllegalStateException
   *         Thrown when the {@link Either} contains an {@link Exception} not found on {@link Class} X.
   */
  protected MsgOrException(final Class<X> provider,
                           final Either<ErrorMsg, Exception> either)
  {
    mProvider = provider;
    mEither = either;
    mMethod = getMethod(provider); // declares IllegalArgumentException
    mDeclaredExceptions = getDeclaredExceptions(mMethod);
    assertEitherContainsProperException(mDeclaredExceptions, mEither);
  }

  private void assertEitherContainsProperException(final List<Class<? extends Exception>> declaredExceptions,
                                                   final Either<ErrorMsg, Exception> either)
  {
    if (either.isLeft())
    {
      return;
    }

    final Exception encapsulatedException = either.getRight();
    if (!isPartOfDeclaredExceptions(encapsulatedException, declaredExceptions) &&
        !isRuntimeException(encapsulatedException))
    {
      throw new IllegalStateException("Unsupported exception stored within " + mProvider,
                                      encapsulatedException);
    }
  }

  private static Method getMethod(final Class<?> provider)
  {
    try
    {
      return provider.getDeclaredMethod(METHOD_NAME);
    }
    catch (NoSuchMethodException | SecurityException e)
    {
      throw new IllegalArgumentException("Class " + provider + " must override the " + METHOD_NAME + " method.", e);
    }
  }

  private static List<Class<? extends Exception>> getDeclaredExceptions(final Method method)
  {
    try
    {
      @SuppressWarnings("unchecked")
      final Class<? extends Exception>[] exceptionTypes = (Class<? extends Exception>[]) method.getExceptionTypes();
      return Lists.newArrayList(exceptionTypes);
    }
    catch (SecurityException e)
    {
      throw new IllegalStateException("Could not find method with name rethrow", e);
    }
  }

  private static boolean isPartOfDeclaredExceptions(final Exception exception,
                                                    final List<Class<? extends Exception>> declaredExceptions)
  {
    @SuppressWarnings("unchecked")
    final Class<? extends Exception> exceptionClass = (Class<? extends Exception>) exception.getClass();
    for (final Class<? extends Exception> declaredExceptionClass : declaredExceptions)
    {
      if (declaredExceptionClass.isAssignableFrom(exceptionClass))
      {
        return true;
      }
    }
    return false;
  }

  private static boolean isRuntimeException(final Exception exception)
  {
    return RuntimeException.class.isAssignableFrom(exception.getClass());
  }

  /**
   * {@value true} when this {@link MsgOrException} has a {@link ErrorMsg}.
   *
   * @return {@value true} when this {@link MsgOrException} has a {@link ErrorMsg}.
   */
  public boolean hasErrorMsg()
  {
    return mEither.isLeft();
  }

  public boolean hasException()
  {
    return mEither.isRight();
  }

  /**
   * Get the {@link ErrorMsg} contained in this {@link MsgOrException}.
   *
   * @return the {@link ErrorMsg} contained in this {@link MsgOrException}.
   */
  public ErrorMsg getErrorMsg()
  {
    return mEither.getLeft();
  }

  /**
   * Return true if the encapsulated exception can be assigned to the provided type.
   *
   * @param testClass
   *        the {@link Class} to test.
   *
   * @return true if the encapsulated exception can be assigned to the provided type.
   */
  public boolean isExceptionAssignableFrom(final Class<? extends Exception> testClass)
  {
    if (hasException())
    {
      final Exception myException = mEither.getRight();
      return testClass.isAssignableFrom(myException.getClass());
    }
    return false;
  }

  /**
   * Restore {@link X} reference to you code after a {@link #hasException()} was verified to be true.
   *
   * @return {@link X} contained within this instance.
   */
  @SuppressWarnings("unchecked")
  public X get()
  {
    return (X) mProvider
      .cast(Proxy.newProxyInstance(mProvider.getClassLoader(),
                                   new Class[]{ mProvider },
                                   new MsgOrExceptionInvocationHandler(mMethod,
                                                                       mEither)));
  }

  @Override
  public String toString()
  {
    return "MsgOrException [mDeclaredExceptions=" + mDeclaredExceptions + ", mProvider=" + mProvider
            + ", mEither=" + mEither + "]";
  }
}
