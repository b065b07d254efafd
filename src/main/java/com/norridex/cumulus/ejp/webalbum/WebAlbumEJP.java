/*
 * Plugs the web album feature into the host application. On initialize it registers itself as a
 * general EJP, attaches a handler to one menu item that starts the wizard for the selected
 * records, and adds a selection listener that enables that item only while records are selected.
 * It also supplies a preferences page holding a single startup checkbox, stored as an int under a
 * fixed key.
 */
package com.norridex.cumulus.ejp.webalbum;

import com.norridex.common.utils.log.Logging;
import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.cumulus.CumulusException;
import com.norridex.cumulus.Pack;
import com.norridex.cumulus.ejp.AbstractEJP;
import com.norridex.cumulus.ejp.EJPContext;
import com.norridex.cumulus.modules.RegistryManager;
import com.norridex.cumulus.modules.ejpregistries.EJPPreferencePanel;
import com.norridex.cumulus.modules.ejpregistries.general.GeneralEJP;
import com.norridex.cumulus.ui.Application;
import com.norridex.cumulus.ui.MenuItem;
import com.norridex.cumulus.ui.RecordCollection;
import com.norridex.cumulus.ui.RecordCollections;
import com.norridex.cumulus.ui.event.ActionHandler;
import com.norridex.cumulus.ui.event.SelectionEvent;
import com.norridex.cumulus.ui.event.SelectionListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class WebAlbumEJP extends AbstractEJP implements GeneralEJP
{
  private Application application = null;
  private BundleHelper bundleHelper = BundleHelper.getInstance(getClass().getClassLoader());

  /**
   * Logger of this class.
   */
  private static final Logger log = Logging.getLogger(WebAlbumEJP.class);

  public String getName()
  {
    return "WebAlbumEJP";
  }

  /**
   * Takes the file part of the context's location URL and returns its parent directory; a location
   * whose file part is /plugins/WebAlbum.jar yields /plugins.
   */
  public File getSkinRootDirectory()
  {
    // The skins live next to the EJP's own location.
    URL urlLocation = this.context.getLocation();
    String urlFile = urlLocation.getFile();
    return new File(urlFile).getParentFile();
  }

  /**
   * This method should return the unique ID of this EJP. The class name is a
   * good choice.
   *
   * @return Name of this EJP.
   */
  public String getID()
  {
    return this.getClass().getName();
  }

  /**
   * This method is called after the EJPs were loaded.
   *
   * @param context
   *          The registration context.
   * @see EJPContext
   */
  public void initialize(EJPContext context)
  {
    super.initialize(context);
    this.application = Application.getInstance();
    RegistryManager registryManager = RegistryManager.getInstance();
    registryManager.getGeneralEJPRegistry().register(this);

    // If the menu bar has no item with this id, neither the action handler nor the selection
    // listener is installed.
    final MenuItem menuItem = application.getMenuBar().findMenuItem(2001);
    if (menuItem != null)
    {
      menuItem.setActionHandler(new ActionHandler()
      {
        public void handleAction(ActionEvent actionEvent)
        {
          // The no-collection message appears only when no collections are open at all. When
          // collections exist but the current one is null, the handler does nothing.
          RecordCollections rcs = application.getRecordCollections();
          if (rcs.countRecordCollections() > 0)
          {
            RecordCollection rc = application.getCurrentRecordCollection();
            if (rc != null)
            {
              // Narrows to the selected records; the wizard starts only for a non-empty selection,
              // otherwise the no-selection message is shown.
              rc = rc.getSelectedRecords();
              if (rc != null && rc.countRecords() > 0)
              {
                WebAlbumApplication webAlbum = new WebAlbumApplication(WebAlbumEJP.this, rc);
                webAlbum.go();
              }
              else
              {
                JOptionPane.showMessageDialog(null, bundleHelper.getStringFromBundle("error.noselection"));
              }
            }
          }
          else
          {
            JOptionPane.showMessageDialog(null, bundleHelper.getStringFromBundle("error.nocollection"));
          }
        }
      });
      SelectionListener sl = new SelectionListener()
      {
        public void selectionChanged(SelectionEvent selectionEvent)
        {
          RecordCollection rc = selectionEvent.getRecordCollection();
          // A null collection counts as zero selected records, which disables the menu item.
          int countSelectedRecords = rc != null ? rc.getSelectedRecords().countRecords() : 0;
          menuItem.setEnabled(countSelectedRecords > 0);
        }
      };
      application.addRecordSelectionListener(sl);
    }
  }

  /**
   * Built once, when the class is loaded, from a four-character code; it is the key under which
   * the autoload flag is stored.
   */
  public static final int KEY_LOAD_LAST_USED_PROJECT = Pack.buildKey("LluP");

  /**
   * Returns a new anonymous panel on each call. getPanel keeps the preferences pack in p and
   * creates the checkbox, so savePreferences depends on getPanel having run first on the same
   * instance.
   */
  public EJPPreferencePanel getPreferencePanel()
  {
    return new EJPPreferencePanel()
    {
      Pack p;
      private JCheckBox autoLoadLastProject;

      public Icon getIcon()
      {
        return null;
      }

      public String getName()
      {
        return bundleHelper.getStringFromBundle("prefs.item.label");
      }

      public JPanel getPanel(Pack prefsPack)
      {
        p = prefsPack;
        JPanel panel = new JPanel(new GridBagLayout());
        boolean bLoadLastUsedProject = false;
        try
        {
          // Any positive stored value counts as enabled. If the read throws a CumulusException,
          // the box starts unchecked.
          bLoadLastUsedProject = prefsPack.getInt(KEY_LOAD_LAST_USED_PROJECT) > 0;
        }
        catch (CumulusException e)
        {
        }
        autoLoadLastProject = new JCheckBox(bundleHelper.getStringFromBundle("prefs.autoload.label"), bLoadLastUsedProject);
        panel.add(autoLoadLastProject, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0), BorderFactory.createTitledBorder(bundleHelper
            .getStringFromBundle("prefs.border.startup"))));
        return panel;
      }

      public void savePreferences()
      {
        // Writes 1 when the box is checked and 0 otherwise, to the same pack that getPanel
        // received.
        p.putInt(KEY_LOAD_LAST_USED_PROJECT, autoLoadLastProject.isSelected() ? 1 : 0);
      }
    };
  }

}
