/*
 * Base class for the wizard pages. It gives them the localized Next, Previous and Cancel button
 * labels from the bundle found through the runtime page class's class loader. A subclass can
 * override any of these labels, as the work page does for Next.
 */
package com.norridex.cumulus.ejp.webalbum.panels;

import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.common.utils.ui.swing.wizards.WizardPanel;

public abstract class DefaultWizardPanel extends WizardPanel
{
  protected BundleHelper bundleHelper;

  public DefaultWizardPanel()
  {
    super();
    this.bundleHelper = BundleHelper.getInstance(getClass().getClassLoader());
  }
  
  public String getNextButtonLabel() 
  { 
    return bundleHelper.getStringFromBundle("defaults.next"); 
  }
  
  public String getPreviousButtonLabel() 
  { 
    return bundleHelper.getStringFromBundle("defaults.previous"); 
  }
  
  public String getCancelButtonLabel() 
  { 
    return bundleHelper.getStringFromBundle("defaults.cancel"); 
  }
  
}
