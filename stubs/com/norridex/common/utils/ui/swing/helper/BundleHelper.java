/*
 * Replacement for the maker's utility library: reads the plug-in's message bundle
 * (bundle.properties at the root of the given class loader) and the images its keys name.
 */
package com.norridex.common.utils.ui.swing.helper;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

public class BundleHelper
{
  private static final String BUNDLE_NAME = "bundle";
  private static final Map instances = new HashMap();

  private final ClassLoader loader;
  private ResourceBundle bundle;

  private BundleHelper(ClassLoader loader)
  {
    this.loader = loader;
    try
    {
      this.bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), loader);
    }
    catch (MissingResourceException e)
    {
      this.bundle = null;
    }
  }

  public static synchronized BundleHelper getInstance(ClassLoader loader)
  {
    BundleHelper helper = (BundleHelper) instances.get(loader);
    if (helper == null)
    {
      helper = new BundleHelper(loader);
      instances.put(loader, helper);
    }
    return helper;
  }

  /**
   * The host's language ids: 0 for English and any language without an id of its own.
   */
  public static int getCumulusLanguageId(Locale locale)
  {
    String language = locale == null ? "" : locale.getLanguage();
    String[] languages = {"en", "de", "fr", "it", "es", "ja", "nl", "sv"};
    for (int i = 0; i < languages.length; i++)
    {
      if (languages[i].equals(language))
      {
        return i;
      }
    }
    return 0;
  }

  public String getStringFromBundle(String key)
  {
    return getStringFromBundle(key, false);
  }

  public String getStringFromBundle(String key, boolean flag)
  {
    if (bundle != null && bundle.containsKey(key))
    {
      return bundle.getString(key);
    }
    return key;
  }

  public String getStringFromBundle(String key, boolean flag, Object[] args)
  {
    return MessageFormat.format(getStringFromBundle(key, flag), args);
  }

  public ImageIcon getImageIconFromBundle(String key)
  {
    URL url = loader.getResource(getStringFromBundle(key));
    return url == null ? null : new ImageIcon(url);
  }
}
