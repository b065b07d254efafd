/*
 * Stand-in for the host application's API: what the host tells a plug-in when it is loaded (where
 * its code was loaded from).
 */
package com.norridex.cumulus.ejp;

import java.net.URL;

public class EJPContext
{
  private final URL location;

  public EJPContext(URL location)
  {
    this.location = location;
  }

  public URL getLocation()
  {
    return location;
  }
}
