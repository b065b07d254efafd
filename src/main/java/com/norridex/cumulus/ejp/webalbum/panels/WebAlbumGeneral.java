/*
 * Swing wizard panel for choosing, creating, editing, saving and deleting web album projects. Its
 * General, Fields and FTP tabs all receive this panel, and they work on the current
 * ProjectSettings. The constructor reads the plugin's preferences from the EJP registry and edits
 * a copy of the last used project, or a blank one. Unsaved changes are found by comparing the live
 * pack's bytes with the snapshot taken after each load, save, delete or new. Each toolbar action
 * that swaps the edited project notifies the change listeners. Each save writes the whole
 * WebAlbumSettings pack back to the registry.
 */
package com.norridex.cumulus.ejp.webalbum.panels;

import com.norridex.common.utils.generic.OSTools;
import com.norridex.common.utils.log.Logging;
import com.norridex.common.utils.obj.Str;
import com.norridex.common.utils.ui.swing.dialogs.listchooser.ListChooser;
import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.common.utils.ui.swing.wizards.WizardManager;
import com.norridex.cumulus.Pack;
import com.norridex.cumulus.ejp.webalbum.WebAlbumApplication;
import com.norridex.cumulus.ejp.webalbum.WebAlbumEJP;
import com.norridex.cumulus.ejp.webalbum.store.ProjectList;
import com.norridex.cumulus.ejp.webalbum.store.ProjectSettings;
import com.norridex.cumulus.ejp.webalbum.store.SettingsStore;
import com.norridex.cumulus.ejp.webalbum.store.WebAlbumSettings;
import com.norridex.cumulus.ejp.webalbum.tabs.FTP;
import com.norridex.cumulus.ejp.webalbum.tabs.Fields;
import com.norridex.cumulus.ejp.webalbum.tabs.General;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.EnterNewValueDialog;
import com.norridex.cumulus.modules.ejpregistries.general.GeneralEJPRegistryImpl;
import com.norridex.cumulus.ui.RecordCollection;
import com.norridex.cumulus.utils.JPack;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

public class WebAlbumGeneral extends DefaultWizardPanel {
    static final Logger log = Logging.getLogger(WebAlbumGeneral.class);

    private BundleHelper bundleHelper;

    SettingsStore settingsStore;
    /**
     * Baseline bytes of projectSettings as of the last load, save, delete or new, compared in
     * checkForSaveChanges. copy() makes a separate array so the baseline does not depend on
     * whether getData hands out a shared buffer.
     */
    private byte[] projectSettingsLoaded;
    ProjectSettings projectSettings;
    /**
     * True while the edited project has no entry of its own in the project list. When it is true,
     * Save falls through to Save As, Delete does nothing, and the last used project is not
     * recorded.
     */
    boolean isNewProject = true;

    private Fields fields;
    private General general;
    WebAlbumEJP webAlbumEJP;
    private File webAlbumRootDirectory;
    private FTP ftp;
    WizardManager wizardManager;
    RecordCollection recordCollection;
    
	/**
	 * Holds the ChangeListeners that fireStateChanged notifies whenever projectSettings is
	 * replaced.
	 */
	protected transient EventListenerList listenerList = new EventListenerList();
	/**
	 * Created lazily and then reused for every notification, because its source is always this
	 * panel.
	 */
	private ChangeEvent changeEvent = null;
	
    /**
     * Order matters here: bundleHelper must exist before initComponents, because the action
     * constructors read icons and tooltips from it. The baseline snapshot is taken only after the
     * tabs are built, so it is the pack as it stands once initComponents has run.
     */
    public WebAlbumGeneral(WebAlbumEJP webAlbumEJP, WizardManager wizardManager, RecordCollection recordCollection) {
        this.webAlbumEJP = webAlbumEJP;
        webAlbumRootDirectory = webAlbumEJP.getSkinRootDirectory();
        this.wizardManager = wizardManager;
        this.recordCollection = recordCollection;

        initResources();

        long startMillis = System.currentTimeMillis();

        // Preferences are keyed by the Cumulus session and this EJP's ID, the same key every
        // setPreferences call in this class writes to.
        Pack settings = GeneralEJPRegistryImpl.getInstance().getPreferences(recordCollection.getCumulusSession(), webAlbumEJP.getID());

        long endMillis = System.currentTimeMillis();

        log.debug("done loading settings in " + (endMillis - startMillis) + "ms");

        WebAlbumSettings webAlbumSettings = new WebAlbumSettings(new JPack(settings.getData()));
        settingsStore = new SettingsStore(recordCollection, webAlbumSettings);
        // The last used project is restored only if the settings ask for it and the list still has
        // an entry of that name. Otherwise the blank record pack below is used and isNewProject
        // stays true.
        if (webAlbumSettings.loadLastUsedProject()) {
            String lastUsed = webAlbumSettings.getLastUsedProject();
            ProjectList projectList = webAlbumSettings.getProjectList();
            ProjectSettings projectSettings = projectList.getProjectSettings(lastUsed);
            if (projectSettings != null) {
                // A copy is built from the stored entry's bytes so that edits do not touch the
                // list entry until a save. The local variable shadows the field.
                this.projectSettings = new ProjectSettings(new JPack(projectSettings.getPack().getData()));
                isNewProject = false;
            }
        }
        if (this.projectSettings == null) {
            this.projectSettings = new ProjectSettings(JPack.newRecordPack());
        }

        initComponents();
        projectSettingsLoaded = copy(projectSettings.getPack().getData());
    }

    /**
     * Duplicates the array element by element; a null argument throws NullPointerException.
     */
    private byte[] copy(byte[] toCopy) {
        byte[] res = new byte[toCopy.length];
        System.arraycopy(toCopy, 0, res, 0, toCopy.length);
        return res;
    }

    private void initResources() {
        bundleHelper = BundleHelper.getInstance(getClass().getClassLoader());
    }
    
    public BundleHelper getBundleHelper() {
    	return bundleHelper;
    }

    public ProjectSettings getProjectSettings() {
        return projectSettings;
    }

    public File getWebAlbumRootDirectory() {
        return webAlbumRootDirectory;
    }

    /**
     * Each tab is given this panel and the wizard manager. The five actions are built after
     * bundleHelper is set, since their constructors read from it.
     */
    private void initComponents() {
        setLayout(new BorderLayout());
        general = new General(wizardManager, this);
        fields = new Fields(wizardManager, this);
        ftp = new FTP(wizardManager, this);

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.add(bundleHelper.getStringFromBundle("general.tabs.general"), general);
        tabbedPane.add(bundleHelper.getStringFromBundle("general.tabs.fields"), fields);
        tabbedPane.add(bundleHelper.getStringFromBundle("general.tabs.ftp"), ftp);

        JToolBar toolBar = new JToolBar();
        if (OSTools.isWin()) {
            // enable rollover buttons on Windows, ignoring any failure
            try {
                Class clazz = toolBar.getClass();
                java.lang.reflect.Method m = clazz.getMethod("setRollover", new Class[] { Boolean.TYPE });
                m.invoke(toolBar, new Object[] { Boolean.TRUE });
            } catch (Exception e) {
            }
        }
        
        // SaveProjectAction reads panel.saveProjectAsAction only when it runs, so the order of
        // construction here does not matter for that link.
        newProjectAction = new NewProjectAction(this);
        loadProjectAction = new LoadProjectAction(this);
        saveProjectAsAction = new SaveProjectAsAction(this);
        saveProjectAction = new SaveProjectAction(this);
        deleteProjectAction = new DeleteProjectAction(this);
        
        toolBar.add(newProjectAction);
        toolBar.add(loadProjectAction);
        toolBar.add(saveProjectAction);
        toolBar.add(saveProjectAsAction);
        toolBar.add(deleteProjectAction);
        
        add(tabbedPane, BorderLayout.CENTER);
        add(toolBar, BorderLayout.NORTH);
    }

    /**
     * A non-empty name is passed as argument 0 to the title-with-project pattern. Null, which the
     * New and Delete actions pass, falls back to the plain title.
     */
    private void setTitle(String projectName) {
        if (!Str.isEmpty(projectName)) {
            wizardManager.getWizardDialog().setTitle(
                    bundleHelper.getStringFromBundle("dialog.titlewithproject.label", false, new Object[] { projectName }));
        } else {
            wizardManager.getWizardDialog().setTitle(bundleHelper.getStringFromBundle("dialog.title.label"));
        }
    }

    public String getTitleHeader() {
        return bundleHelper.getStringFromBundle("general.title.header.label");
    }

    public String getTitleDescription() {
        return bundleHelper.getStringFromBundle("general.title.description.label");
    }

    public String getNextButtonLabel() {
        return bundleHelper.getStringFromBundle("defaults.start");
    }

    /**
     * This is the first panel, so there is no page to go back to.
     */
    public boolean allowPrevious() {
        return false;
    }

    public void initData(WizardManager wizardManager, Map data) {
    }

    /**
     * Flushes the tabs and offers to save changes, but the result is not used here: the data map
     * is filled whatever the user answers in the prompt.
     */
    public void store(Map dataMap) {
        checkForSaveChanges();
        
        // The last used project is recorded only for a named project, then the whole settings
        // pack, project list included, is written to the registry.
        if (!isNewProject) {
            settingsStore.getWebAlbumSettings().setLastUsedProject(projectSettings.getName());
            
            long startMillis = System.currentTimeMillis();

            GeneralEJPRegistryImpl.getInstance().setPreferences(recordCollection.getCumulusSession(), webAlbumEJP.getID(),
                    new Pack(settingsStore.getWebAlbumSettings().getPack().getData()));
            
            long endMillis = System.currentTimeMillis();

            log.debug("done saveLastUsedProject in " + (endMillis - startMillis) + "ms");

        }
        // Hands the shared SettingsStore and the edited ProjectSettings to later wizard panels
        // under the keys defined on WebAlbumApplication.
        dataMap.put(WebAlbumApplication.SETTINGS, settingsStore);
        dataMap.put(WebAlbumApplication.PROJECT, projectSettings);

    }
    
    /**
     * A new action object is built on each call. The dialog is closed only when
     * checkForSaveChanges returns true, so choosing Cancel in the save prompt keeps the wizard
     * open.
     */
    public Action getCancelAction() {
    	return new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
		        if (checkForSaveChanges()) {
		            
		            if (!isNewProject) {
		                settingsStore.getWebAlbumSettings().setLastUsedProject(projectSettings.getName());
		                
		                long startMillis = System.currentTimeMillis();

		                GeneralEJPRegistryImpl.getInstance().setPreferences(recordCollection.getCumulusSession(), webAlbumEJP.getID(),
		                        new Pack(settingsStore.getWebAlbumSettings().getPack().getData()));
		                
		                long endMillis = System.currentTimeMillis();

		                log.debug("done saveLastUsedProject in " + (endMillis - startMillis) + "ms");

		            }

		        	// Hiding before dispose takes the dialog off screen first, then releases its
		        	// native resources.
		        	wizardManager.getWizardDialog().setVisible(false);
		        	wizardManager.getWizardDialog().dispose();
		        }
			}
    		
    	};
    }
    /**
     * Listeners are kept in listenerList and called back from fireStateChanged.
     */
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    /**
     * Removes a change listener.
     */
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    /**
     * Returns an array of all the <code>ChangeListener</code>s added to this
     * panel with addChangeListener().
     * 
     * @return all of the ChangeListeners added, or an empty array if no
     *         listeners have been added
     */
    public ChangeListener[] getChangeListeners() {
        return listenerList.getListeners(ChangeListener.class);
    }

	private DeleteProjectAction deleteProjectAction;

	private NewProjectAction newProjectAction;

	private LoadProjectAction loadProjectAction;

	private SaveProjectAction saveProjectAction;

	private SaveProjectAsAction saveProjectAsAction;
    /**
     * getListenerList returns alternating class/listener pairs, so the loop steps by 2 from
     * length-2 and calls only entries registered as ChangeListener. With two listeners, the array
     * has length 4 and i visits 2, then 0.
     */
    protected void fireStateChanged() {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                if (changeEvent == null) {
                    changeEvent = new ChangeEvent(this);
                }
                ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }

    /**
     * Like the accessors below, this delegates to the SettingsStore built in the constructor.
     */
    public Map getGuid2FieldDefinition() {
        return settingsStore.getGuid2FieldDefinition();
    }

    public RecordCollection getRecordCollection() {
        return settingsStore.getRecordCollection();
    }

    public void setSkinFolder(File file) {
        settingsStore.setSkinFolder(file);
    }

     public void setOutputFolder(File file) {
        settingsStore.setOutputFolder(file);
    }
    
     public Set getSortedListOfSortableFields() {
         return settingsStore.getSortedListOfSortableFields();
     }
    
     /**
      * Flushes the General and FTP tabs into projectSettings first, so the byte comparison sees
      * their pending edits. It returns false only when the user picks Cancel. No, or closing the
      * prompt (CLOSED_OPTION), returns true, and the changes stay unsaved.
      */
     final boolean checkForSaveChanges() {
    	 boolean result = true;
    	 
    	 general.save();
         ftp.save();
 
         byte[] data = projectSettings.getPack().getData();

         // Arrays.equals needs equal length and equal contents. Any edited value that changes the
         // serialized pack counts as a change, and so triggers the prompt.
         if (!Arrays.equals(data, projectSettingsLoaded)) {
             // if not equal, ask to save changes
             int i = JOptionPane.showConfirmDialog(wizardManager.getWizardDialog(), bundleHelper.getStringFromBundle("dialog.savechanges"));

             // For a new project, saving goes through Save As, and if that naming dialog is
             // cancelled this still returns true.
             if (i == JOptionPane.YES_OPTION) {
                 // save
                 saveProjectAction.actionPerformed(null);
             } else if (i == JOptionPane.CANCEL_OPTION) {
                 // cancelled by the user
                 result = false;
             }
         }
         
         return result;
     }
     

	/**
	 * Closing the window goes through the same path as the Cancel button.
	 */
	public void handleWindowClosing() {
		getCancelAction().actionPerformed(null);
	}
    

    /**
     * Each toolbar action keeps a reference to the panel and reads or replaces its package-private
     * state directly.
     */
    private static class DeleteProjectAction extends AbstractAction {
    	private final WebAlbumGeneral panel;
    	
        public DeleteProjectAction(WebAlbumGeneral panel) {
            super("Delete Project...", panel.bundleHelper.getImageIconFromBundle("general.deleteproject.image"));
            this.panel = panel;
            putValue(SHORT_DESCRIPTION, panel.bundleHelper.getStringFromBundle("general.deleteproject.tooltip"));

        }

        public void actionPerformed(ActionEvent e) {
            // A project that was never saved has no list entry to remove, so only the dialog is
            // brought to the front.
            if (!panel.isNewProject) {
                if (JOptionPane.showConfirmDialog(panel.wizardManager.getWizardDialog(), panel.bundleHelper
                        .getStringFromBundle("general.deleteproject.question.label", false, new Object[] { panel.projectSettings.getName() })) == JOptionPane.YES_OPTION) {
                    ProjectList projectList = panel.settingsStore.getWebAlbumSettings().getProjectList();
                    // The entry is found by the current name, which was set by Save As or by
                    // loading, so it matches the stored project.
                    ProjectSettings oldSettings = projectList.getProjectSettings(panel.projectSettings.getName());
                    projectList.remove(oldSettings);
                    
                    // After deletion the panel edits a blank, unnamed project, just as after New
                    // Project.
                    panel.projectSettings = new ProjectSettings(JPack.newRecordPack());
                    panel.isNewProject = true;
                    panel.setTitle(null);

                    long startMillis = System.currentTimeMillis();

                    GeneralEJPRegistryImpl.getInstance().setPreferences(panel.recordCollection.getCumulusSession(), panel.webAlbumEJP.getID(),
                            new Pack(panel.settingsStore.getWebAlbumSettings().getPack().getData()));

                    long endMillis = System.currentTimeMillis();

                    log.debug("done deleteProject in " + (endMillis - startMillis) + "ms");

                    panel.fireStateChanged();
                    // The baseline is reset to the blank pack, so the fresh project does not count
                    // as changed.
                    panel.projectSettingsLoaded = panel.copy(panel.projectSettings.getPack().getData());

                }
            }
            // Runs whether or not anything was deleted, returning focus to the wizard after the
            // confirm dialog.
            panel.wizardManager.getWizardDialog().toFront();
        }

    }
    
    private static class SaveProjectAsAction extends AbstractAction {
    	private final WebAlbumGeneral panel;
    	
        public SaveProjectAsAction(WebAlbumGeneral panel) {
            super("Save Project As...", panel.bundleHelper.getImageIconFromBundle("general.saveprojectas.image"));
            this.panel = panel;
            putValue(SHORT_DESCRIPTION, panel.bundleHelper.getStringFromBundle("general.saveprojectas.tooltip"));
        }

        /**
         * The existing project names go to the name dialog together with an empty initial value.
         */
        public void actionPerformed(ActionEvent e) {
            ProjectList projectList = panel.settingsStore.getWebAlbumSettings().getProjectList();
            List names = projectList.getProjectNames();
            EnterNewValueDialog dialog = new EnterNewValueDialog(panel.wizardManager.getWizardDialog(), panel.bundleHelper
                    .getStringFromBundle("general.saveproject.askfornamedialog.title.label"), panel.bundleHelper
                    .getStringFromBundle("general.saveproject.askfornamedialog.border.label"), panel.bundleHelper
                    .getStringFromBundle("general.saveproject.askfornamedialog.label.label"), "", names);

            dialog.showDialogAndKeepMinimumSize();

            if (dialog.isDoneWithOk()) {
                String name = dialog.getName();
                // The name goes into the pack itself, so it is stored with the project and used
                // later to find its entry.
                panel.projectSettings.setName(name);

                panel.general.save();
                panel.ftp.save();
                // The object added is the one just edited and flushed. The next line points the
                // panel at a separate copy of it.
                panel.settingsStore.getWebAlbumSettings().getProjectList().add(panel.projectSettings);
                
                // keep editing a copy so later changes don't touch the stored project
                panel.projectSettings = new ProjectSettings(new JPack(panel.projectSettings.getPack().getData()));
                panel.isNewProject = false;
                panel.setTitle(name);
                // the tabs follow the copy, as they do after a load
                panel.fireStateChanged();

                long startMillis = System.currentTimeMillis();

                GeneralEJPRegistryImpl.getInstance().setPreferences(panel.recordCollection.getCumulusSession(), panel.webAlbumEJP.getID(),
                        new Pack(panel.settingsStore.getWebAlbumSettings().getPack().getData()));

                long endMillis = System.currentTimeMillis();

                log.debug("done saveProjectAs in " + (endMillis - startMillis) + "ms");

                // The baseline comes from the copy just made, so straight after saving nothing
                // counts as changed.
                panel.projectSettingsLoaded = panel.copy(panel.projectSettings.getPack().getData());
                
            }
            panel.wizardManager.getWizardDialog().toFront();
        }  
    }
    
    private static class SaveProjectAction extends AbstractAction {
    	private final WebAlbumGeneral panel;

    	public SaveProjectAction(WebAlbumGeneral panel) {
            super("Save Project", panel.bundleHelper.getImageIconFromBundle("general.saveproject.image"));
            this.panel = panel;
            putValue(SHORT_DESCRIPTION, panel.bundleHelper.getStringFromBundle("general.saveproject.tooltip"));
        }

        /**
         * For a named project, the tabs are flushed, the list entry with the same name is swapped
         * for the edited object, and editing goes on in a fresh copy.
         */
        public void actionPerformed(ActionEvent e) {
            if (!panel.isNewProject) {
                panel.general.save();
                panel.ftp.save();
                ProjectList projectList = panel.settingsStore.getWebAlbumSettings().getProjectList();
                ProjectSettings oldSettings = projectList.getProjectSettings(panel.projectSettings.getName());
                projectList.remove(oldSettings);
                // Remove then add means the list holds the edited object itself, while the panel
                // moves on to the copy made next.
                projectList.add(panel.projectSettings);
                panel.projectSettings = new ProjectSettings(new JPack(panel.projectSettings.getPack().getData()));
                panel.fireStateChanged();

                long startMillis = System.currentTimeMillis();

                GeneralEJPRegistryImpl.getInstance().setPreferences(panel.recordCollection.getCumulusSession(), panel.webAlbumEJP.getID(),
                        new Pack(panel.settingsStore.getWebAlbumSettings().getPack().getData()));

                long endMillis = System.currentTimeMillis();

                log.debug("done saveProject in " + (endMillis - startMillis) + "ms");

                // The baseline is taken from the new copy, whose bytes match what was just stored.
                panel.projectSettingsLoaded = panel.copy(panel.projectSettings.getPack().getData());

            } else {
                // save this one as
                panel.saveProjectAsAction.actionPerformed(null);
            }
        }

    }
    
    private static class LoadProjectAction extends AbstractAction {
    	private final WebAlbumGeneral panel;

    	public LoadProjectAction(WebAlbumGeneral panel) {
            super("Load Project...", panel.bundleHelper.getImageIconFromBundle("general.loadproject.image"));
            this.panel = panel;
            putValue(SHORT_DESCRIPTION, panel.bundleHelper.getStringFromBundle("general.loadproject.tooltip"));

        }

        public void actionPerformed(ActionEvent e) {
            // The dialog is offered only after any pending changes are handled; Cancel in the save
            // prompt stops the load.
            if (panel.checkForSaveChanges()) {
                ProjectList projectList = panel.settingsStore.getWebAlbumSettings().getProjectList();
                List names = projectList.getProjectNames();
                // A null or empty name list shows an error message instead of the chooser.
                if (names != null && !names.isEmpty()) {
                    ListChooser dialog = new ListChooser(panel.wizardManager.getWizardDialog(), panel.bundleHelper.getStringFromBundle("general.loadproject.selectdialog.title.label"),
                            panel.bundleHelper.getStringFromBundle("general.loadproject.selectdialog.border.label"), panel.bundleHelper.getStringFromBundle("general.loadproject.selectdialog.ok.label"),
                            panel.bundleHelper.getStringFromBundle("general.loadproject.selectdialog.cancel.label"), names);

                    dialog.showDialog();

                    if (dialog.isDoneWithOk()) {
                        String name = dialog.getSelection();
                        ProjectSettings projectSettings = projectList.getProjectSettings(name);
                        // The panel edits a copy built from the chosen entry's bytes, leaving the
                        // stored entry untouched until a save.
                        panel.projectSettings = new ProjectSettings(new JPack(projectSettings.getPack().getData()));
                        panel.isNewProject = false;
                        panel.setTitle(panel.projectSettings.getName());
                        panel.fireStateChanged();

                        // The baseline is copied from the stored entry, whose bytes are the same
                        // ones the edited copy was built from.
                        panel.projectSettingsLoaded = panel.copy(projectSettings.getPack().getData());

                    }
                    panel.wizardManager.getWizardDialog().toFront();
                } else {
                    JOptionPane.showMessageDialog(panel.wizardManager.getWizardDialog(), panel.bundleHelper.getStringFromBundle("general.error.noprojecttoloadfound.label"));
                    panel.wizardManager.getWizardDialog().toFront();
                }
            }
        }
    }
    
    private static class NewProjectAction extends AbstractAction {
    	private final WebAlbumGeneral panel;

        public NewProjectAction(WebAlbumGeneral panel) {
            super("New Project", panel.bundleHelper.getImageIconFromBundle("general.newproject.image"));
            this.panel = panel;
            putValue(SHORT_DESCRIPTION, panel.bundleHelper.getStringFromBundle("general.newproject.tooltip"));
        }

        /**
         * The blank project replaces the current one only if the save prompt was not cancelled.
         */
        public void actionPerformed(ActionEvent e) {
            if (panel.checkForSaveChanges()) {
                panel.projectSettings = new ProjectSettings(JPack.newRecordPack());
                panel.setTitle(null);
                panel.fireStateChanged();

                // isNewProject is set only after the listeners run, so during the notification it
                // still holds its previous value.
                panel.isNewProject = true;
                // The baseline is the fresh blank pack, so an untouched new project never triggers
                // the save prompt.
                panel.projectSettingsLoaded = panel.copy(panel.projectSettings.getPack().getData());

            }
        }
    }
}
