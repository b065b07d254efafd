/*
 * Stand-in for the host application: the short example that does the host's part and no more.
 * It catalogs the image files given as arguments, opens that collection, adds menu item 2001,
 * loads the plug-in, selects all records and chooses the menu item, so the wizard opens.
 * With --prefs it shows the plug-in's preferences page and stores it on OK.
 */
package com.norridex.cumulus.example;

import com.norridex.cumulus.Pack;
import com.norridex.cumulus.ejp.EJPContext;
import com.norridex.cumulus.ejp.webalbum.WebAlbumEJP;
import com.norridex.cumulus.modules.ejpregistries.EJPPreferencePanel;
import com.norridex.cumulus.modules.ejpregistries.general.GeneralEJP;
import com.norridex.cumulus.modules.ejpregistries.general.GeneralEJPRegistryImpl;
import com.norridex.cumulus.ui.Application;
import com.norridex.cumulus.ui.RecordCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class HostExample
{
  public static void main(String[] args) throws Exception
  {
    boolean prefs = false;
    List files = new ArrayList();
    for (int i = 0; i < args.length; i++)
    {
      if (args[i].equals("--prefs"))
      {
        prefs = true;
      }
      else
      {
        files.add(new File(args[i]));
      }
    }

    Application application = Application.getInstance();
    RecordCollection collection = null;
    if (!files.isEmpty())
    {
      collection = com.norridex.cumulus.CumulusSession.catalogFiles((File[]) files.toArray(new File[files.size()]));
      application.openRecordCollection(collection);
    }
    application.getMenuBar().addMenuItem(2001);

    WebAlbumEJP ejp = new WebAlbumEJP();
    ejp.initialize(new EJPContext(WebAlbumEJP.class.getProtectionDomain().getCodeSource().getLocation()));

    if (prefs)
    {
      GeneralEJPRegistryImpl registry = GeneralEJPRegistryImpl.getInstance();
      GeneralEJP plugin = (GeneralEJP) registry.getRegisteredEJPs().get(0);
      Pack pack = registry.getPreferences(null, plugin.getID());
      EJPPreferencePanel page = plugin.getPreferencePanel();
      int answer = JOptionPane.showConfirmDialog(null, page.getPanel(pack), page.getName(), JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.PLAIN_MESSAGE);
      if (answer == JOptionPane.OK_OPTION)
      {
        page.savePreferences();
        registry.setPreferences(null, plugin.getID(), pack);
      }
    }
    else
    {
      if (collection != null)
      {
        collection.selectAll();
      }
      application.getMenuBar().findMenuItem(2001).choose();
    }
    System.exit(0);
  }
}
