/*
 * Stand-in for the host application's API: the base class of a plug-in (EJP); keeps the context it
 * is initialised with.
 */
package com.norridex.cumulus.ejp;

public abstract class AbstractEJP
{
  protected EJPContext context;

  public AbstractEJP()
  {
  }

  public void initialize(EJPContext context)
  {
    this.context = context;
  }
}
