package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tabs;

import com.norridex.common.utils.log.Logging;
import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.common.utils.ui.swing.helper.LayoutHelper;
import com.norridex.common.utils.ui.swing.tree.INodeContent;
import com.norridex.common.utils.ui.swing.tree.IconNode;
import com.norridex.common.utils.ui.swing.tree.IconNodeRenderer;
import com.norridex.cumulus.ejp.webalbum.WebAlbumApplication;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.AddFieldDialog;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.FieldDescriptor;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.FieldRendererProvider;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tree.FieldNode;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tree.FieldsRootNode;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tree.ModuleNode;
import com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs.addfield.tree.ModulesRootNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

/**
 *  Class which is used for choosing a field by a tree view.
 */
public class ModulesTree extends AddFieldTab {

    private static final Logger log
        = Logging.getLogger(ModulesTree.class);

    JTree tree;

    private JLabel infoLabel;
    private AddFieldDialog addFieldDialog;

    /**
     * Cache from node content to the HTML info text. An entry is built the first time its node is
     * selected and reused after that. Later changes to the dialog's modules or fields are not
     * reflected in cached text.
     */
    private Map infoRegistry = new HashMap();
    private BundleHelper bundleHelper;

    // ===== CONSTRUCTOR ===================================================
    public ModulesTree(AddFieldDialog addFieldDialog) {

        this.addFieldDialog = addFieldDialog;

        // Get bundle helper instance
        bundleHelper = BundleHelper.getInstance(getClass().getClassLoader());

        // Must run after addFieldDialog and bundleHelper are set, because building the tree reads
        // modules, fields and bundle resources from both.
        initComponents();
    }

    // ===== METHODS =======================================================
    public boolean isValidForOk(){

        // Return whether a selection has been made
        return tree.getSelectionPath() != null;
    }

    // /////////////////////////
    // COMPONENTS
    // /////////////////////////

    /**
     *  Initialize the components
     */
    protected void initComponents() {
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbl);

        // Create the tree view
        LayoutHelper.setGridBagConstraintsAndAdd(this,
                                                 createModuleTree(gbc, gbl),
                                                 gbl,
                                                 gbc,
                                                 new Insets(10,5,7,5),
                                                 0,
                                                 0,
                                                 1,
                                                 1,
                                                 GridBagConstraints.BOTH,
                                                 GridBagConstraints.CENTER,
                                                 1.0,
                                                 2.0);

        // Create a panel to hold the info
        JPanel infoPanel = new JPanel(new BorderLayout());
        infoLabel = new JLabel();
        infoLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 0));

        // Keep the selected tree path visible when the info panel changes size
        infoPanel.addComponentListener(new ComponentAdapter() {

            // Scroll as soon as the component is resized
            public void componentResized(ComponentEvent e) {
                // The lead selection is null when nothing is selected. In that case there is
                // nothing to scroll to.
                TreePath treePath = tree.getLeadSelectionPath();
                if (treePath != null) {
                    tree.scrollPathToVisible(treePath);
                }
            }
        });
        infoPanel.add(infoLabel,
                      BorderLayout.NORTH);
        infoPanel.setBorder(BorderFactory.createTitledBorder(bundleHelper.getStringFromBundle("prefs.dialog.utils.addfielddialog.info.border.label", false)));

        // Create the info view
        LayoutHelper.setGridBagConstraintsAndAdd(this,
                                                 infoPanel,
                                                 gbl,
                                                 gbc,
                                                 new Insets(3,5,5,5),
                                                 0,
                                                 1,
                                                 1,
                                                  1,
                                                 GridBagConstraints.HORIZONTAL,
                                                 GridBagConstraints.CENTER,
                                                 1.0,
                                                 0.0);
    }

    /**
     *  Creates the module tree inside a scroll pane.
     */
    protected Component createModuleTree(GridBagConstraints gbc, GridBagLayout gbl) {

        // Created first in initComponents, before the info panel's resize listener can reference
        // it.
        tree = new JTree();

        // Create the first root node
        IconNode rootModulesListNode = new IconNode(new ModulesRootNode(bundleHelper.getStringFromBundle("prefs.dialog.utils.addfielddialog.tree.modulesroot.label", false)),
                                                    true,
                                                    bundleHelper.getImageIconFromBundle("prefs.dialog.utils.addfielddialog.tree.modulesroot.image"));

        // Build the root node
        buildModuleList(rootModulesListNode);

        tree.setCellRenderer(new IconNodeRenderer());
        // The root is hidden, so modules appear as the top level. Root handles let those modules
        // still be expanded.
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setRowHeight(20);
        // The node hierarchy is fully built before it is wrapped in a model, so no insert events
        // are needed.
        tree.setModel(new DefaultTreeModel(rootModulesListNode));

        // Add tree selection listener
        tree.addTreeSelectionListener(new TreeSelectionListener(){

            // Runs on every selection change, including deselection. Listeners are notified in
            // both cases so they can re-check isValidForOk.
            public void valueChanged(TreeSelectionEvent e){

                // Null when the selection has been cleared. The info label then keeps its last
                // text, but the state change is still fired below.
                TreePath path = e.getNewLeadSelectionPath();
                if(path != null){

                    // Every node in the model is an IconNode, because buildModuleList and
                    // buildModuleFieldsList add only IconNodes.
                    IconNode iconNode = (IconNode)path.getLastPathComponent();
                    INodeContent nodeContent = iconNode.getNodeContent();

                    // Is the info already available?
                    String info = (String)infoRegistry.get(nodeContent);

                    // If no info available, then get it
                    if(info == null){

                        // Create info by examining the node's content
                        //
                        // Node is of field type?
                        if(nodeContent instanceof FieldNode){

                            FieldNode fn = (FieldNode)nodeContent;

                            // The text starts with "<html>" so the JLabel renders it as HTML, with
                            // the name in bold.
                            StringBuffer sb = new StringBuffer("<html>");

                            sb.append("<b>").
                                append(fn.getFieldDescriptor().getFieldName(WebAlbumApplication.CUMULUS_LANGUAGE_ID)).
                                append("</b>: ");

                            // Get field's mod classes
                            Collection modulesOfField = addFieldDialog.getSortedModules(addFieldDialog.getModulesOfField(fn.getFieldDescriptor().getFieldUID()));

                            // Iterate through module classes
                            Iterator iterator = modulesOfField.iterator();
                            while(iterator.hasNext()){

                                FieldDescriptor fieldDescriptor = (FieldDescriptor)iterator.next();

                                // Add info of this mod class
                                sb.append(fieldDescriptor.getModuleName(WebAlbumApplication.CUMULUS_LANGUAGE_ID));

                                // A separator goes only between entries. For modules A, B and C
                                // the result is "A, B, C". An empty collection leaves just
                                // "<b>name</b>: ".
                                if(iterator.hasNext()){
                                    sb.append(", ");
                                }
                            }

                            sb.append("</html>");

                            // Copy the mod classes
                            info = sb.toString();
                        }
                        // Node is of mod class type?
                        else if(nodeContent instanceof ModuleNode){

                            ModuleNode mn = (ModuleNode)nodeContent;

                            StringBuffer sb = new StringBuffer("<html>");

                            // Get mod class id
                            String modUID = mn.getModuleClassUID();
                            // Get mod
                            FieldDescriptor module = (FieldDescriptor)addFieldDialog.getModuleRegistry().get(modUID);
                            // The module descriptor is looked up by UID in the dialog's module
                            // registry. Its name heads the list of the module's fields.
                            sb.append("<b>").
                                append(module.getModuleName(WebAlbumApplication.CUMULUS_LANGUAGE_ID)).
                                append("</b>: ");

                            // Get fields of the mod
                            Collection fieldsOfModule = addFieldDialog.getSortedFields(addFieldDialog.getFieldsOfModule(modUID));

                            // Iterate through fields
                            Iterator iterator = fieldsOfModule.iterator();
                            while(iterator.hasNext()){

                                FieldDescriptor fieldDescriptor = (FieldDescriptor)iterator.next();

                                // Add info of this field
                                sb.append(fieldDescriptor.getFieldName(WebAlbumApplication.CUMULUS_LANGUAGE_ID));

                                if(iterator.hasNext()){
                                    sb.append(", ");
                                }
                            }

                            sb.append("</html>");

                            // Copy the field infos
                            info = sb.toString();
                        }
                        // Node is of modules root type?
                        else if(nodeContent instanceof ModulesRootNode){

                            ModulesRootNode mn = (ModulesRootNode)nodeContent;

                            StringBuffer sb = new StringBuffer("<html>");

                            // Get root name
                            sb.append("<b>").
                                append(mn.getName()).
                                append("</b>: ");

                            // Get modules
                            Collection modules = addFieldDialog.getSortedModules(addFieldDialog.getModules());

                            // Iterate through modules
                            Iterator iterator = modules.iterator();
                            while(iterator.hasNext()){

                                FieldDescriptor fieldDescriptor = (FieldDescriptor)iterator.next();

                                // Add info of this module
                                sb.append(fieldDescriptor.getModuleName(WebAlbumApplication.CUMULUS_LANGUAGE_ID));

                                if(iterator.hasNext()){
                                    sb.append(", ");
                                }
                            }

                            sb.append("</html>");

                            // Copy the module infos
                            info = sb.toString();
                        }
                        // Node is of field root type?
                        else if(nodeContent instanceof FieldsRootNode){

                            FieldsRootNode mn = (FieldsRootNode)nodeContent;

                            StringBuffer sb = new StringBuffer("<html>");

                            // Get root name
                            sb.append("<b>").
                                append(mn.getName()).
                                append("</b>: ");

                            // Get fields
                            Collection fields = addFieldDialog.getSortedFields(addFieldDialog.getFields());

                            // Iterate through fields
                            Iterator iterator = fields.iterator();
                            while(iterator.hasNext()){

                                FieldDescriptor fieldDescriptor = (FieldDescriptor)iterator.next();

                                // Add info of this field
                                sb.append(fieldDescriptor.getFieldName(WebAlbumApplication.CUMULUS_LANGUAGE_ID));

                                if(iterator.hasNext()){
                                    sb.append(", ");
                                }
                            }

                            sb.append("</html>");

                            // Copy the field infos
                            info = sb.toString();
                        }
                        // Unknown node content type?
                        else{
                            // The empty string is cached too, so unknown content types are not
                            // examined again on later selections.
                            info = "";
                        }
                        // Register the info for that content
                        infoRegistry.put(nodeContent,
                                         info);
                    }
                    // Set info at info label
                    infoLabel.setText(info);

                    // Repaint info
                    infoLabel.repaint();

                    // Scroll the tree to actual visible item if necessary
                    tree.scrollPathToVisible(path);
                }

                // Inform listener that state has changed
                fireStateChanged();
            }
        });

        // Create tree panel
        JScrollPane scrollPane = new JScrollPane(tree,
                                                 JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                 JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        return scrollPane;
    }

    /**
     *  Populates the module nodes of the root node
     */
    private void buildModuleList(IconNode rootModulesListNode) {

        // Build list of modules
        Collection modules = addFieldDialog.getSortedModules(addFieldDialog.getModules());

        // Iterate modules
        Iterator iterator = modules.iterator();
        while(iterator.hasNext()){

            FieldDescriptor fieldDescriptor = (FieldDescriptor)iterator.next();

            // Create a module node
            IconNode moduleNode = new IconNode(new ModuleNode(fieldDescriptor.getModuleName(WebAlbumApplication.CUMULUS_LANGUAGE_ID), fieldDescriptor),
                                               true,
                                               bundleHelper.getImageIconFromBundle("prefs.dialog.utils.addfielddialog.tree.fieldsroot.image"));

            // The module node is attached before its fields are added. This order does not matter
            // here, since no model exists yet.
            rootModulesListNode.add(moduleNode);

            // Add fields of the module
            buildModuleFieldsList(fieldDescriptor, moduleNode);
        }
    }
    /**
     *  Populates the field nodes of a module node
     */
    private void buildModuleFieldsList(FieldDescriptor fieldDescriptor, IconNode moduleNode) {

        // Get the renderer
        FieldRendererProvider fieldRendererProvider = addFieldDialog.getFieldRendererProvider();

        // Build list of fields
        Collection fields = addFieldDialog.getSortedFields(addFieldDialog.getFieldsOfModule(fieldDescriptor.getModuleUID()));

        // Iterate fields
        Iterator iterator = fields.iterator();
        while(iterator.hasNext()){

            FieldDescriptor listEntry = (FieldDescriptor)iterator.next();

            // Create a field node
            IconNode fieldNode = new IconNode(new FieldNode(listEntry, fieldRendererProvider),
                                              false,
                                              bundleHelper.getImageIconFromBundle("prefs.dialog.utils.addfielddialog.tree.fieldsnode.image"));

            moduleNode.add(fieldNode);
        }
    }
    /**
     *  Returns the minimal size.
     */
    public Dimension getMinimumSize(){
        // At least 100 x 100 pixels
        Dimension minSize = super.getMinimumSize();
        // Each dimension is raised separately. Example: a super minimum of 80 x 150 becomes 100 x
        // 150.
        if(minSize.width < 100) minSize.width = 100;
        if(minSize.height < 100) minSize.height = 100;
        return minSize;
    }
    /*
     *  @return The preferred size
     */
    public Dimension getPreferredSize(){
        // Prefer a minimum size
        Dimension pref = super.getPreferredSize();
        Dimension min = getMinimumSize();
        // The preferred size is never smaller than the minimum. Example: a preferred 60 x 300 with
        // minimum 100 x 100 gives 100 x 300.
        pref.width = pref.width < min.width ? min.width : pref.width;
        pref.height = pref.height < min.height ? min.height : pref.height;
        return pref;
    }
    /**
     *  Returns a result list of selected fields.
     *
     *  @return The selected fields
     */
    public Collection getSelectedFields(){

        // Read the selection paths
        TreePath[] paths = tree.getSelectionPaths();

        // Create the return collection
        Map result = new HashMap();

        // No selection yields an empty result
        if(paths != null) {
            // Results are keyed by field UID, so a field is listed once. This holds when it is
            // selected directly and also through its module, or through two modules.
            for(int i=0; i<paths.length; i++) {

                TreePath path = paths[i];

                // Any selection paths?
                if(path != null) {
                    IconNode iconNode = (IconNode)path.getLastPathComponent();
                    INodeContent nodeContent = iconNode.getNodeContent();

                    // Selected node of type of field descriptor?
                    if(nodeContent instanceof FieldNode) {
                        FieldNode fn = (FieldNode)nodeContent;
                        FieldDescriptor fieldDescriptor = fn.getFieldDescriptor();

                        // Add field descriptor instance to the result
                        result.put(fieldDescriptor.getFieldUID(),
                                   fieldDescriptor);
                    }
                    // Selected node of type of mod descriptor?
                    else if(nodeContent instanceof ModuleNode) {
                        // A selected module contributes all of its fields, taken unsorted from
                        // getFieldsOfModule.
                        ModuleNode mn = (ModuleNode)nodeContent;

                        // Collect the entries of the mod's fields
                        Collection fieldsOfModule = addFieldDialog.getFieldsOfModule(mn.getModuleClassUID());

                        // Iterate through the mod's fields
                        Iterator iterator = fieldsOfModule.iterator();
                        while(iterator.hasNext()) {

                            FieldDescriptor fieldDescriptor = (FieldDescriptor)iterator.next();

                            // Add field descriptor instance to the result
                            result.put(fieldDescriptor.getFieldUID(),
                                       fieldDescriptor);
                        }
                    }
                }
            }
        }

        // Values of a map created on each call, in HashMap order rather than the sorted tree
        // order. With no selection the collection is empty.
        return result.values();
    }
}
