/*
 * Stand-in for the host application's API: the host's unchecked error.
 */
package com.norridex.cumulus;

public class CumulusException extends RuntimeException
{
  public CumulusException(String message)
  {
    super(message);
  }

  public CumulusException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
