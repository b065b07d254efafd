/*
 * A dialog for picking fields that offers up to three tabs, chosen by a bit mask: a module tree, a
 * flat field list and a custom-field editor. At construction it takes every available field
 * descriptor from the FieldProvider and indexes it in four maps: by field UID, by module UID, and
 * two maps linking each module to its fields and each field to its modules. Public lookup methods
 * expose these maps, and each tab is built with a reference to the dialog itself. A change inside
 * a tab, or a switch to another tab, asks the selected tab whether OK may be enabled. The chosen
 * tab is saved to user preferences in cleanupDialog as a position in the full three-tab layout and
 * mapped back to the tabs present when the dialog is built again.
 */
package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield;

import com.norridex.common.utils.generic.Preferences;
import com.norridex.common.utils.log.Logging;
import com.norridex.common.utils.ui.swing.dialogs.AbstractDialog;
import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.common.utils.ui.swing.helper.ComponentHelper;
import com.norridex.common.utils.ui.swing.helper.LayoutHelper;
import com.norridex.cumulus.ejp.webalbum.WebAlbumApplication;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tabs.AddFieldTab;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tabs.CustomField;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tabs.FieldsList;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tabs.ModulesTree;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class AddFieldDialog extends AbstractDialog
{
    @SuppressWarnings({"UnusedDeclaration"})
    private static final Logger log = Logging.getLogger(AddFieldDialog.class);


    private JButton        okButton;
    private JButton        cancelButton;
    private BundleHelper   bundleHelper;
    /**
     * Field UID to descriptor; a later descriptor with the same field UID replaces the earlier
     * one.
     */
    private Map            fieldRegistry           = new HashMap();
    /**
     * Module UID to a single descriptor that stands for the whole module, namely the last one
     * registered for that UID.
     */
    private Map            moduleRegistry          = new HashMap();
    /**
     * Module UID to a HashSet of the field descriptors registered under it.
     */
    private Map            moduleUID2fieldsUIDRegistry = new HashMap();
    /**
     * Field UID to the set of module UIDs it was registered with.
     */
    private Map            fieldUID2modulesUIDRegistry = new HashMap();
    private FieldProvider  fieldProvider;
    private FieldRendererProvider fieldRendererProvider;

    private JTabbedPane    tabbedPane;
    private ModulesTree    modulesTree;
    private FieldsList     fieldList;
    private CustomField    customField;

    /**
     * Bit flags combined with |, so TABS_ALL is 7 and TABS_WITHOUT_CUSTOM is 3. Tabs are always
     * added in the order tree, list, custom, so a tab's index depends on which flags are set.
     */
    public static final int TAB_MODULE_TREE = 1;
    public static final int TAB_FIELDS_LIST = 2;
    public static final int TAB_CUSTOM_FIELD = 4;
    public static final int TABS_ALL = TAB_FIELDS_LIST | TAB_MODULE_TREE | TAB_CUSTOM_FIELD;
    public static final int TABS_WITHOUT_CUSTOM = TAB_FIELDS_LIST | TAB_MODULE_TREE;

    private int useTabs;

    
    /**
     * A node for the package of the runtime class, so every instance reads and writes the same
     * stored tab index.
     */
    Preferences prefs = Preferences.userNodeForPackage(this.getClass ());
    
    private static final String KEY_ADD_FIELD_SELECTED_TAB="AddFieldDialog Tab";

    public AddFieldDialog(Dialog dialog, boolean modal, String title , int useTabs, FieldProvider fieldProvider)
    {
        this(dialog, modal, title, useTabs, fieldProvider, null);
    }

    public AddFieldDialog(Dialog dialog, boolean modal, String title , int useTabs, FieldProvider fieldProvider,
                          FieldRendererProvider fieldRendererProvider)
    {
        super(dialog, modal);

        this.useTabs = useTabs;
        this.fieldProvider = fieldProvider;
        // A null renderer provider is replaced by the default one, so getFieldRendererProvider
        // never returns null.
        this.fieldRendererProvider = (fieldRendererProvider == null) ? new DefaultFieldRendererProvider() : fieldRendererProvider;

        setTitle(title);
        // Must run before initComponents: the tabs and buttons need the bundle, and the registries
        // are filled before the tabs receive the dialog.
        initResources();
        initComponents();
    }

    public FieldRendererProvider getFieldRendererProvider()
    {
        return fieldRendererProvider;
    }

    protected void initResources()
    {
        bundleHelper = BundleHelper.getInstance(this.getClass().getClassLoader());

        buildRegistries();
    }

    protected void initComponents()
    {
        Container            contentPane = this.getContentPane();

        contentPane.setLayout(new BorderLayout());

        // build tabs ...
        JPanel               content = new JPanel();

        GridBagLayout        gbl = new GridBagLayout();
        GridBagConstraints   gbc = new GridBagConstraints();

        content.setLayout(gbl);


        // 1.prepare tabbed pane
        tabbedPane = new JTabbedPane();

        // 1.1.add modules tree
        if((useTabs & TAB_MODULE_TREE ) > 0)
        {
            modulesTree = new ModulesTree(this);

            tabbedPane.addTab(bundleHelper.getStringFromBundle("prefs.dialog.utils.addfielddialog.tabs.addmodules.title.label", false),
                              bundleHelper.getImageIconFromBundle("prefs.dialog.utils.addfielddialog.tabs.addmodules.title.image"),
                              modulesTree);
            modulesTree.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    updateButtons();
                }
            });
        }

        // 1.2.add fields list
        if((useTabs & TAB_FIELDS_LIST) > 0)
        {
            fieldList = new FieldsList(this);

            tabbedPane.addTab(bundleHelper.getStringFromBundle("prefs.dialog.utils.addfielddialog.tabs.addfields.title.label", false),
                              bundleHelper.getImageIconFromBundle("prefs.dialog.utils.addfielddialog.tabs.addfields.title.image"),
                              fieldList);
            fieldList.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    updateButtons();
                }
            });
        }


        // 1.3.add custom editor
        if((useTabs & TAB_CUSTOM_FIELD) > 0)
        {
            customField = new CustomField(this);

            tabbedPane.addTab(bundleHelper.getStringFromBundle("prefs.dialog.utils.addfielddialog.tabs.custom.title.label", false),
                              bundleHelper.getImageIconFromBundle("prefs.dialog.utils.addfielddialog.tabs.custom.title.image"),
                              customField);
            customField.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    updateButtons();
                }
            });
        }

        // 2.add tabbed pane
        LayoutHelper.setGridBagConstraintsAndAdd(content, tabbedPane, gbl, gbc, new Insets(0, 0, 5, 5), 0, 0, 1, 1,
                                                 GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0);

        // 3.add ok/cancel
        createOkButton();
        createCancelButton();

        LayoutHelper.setGridBagConstraintsAndAdd(content, ComponentHelper.createButtonGroup(new JButton[] { okButton, cancelButton }),
                                                 gbl, gbc, new Insets(5, 5, 5, 5), 0, 1, 2, 1, GridBagConstraints.NONE,
                                                 GridBagConstraints.EAST, 0.0, 0.0);

        // 4.finally, insert it into content pane
        contentPane.add(content, BorderLayout.CENTER);

        // Added only after all tabs and both buttons exist, because updateButtons dereferences
        // okButton.
        tabbedPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                updateButtons();
            }
        });

        // Needed because selecting the restored tab below fires no change event when the index
        // stays 0. For example, a stored 2 with only the list and custom tabs present becomes 1,
        // which is the custom tab.
        updateButtons();

        // update selected tab index
        int selected=prefs.getInt(KEY_ADD_FIELD_SELECTED_TAB, 0);
        // The stored index counts the missing tabs too (see cleanupDialog), so they are taken off.
        selected -= (selected > 0 && modulesTree == null ? 1 : 0) + (selected > 1 && fieldList == null ? 1 : 0);
        // A stored index past the last tab falls back to the first one: a stored 2 without the
        // custom tab gives 0.
        if(selected >tabbedPane.getTabCount()-1)
            selected=0;

        // With no tabs at all the count is 0, so the restore is skipped.
        if(selected <tabbedPane.getTabCount())
            tabbedPane.setSelectedIndex(selected);

        installKeyListener(content);
    }

    /**
     * Needs a selected tab: if useTabs sets no tab flag, the selected component is null and the
     * call to isValidForOk fails. Every tab must implement AddFieldTab for the cast to succeed.
     */
    private void updateButtons()
    {
        okButton.setEnabled(((AddFieldTab) tabbedPane.getSelectedComponent()).isValidForOk());
    }

    /**
     * Clamps the minimum to at least 380 by 425 and keeps a larger minimum from the base class
     * unchanged.
     */
    public Dimension getMinimumSize()
    {
        Dimension  min = super.getMinimumSize();

        if(min.width < 380)
        {
            min.width = 380;
        }

        if(min.height < 425)
        {
            min.height = 425;
        }

        return min;
    }

    /**
     * Preferred size equals the clamped minimum, so packing the dialog sizes it to that minimum.
     */
    public Dimension getPreferredSize()
    {
        return getMinimumSize();
    }    

    /**
     * Keeps one descriptor per module, because descriptors with the same module UID compare as 0
     * and the TreeSet drops all but the first one added. The rest are ordered by module name using
     * the default-locale Collator, with nulls last. For example, three fields of a module named
     * "Basic" and one of a module named "Audio" give two entries: Audio, then Basic.
     */
    public Collection getSortedModules(Collection unsorted)
    {
        TreeSet sortedModules = new TreeSet(new Comparator()
        {
            Collator collator = Collator.getInstance();

            public int compare(Object o1, Object o2)
            {
                FieldDescriptor f1 = (FieldDescriptor) o1;
                FieldDescriptor f2 = (FieldDescriptor) o2;

                if(f1 == null && f2 != null)
                {
                    return 1;
                }

                if(f1 != null && f2 == null)
                {
                    return -1;
                }

                if(f1 == null && f2 == null)
                {
                    return 0;
                }


                // Same module UID means equal, so the first descriptor added for a module stays in
                // the set.
                if(!f1.getModuleUID().equals(f2.getModuleUID()))
                {
                    String            n1 = f1.getModuleName(WebAlbumApplication.CUMULUS_LANGUAGE_ID);
                    String            n2 = f2.getModuleName(WebAlbumApplication.CUMULUS_LANGUAGE_ID);

                    int val = collator.compare(n1, n2);

                    // Different modules with equal names never compare as equal, so the set keeps
                    // both, ordered by module UID.
                    return val == 0 ? f1.getModuleUID().compareTo(f2.getModuleUID()) : val;
                }

                return 0;
            }
        });

        for(Iterator iterator = unsorted.iterator(); iterator.hasNext();)
        {
            FieldDescriptor fieldDescriptor = (FieldDescriptor) iterator.next();

            sortedModules.add(fieldDescriptor);
        }

        return sortedModules;
    }

    /**
     * Sort fields by their names.
     *
     * @param unsorted collection of fields to sort
     * @return sorted collection
     */
    public Collection getSortedFields(Collection unsorted)
    {
        // Equal field UIDs compare as 0, so each field appears once, in the order the Collator
        // gives for the names, with UID breaking ties between equal names.
        TreeSet sortedFields = new TreeSet(new Comparator()
        {
            Collator collator = Collator.getInstance();

            public int compare(Object o1, Object o2)
            {
                FieldDescriptor f1 = (FieldDescriptor) o1;
                FieldDescriptor f2 = (FieldDescriptor) o2;

                if(f1 == null && f2 != null)
                {
                    return 1;
                }

                if(f1 != null && f2 == null)
                {
                    return -1;
                }

                if(f1 == null && f2 == null)
                {
                    return 0;
                }


                if(!f1.getFieldUID().equals(f2.getFieldUID()))
                {
                    String            n1 = f1.getFieldName(WebAlbumApplication.CUMULUS_LANGUAGE_ID);
                    String            n2 = f2.getFieldName(WebAlbumApplication.CUMULUS_LANGUAGE_ID);

                    int val = collator.compare(n1, n2);

                    // Without this tie-break, two different fields with the same display name
                    // would collapse into one entry.
                    return val == 0 ? f1.getFieldUID().compareTo(f2.getFieldUID()) : val;
                }

                return 0;
            }
        });

        for(Iterator iterator = unsorted.iterator(); iterator.hasNext();)
        {
            FieldDescriptor fieldDescriptor = (FieldDescriptor) iterator.next();

            sortedFields.add(fieldDescriptor);
        }

        return sortedFields;
    }


    // --------------------------------------------------------------
    // Registries
    // --------------------------------------------------------------

    private void buildRegistries()
    {
         // The provider is queried only once per dialog, so fields it offers later are not seen by
         // this instance.
         Collection fields  = fieldProvider.getAvailableFields();

        for(Iterator iterator = fields.iterator(); iterator.hasNext();)
        {
            FieldDescriptor fieldDescriptor = (FieldDescriptor) iterator.next();

            registerField(fieldDescriptor);
        }
    }

    private void registerField(FieldDescriptor fieldDescriptor)
    {
        String    fieldUID = fieldDescriptor.getFieldUID();
        String    modUID   = fieldDescriptor.getModuleUID();
        fieldRegistry.put(fieldUID, fieldDescriptor);

        // Overwritten by every field of the module, so the descriptor kept is the last one
        // registered.
        moduleRegistry.put(modUID, fieldDescriptor);

        Set        moduleFieldList = (Set) moduleUID2fieldsUIDRegistry.get(modUID);
        
        if(moduleFieldList == null)
        {
            moduleFieldList = new HashSet();
            moduleUID2fieldsUIDRegistry.put(modUID, moduleFieldList);
        }

        moduleFieldList.add(fieldDescriptor);

        Set fieldModuleList = (Set) fieldUID2modulesUIDRegistry.get(fieldUID);
        if(fieldModuleList == null)
        {
            fieldModuleList = new HashSet();
            fieldUID2modulesUIDRegistry.put(fieldUID, fieldModuleList);
        }

        fieldModuleList.add(modUID);
    }

    /**
     * Returns a new list on each call, in HashMap iteration order, which is unspecified; use
     * getSortedFields for a stable order.
     */
    public Collection getFields()
    {
        Collection        result = new ArrayList();

        for(Iterator iterator = fieldRegistry.values().iterator(); iterator.hasNext();)
        {
            FieldDescriptor fieldDescriptor = (FieldDescriptor) iterator.next();

            result.add(fieldDescriptor);
        }

        return result;
    }


    public Collection getModules()
    {
        Collection        result = new ArrayList();

        for(Iterator iterator = moduleRegistry.values().iterator(); iterator.hasNext();)
        {
            FieldDescriptor fieldDescriptor = (FieldDescriptor) iterator.next();

            result.add(fieldDescriptor);
        }

        return result;
    }

    /**
     * An unknown module UID gives an empty list, never null.
     */
    public Collection getFieldsOfModule(String moduleClassUID)
    {
        Collection        result = new ArrayList();

        Collection        fieldsOfModule = (Collection) moduleUID2fieldsUIDRegistry.get(moduleClassUID);

        if(fieldsOfModule != null)
        {
            for(Iterator iterator = fieldsOfModule.iterator(); iterator.hasNext();)
            {
                FieldDescriptor fieldDescriptor = (FieldDescriptor) iterator.next();

                result.add(fieldDescriptor);
            }

            return result;
        }

        return result;
    }

    /**
     * Resolves each module UID to the descriptor that stands for that module, skipping UIDs that
     * have no entry in moduleRegistry. An unknown field UID gives an empty list.
     */
    public Collection getModulesOfField(String fieldUID)
    {
        Collection        result = new ArrayList();

        Collection        moduleUIDs = (Collection) fieldUID2modulesUIDRegistry.get(fieldUID);

        if(moduleUIDs != null)
        {
            for(Iterator iterator = moduleUIDs.iterator(); iterator.hasNext();)
            {
                String  modGUID = (String) iterator.next();

                FieldDescriptor      fieldDescriptor = (FieldDescriptor) moduleRegistry.get(modGUID);

                if(fieldDescriptor != null)
                {
                    result.add(fieldDescriptor);
                }
            }

            return result;
        }

        return result;
    }

    protected void createOkButton()
    {
        // Not disabled here, unlike in EnterNewValueDialog; updateButtons sets its state once the
        // tabs exist.
        okButton = new JButton();
        okButton.setText(bundleHelper.getStringFromBundle("ok.label", false));
        okButton.setActionCommand("cmd.ok");
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                dialogDone(event);
            }
        });

        installKeyListener(okButton);
        getRootPane().setDefaultButton(okButton);
    }

    protected void createCancelButton()
    {
        cancelButton = new JButton();
        cancelButton.setText(bundleHelper.getStringFromBundle("cancel.label", false));
        cancelButton.setActionCommand("cmd.cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                dialogDone(event);
            }
        });

        installKeyListener(cancelButton);
    }

    /**
     * Converts the actual tab index back to a position in the full layout (0 tree, 1 list, 2
     * custom), which is the form initComponents expects when it restores. For example, with only
     * the list and custom tabs present, the custom tab sits at index 1 and is stored as 2. Index 2
     * and above are stored unchanged, and -1 (no tab selected) is stored as -1.
     */
    protected void cleanupDialog()
    {
        int selected = tabbedPane.getSelectedIndex();

        if(selected != -1)
        {
            switch(selected)
            {
                case 0:

                    if(modulesTree != null)
                        selected = 0;
                    else if(fieldList != null)
                        selected = 1;
                    else
                        selected = 2;

                    break;

                case 1:

                    if(fieldList != null)
                        selected = 1;
                    else
                        selected = 2;

                    break;
            }
        }

        prefs.putInt(KEY_ADD_FIELD_SELECTED_TAB, selected);

    }

    /**
     * Returns the live map, so changes made by a caller alter the dialog's own registry.
     */
    public Map getModuleRegistry()
    {
        return moduleRegistry;
    }

    /**
     * Returns fields selected by the user on one of the tabs.
     *
     * @return can return null, e.g. when no tab or the custom tab is selected.
     */
    public Collection getResultingFields()
    {
        Collection result = null;

        int idx = tabbedPane.getSelectedIndex();

        switch(idx)
        {
            case 0:
                if(modulesTree != null)
                {
                    result = modulesTree.getSelectedFields();
                }
                else if(fieldList != null)
                {
                    result = fieldList.getSelectedFields();
                }

                break;

            case 1:
                // Index 1 is the field list only after the module tree.
                if(fieldList != null && modulesTree != null)
                {
                    result = fieldList.getSelectedFields();
                }

                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Does not depend on which tab is selected; it returns null only when the dialog has no custom
     * tab.
     */
    public CustomField.FieldDescriptor getCustomField()
    {
        if(customField != null)
        {
            return customField.getField();
        }

        return null;
    }

    /**
     * True for any selected tab other than the custom editor; when there is no custom tab,
     * customField is null and every selected tab counts.
     */
    public boolean isInsertMode()
    {
        return tabbedPane.getSelectedComponent() != null && tabbedPane.getSelectedComponent() != customField;
    }
}
