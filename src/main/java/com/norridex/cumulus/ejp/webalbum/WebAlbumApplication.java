/*
 * Builds and shows a wizard over a given set of records: a general settings page followed by a
 * page that performs the work. The constructor only stores its inputs and looks up the resource
 * bundle, and go builds a fresh wizard manager on each call. The string constants name keys of the
 * data map the pages share; the work page reads its settings and project objects from the SETTINGS
 * and PROJECT entries.
 */
package com.norridex.cumulus.ejp.webalbum;

import com.norridex.common.utils.log.Logging;
import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.common.utils.ui.swing.helper.ComponentHelper;
import com.norridex.common.utils.ui.swing.wizards.WizardDialog;
import com.norridex.common.utils.ui.swing.wizards.WizardManager;
import com.norridex.cumulus.ejp.webalbum.panels.DoWorkPanel;
import com.norridex.cumulus.ejp.webalbum.panels.WebAlbumGeneral;
import com.norridex.cumulus.ui.RecordCollection;

import java.awt.Frame;
import java.util.Locale;

import org.apache.log4j.Logger;

public class WebAlbumApplication
{
  private WebAlbumEJP webAlbumEJP;
  private BundleHelper bundleHelper;
  private RecordCollection recordCollection;
  
  public final static String ID_TO_MERGE    = "ID_TO_MERGE";
  public final static String SETTINGS        = "SETTINGS";
  public final static String PROJECT        = "PROJECT";

  /**
   * Computed once, when the class is loaded, from the JVM default locale, so a later change of the
   * default locale does not update it.
   */
  public final static int CUMULUS_LANGUAGE_ID = BundleHelper.getCumulusLanguageId(Locale.getDefault());
  private static final Logger log = Logging.getLogger(WebAlbumApplication.class);

  public WebAlbumApplication(WebAlbumEJP webAlbumEJP, RecordCollection recordCollection)
  {
    this.webAlbumEJP = webAlbumEJP;
    this.bundleHelper = BundleHelper.getInstance(getClass().getClassLoader());
    this.recordCollection = recordCollection;
  }
  
  /**
   * Pages appear in the order they are added, so the general page comes before the work page. The
   * dialog has no owner frame, gets a fixed 600 by 570 pixel size and is centered before it is
   * shown.
   */
  public void go()
  {
    WizardManager wizardManager = new WizardManager();
    WebAlbumGeneral webAlbumGeneral = new WebAlbumGeneral(webAlbumEJP, wizardManager, this.recordCollection);
    wizardManager.add(webAlbumGeneral);
    wizardManager.add(new DoWorkPanel(wizardManager, this.recordCollection));
    WizardDialog wizardDialog = new WizardDialog((Frame)null, true, bundleHelper.getStringFromBundle("dialog.title.label", false), wizardManager);
    wizardDialog.setSize(600,570);
    ComponentHelper.centerWindow(wizardDialog);
    wizardDialog.setVisible(true);
   }
  
}
