/*
 * Checked exception whose constructors pass an optional message and cause unchanged to Exception,
 * so callers must catch it or declare it.
 */
package com.syrobex.common.utilities.lib;

public class MultipleMethodsFoundException extends Exception
{
  /**
   * Fixed serialization version id; changing it stops earlier serialized instances from being read
   * back.
   */
  private static final long serialVersionUID = -4726160655264702675L;

  public MultipleMethodsFoundException()
  {
  }

  public MultipleMethodsFoundException(final String message)
  {
    super(message);
  }

  public MultipleMethodsFoundException(final Throwable cause)
  {
    super(cause);
  }

  public MultipleMethodsFoundException(final String message,
                                       final Throwable cause)
  {
    super(message, cause);
  }
}
