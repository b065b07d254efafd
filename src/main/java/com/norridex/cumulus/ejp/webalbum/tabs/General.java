/*
 * Builds the general settings tab of a web album wizard and keeps its controls in step with the
 * ProjectSettings held by WebAlbumGeneral. Each create*SubPanel method builds one group of
 * controls and attaches listeners that write each user change straight into those settings. The
 * matching read* method copies the settings back into the controls. The constructor builds every
 * group, then registers with WebAlbumGeneral, and each change event from it makes stateChanged
 * re-read every group. Skin names come from subfolders of a skins folder under the album root,
 * styles from .css files inside a skin, and optional recommendations from a hints.jap file in the
 * skin folder.
 */
package com.norridex.cumulus.ejp.webalbum.tabs;

import com.norridex.common.utils.log.Logging;
import com.norridex.common.utils.obj.Str;
import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.common.utils.ui.swing.helper.ComponentHelper;
import com.norridex.common.utils.ui.swing.widgets.FileSelectionField;
import com.norridex.common.utils.ui.swing.widgets.NumbersOnlyTextField;
import com.norridex.common.utils.ui.swing.wizards.WizardManager;
import com.norridex.cumulus.FieldDefinition;
import com.norridex.cumulus.GUID;
import com.norridex.cumulus.ejp.webalbum.panels.WebAlbumGeneral;
import com.norridex.cumulus.ejp.webalbum.store.ProjectSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * Most fields are controls that exist only after initComponents has run. The read* methods and
 * listeners use them without null checks, so none of them may be called earlier.
 */
public class General
        extends JPanel
        implements ChangeListener {

    /**
     * Used only to report a failure while reading a skin's hints file.
     */
    private static final Logger log = Logging.getLogger(General.class);

    /**
     * Resolved once, when the class loads, from the default locale at that moment. The cell
     * renderer uses it to pick the language of field names, so a later locale change does not
     * relabel the sorting choices.
     */
    private static final int CUMULUS_LANGUAGE_ID = BundleHelper.getCumulusLanguageId(Locale.getDefault());

    /**
     * Each right-hand inset adds 10 pixels to the left margin of its left-hand counterpart: 15
     * against 5 for separators, and 25 against 15 for content panels. This opens a gap between the
     * two grid columns.
     */
    private static final Insets INSETS_SEPARATOR_LEFT = new Insets(10, 5, 0, 5);
    private static final Insets INSETS_SEPARATOR_RIGHT = new Insets(10, 15, 0, 5);
    private static final Insets INSETS_CONTENT_PANEL_LEFT = new Insets(5, 15, 0, 10);
    private static final Insets INSETS_CONTENT_PANEL_RIGHT = new Insets(5, 25, 0, 10);
    /**
     * Used for the first control of a sub-panel, which sits flush against the sub-panel edge.
     */
    private static final Insets INSETS_EMPTY = new Insets(0, 0, 0, 0);

    private BundleHelper bundleHelper;

    private WebAlbumGeneral webAlbumGeneral;
    /**
     * Holds the chosen output location. Unlike the other controls, which write on every change,
     * its file reaches the settings only when save() runs.
     */
    private FileSelectionField fileSelectionField;
    private File webAlbumRootDirectory;

    /**
     * The three link buttons share a ButtonGroup, so at most one of them is selected at a time.
     */
    private JRadioButton linkOriginals;
    private JRadioButton linkViaScaled;
    private JRadioButton linkOnlyScaled;
    private JCheckBox makeSlides;
    private JCheckBox encodeURL;
    private JCheckBox useFTP;
    /**
     * Editable, so a size the user types, such as 200x200, is stored as text just like the
     * presets.
     */
    private JComboBox jComboBoxThumbs;
    /**
     * The quality combos store the selected index, 0 to 10, not the label text. The eleven bundle
     * labels must therefore stay in this order.
     */
    private JComboBox thumbQualCombo;
    private JComboBox jComboBoxSlides;
    private JComboBox slidesQualCombo;
    /**
     * An empty field is stored as 0 columns or rows.
     */
    private NumbersOnlyTextField cols;
    private NumbersOnlyTextField rows;
    private JComboBox jComboBoxSkin;
    private JComboBox jComboBoxStyle;
    /**
     * Holds FieldDefinition objects. The settings receive the field's UID, not its name.
     */
    private JComboBox sortingFieldChooser;
    private JCheckBox reverse;

    private WizardManager wizardManager;

    private JTextField titleField;

    /**
     * Read by the skin listener: when checked, choosing a skin also applies the skin's hints file
     * to the other controls. It must exist before the first skin selection is made.
     */
    private JCheckBox loadSkinSettings;


    /**
     * The controls are built before this panel registers with webAlbumGeneral. A change event from
     * there therefore cannot reach stateChanged while the controls are still null.
     */
    public General(WizardManager wizardManager, WebAlbumGeneral webAlbumGeneral) {
        this.wizardManager = wizardManager;
        this.webAlbumGeneral = webAlbumGeneral;
        // The root directory is captured once. Skins are listed from it when the panel is built,
        // and the selected skin's styles whenever skin settings are read.
        webAlbumRootDirectory = webAlbumGeneral.getWebAlbumRootDirectory();

        bundleHelper = BundleHelper.getInstance(getClass().getClassLoader());

        initResources();
        initComponents();

        webAlbumGeneral.addChangeListener(this);
    }


    /**
     * Writes the two values that have no listener of their own. The title is written each time,
     * even when empty. The output file is written only when one is chosen, as an absolute path, so
     * an empty field keeps the previously stored location. The file is also passed on to
     * setOutputFolder.
     */
    public void save() {
        webAlbumGeneral.getProjectSettings().setTitle(titleField.getText());
        File file = fileSelectionField.getFile();
        if (file != null) {
            webAlbumGeneral.getProjectSettings().setOutputFile(file.getAbsolutePath());
            webAlbumGeneral.setOutputFolder(file);
        }
    }


    /**
     * Fetches the bundle helper for this class's class loader. Every label in the panel is looked
     * up through it.
     */
    private void initResources() {
        bundleHelper = BundleHelper.getInstance(getClass().getClassLoader());
    }


    /**
     * Lays the body out in two GridBagLayout columns. Full-width rows span both columns and
     * advance row. Paired rows place the left group at column 0 without advancing and the right
     * group at column 1 with row++. The skin panel is built last because its first skin selection
     * can apply hints to the checkboxes, size combos and layout fields from the earlier
     * sub-panels. Every row has weighty 0 and the body sits in NORTH, so extra height stays empty
     * below it.
     */
    private void initComponents() {
        setLayout(new BorderLayout());

        JPanel body = new JPanel(new GridBagLayout());

        int row = 0;

        // Project title
        body.add(ComponentHelper.createSeparator(new JLabel(bundleHelper.getStringFromBundle("general.projecttitle.label"))),
                new GridBagConstraints(0, row++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0)
        );
        JPanel projectTitlePanel = new JPanel();
        projectTitlePanel.setLayout(new BoxLayout(projectTitlePanel, BoxLayout.X_AXIS));
        projectTitlePanel.add(new JLabel(bundleHelper.getStringFromBundle("general.project.title.label")));
        projectTitlePanel.add(Box.createHorizontalStrut(15));
        titleField = new JTextField(webAlbumGeneral.getProjectSettings().getTitle());
        projectTitlePanel.add(titleField);
        body.add(projectTitlePanel,
                new GridBagConstraints(0, row++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0)
        );

        // Output directory
        body.add(ComponentHelper.createSeparator(new JLabel(bundleHelper.getStringFromBundle("general.outputlocation.label"))),
                new GridBagConstraints(0, row++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0)
        );
        JPanel outputFolderPanel = new JPanel();
        outputFolderPanel.setLayout(new BoxLayout(outputFolderPanel, BoxLayout.X_AXIS));
        outputFolderPanel.add(new JLabel(bundleHelper.getStringFromBundle("general.outputfolder.label")));
        outputFolderPanel.add(Box.createHorizontalStrut(15));
        String outputStr = webAlbumGeneral.getProjectSettings().getOutputFile();
        // An empty stored path gives the field no file instead of a File for empty text.
        fileSelectionField = new FileSelectionField(wizardManager.getWizardDialog(), Str.isEmpty(outputStr) ? null : new File(outputStr), true, bundleHelper);
        outputFolderPanel.add(fileSelectionField);
        body.add(outputFolderPanel,
                new GridBagConstraints(0, row++, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0)
        );

        // Options- and link options separator
        body.add(ComponentHelper.createSeparator(new JLabel(bundleHelper.getStringFromBundle("general.outputoptions.label"))),
                new GridBagConstraints(0, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_SEPARATOR_LEFT, 0, 0)
        );
        // This separator shares the current row with the one before it and is the one that
        // advances row.
        body.add(ComponentHelper.createSeparator(new JLabel(bundleHelper.getStringFromBundle("general.linkoptions.label"))),
                new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_SEPARATOR_RIGHT, 0, 0)
        );

        // Options panel
        JPanel copyOptions = createCopyOptionsSubPanel();
        body.add(copyOptions,
                new GridBagConstraints(0, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_CONTENT_PANEL_LEFT, 0, 0)
        );

        // Link options panel
        JPanel linkOptions = createLinkOptionsSubPanel();
        body.add(linkOptions,
                new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_CONTENT_PANEL_RIGHT, 0, 0)
        );

        // Image sizes- and page layout separator
        body.add(ComponentHelper.createSeparator(new JLabel(bundleHelper.getStringFromBundle("general.imagesizes.label"))),
                new GridBagConstraints(0, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_SEPARATOR_LEFT, 0, 0)
        );
        body.add(ComponentHelper.createSeparator(new JLabel(bundleHelper.getStringFromBundle("general.pagelayout.label"))),
                new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_SEPARATOR_RIGHT, 0, 0)
        );

        // Image sizes panel
        JPanel imageSizesPanel = createImageSizesSubPanel();
        body.add(imageSizesPanel,
                new GridBagConstraints(0, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_CONTENT_PANEL_LEFT, 0, 0)
        );

        // Page layout panel
        JPanel pageLayoutPanel = createPageLayoutSubPanel();
        body.add(pageLayoutPanel,
                new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_CONTENT_PANEL_RIGHT, 0, 0)
        );

        // Image ordering- and skin separator
        body.add(ComponentHelper.createSeparator(new JLabel(bundleHelper.getStringFromBundle("general.imageordering.label"))),
                new GridBagConstraints(0, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_SEPARATOR_LEFT, 0, 0)
        );
        body.add(ComponentHelper.createSeparator(new JLabel(bundleHelper.getStringFromBundle("general.skin.label"))),
                new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_SEPARATOR_RIGHT, 0, 0)
        );

        // Image ordering panel
        JPanel imageOrderingPanel = createImageOrderingSubPanel();
        body.add(imageOrderingPanel,
                new GridBagConstraints(0, row, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, INSETS_CONTENT_PANEL_LEFT, 0, 0)
        );

        // Skin panel
        JPanel skinPanel = createSkinSubPanel();
        body.add(skinPanel,
                new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, INSETS_CONTENT_PANEL_RIGHT, 0, 0)
        );

        add(body, BorderLayout.NORTH);
    }


    /**
     * Clears the field when no output file is stored.
     */
    private void readOutputFolderSettings() {
        String outputStr = webAlbumGeneral.getProjectSettings().getOutputFile();
        fileSelectionField.setFile(Str.isEmpty(outputStr) ? null : new File(outputStr));
    }


    private void readTitleSettings() {
        titleField.setText(webAlbumGeneral.getProjectSettings().getTitle());
    }


    /**
     * Re-reads every group from the current settings after registering the FTP listener. Setting a
     * control fires its own listener, which writes the same value back. readSkinSettings comes
     * after the page layout and options reads. If the skin selection changes there and loading
     * skin settings is on, that skin's hints overwrite values just read. The panel is then
     * revalidated and repainted, since the style list may have been rebuilt.
     */
    public void stateChanged(ChangeEvent e) {
        // Register for changes of the settings for disabling ftp-upload, if ftp is not tested
        ProjectSettings settings = webAlbumGeneral.getProjectSettings();
        settings.addChangeListener(
                new ChangeListener() {
                    // When FTP has not been tested, a checked box is cleared in both the control
                    // and the settings. Unchecking it fires the box's item listener, which also
                    // disables it. Once FTP is tested, the box is enabled again.
                    public void stateChanged(ChangeEvent e) {
                        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
                        if (!projectSettings.isFTPTested()) {
                            if (useFTP.isSelected()) {
                                useFTP.setSelected(false);
                                projectSettings.setUseFTP(false);
                            }
                        } else {
                            useFTP.setEnabled(true);
                        }
                    }
                }
        );

        readTitleSettings();
        readImageSizeSettings();
        readLinkModeFromSettings();
        readOptionsPanelSettings();
        readOutputFolderSettings();
        readPageLayoutSettings();
        readSkinSettings();
        readSortingSettings();

        revalidate();
        repaint();
    }


    /**
     * Creates the link options sub panel.
     *
     * @return Link options panel.
     */
    private JPanel createLinkOptionsSubPanel() {
        JPanel linkOptions = new JPanel(new GridLayout(3, 1));
        linkOriginals = new JRadioButton(bundleHelper.getStringFromBundle("general.linktooriginals"));
        linkViaScaled = new JRadioButton(bundleHelper.getStringFromBundle("general.linktoorigsoverscaled"));
        linkOnlyScaled = new JRadioButton(bundleHelper.getStringFromBundle("general.linktoscaledonly"));

        // Keeps at most one of the three link buttons selected.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(linkOriginals);
        buttonGroup.add(linkViaScaled);
        buttonGroup.add(linkViaScaled);
        buttonGroup.add(linkOnlyScaled);
        linkOptions.add(linkOriginals);
        linkOptions.add(linkViaScaled);
        linkOptions.add(linkOnlyScaled);

        // The selection is set from the settings before the listener is attached, so this first
        // read does not write the mode back.
        readLinkModeFromSettings();

        // Link modes: 0 = originals, 1 = originals via scaled, 2 = scaled only
        ChangeListener changeListener = new ChangeListener() {
            // Radio buttons fire change events for rollover, arming and pressing as well as
            // selection. The mode is therefore derived from which button is selected, not from the
            // event. For example, hovering over linkViaScaled while linkOriginals is selected
            // writes LINKMODE_TO_ORIGINALS again.
            public void stateChanged(ChangeEvent e) {
                // Scaled only is the fallback when neither of the other buttons is selected. This
                // matches readLinkModeFromSettings, where any unknown mode also selects scaled only.
                int selected = ProjectSettings.LINKMODE_TO_SCALED_IMAGES_ONLY;
                if (linkOriginals.isSelected()) {
                    selected = ProjectSettings.LINKMODE_TO_ORIGINALS;
                } else if (linkViaScaled.isSelected()) {
                    selected = ProjectSettings.LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES;
                }
                webAlbumGeneral.getProjectSettings().setLinkMode(selected);
            }
        };
        linkOriginals.addChangeListener(changeListener);
        linkViaScaled.addChangeListener(changeListener);
        linkOnlyScaled.addChangeListener(changeListener);
        return linkOptions;
    }


    /**
     * Selecting a button deselects the others through the ButtonGroup. Once the listener is
     * attached, it also writes the mode back to the settings.
     */
    private void readLinkModeFromSettings() {
        switch (webAlbumGeneral.getProjectSettings().getLinkMode()) {
            case ProjectSettings.LINKMODE_TO_ORIGINALS:
                linkOriginals.setSelected(true);
                break;
            case ProjectSettings.LINKMODE_TO_ORIGINALS_VIA_SCALED_IMAGES:
                linkViaScaled.setSelected(true);
                break;
            default:
                linkOnlyScaled.setSelected(true);
        }
    }


    /**
     * The three checkboxes are filled from the settings before any listener is attached, so the
     * initial read writes nothing back. The FTP box is enabled only while the settings report that
     * FTP has been tested.
     */
    private JPanel createCopyOptionsSubPanel() {
        JPanel copyOptions = new JPanel(new GridLayout(3, 1));
        makeSlides = new JCheckBox(bundleHelper.getStringFromBundle("general.makeslides"));
        encodeURL = new JCheckBox(bundleHelper.getStringFromBundle("general.encodelinks"));
        useFTP = new JCheckBox(bundleHelper.getStringFromBundle("general.uploadviaftp"));
        copyOptions.add(makeSlides);
        copyOptions.add(encodeURL);
        copyOptions.add(useFTP);

        readOptionsPanelSettings();

        // Register listener for make slides button
        makeSlides.addItemListener(
                new ItemListener() {
                    // Fires on both check and uncheck and stores the box's current state each
                    // time.
                    public void itemStateChanged(ItemEvent e) {
                        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
                        projectSettings.setMakeSlides(makeSlides.isSelected());
                    }
                }
        );

        // Register listener for ftp checkbox
        useFTP.addItemListener(
                new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
                        // Example: with FTP untested, the user checks the box. It is unchecked at
                        // once, the nested deselect event stores false and disables the box, and
                        // this outer call then stores false again. With FTP tested, the chosen
                        // state is stored and the box stays enabled.
                        if (useFTP.isSelected() && !projectSettings.isFTPTested()) {
                            useFTP.setSelected(false);
                        }
                        projectSettings.setUseFTP(useFTP.isSelected());
                        useFTP.setEnabled(projectSettings.isFTPTested());
                    }
                }
        );
        // Sets the initial enabled state. Later changes come from the listeners on the box and on
        // the settings.
        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
        useFTP.setEnabled(projectSettings.isFTPTested());

        // Register listener for url escaping checkbox
        encodeURL.addItemListener(
                new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
                        projectSettings.setEncodeURL(encodeURL.isSelected());
                    }
                }
        );

        // An untested FTP setup forces a checked box off, in the control and in the settings. A
        // tested setup re-enables the box.
        projectSettings.addChangeListener(
                new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
                        if (!projectSettings.isFTPTested()) {
                            if (useFTP.isSelected()) {
                                useFTP.setSelected(false);
                                projectSettings.setUseFTP(false);
                            }
                        } else {
                            useFTP.setEnabled(true);
                        }
                    }
                }
        );
        return copyOptions;
    }


    /**
     * Once listeners exist, setting a box fires its item listener. For useFTP, a stored true with
     * FTP untested is turned back off and the box is disabled.
     */
    private void readOptionsPanelSettings() {
        // Read settings for buttons in options panel
        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
        makeSlides.setSelected(projectSettings.makeSlides());
        encodeURL.setSelected(projectSettings.encodeURL());
        useFTP.setSelected(projectSettings.useFTP());
    }


    /**
     * Row 0 holds thumbnails and row 1 slides. Each row has a label, an editable size combo and an
     * eleven-entry quality combo. The settings are read only after the listeners are attached, so
     * the initial read passes through them and writes the values back.
     */
    private JPanel createImageSizesSubPanel() {
        int row = 0;
        JPanel imageSizesPanel = new JPanel(new GridBagLayout());
        imageSizesPanel.add(new JLabel(bundleHelper.getStringFromBundle("general.thumbnails")),
                new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, INSETS_EMPTY, 0, 0)
        );
        jComboBoxThumbs = new JComboBox(new Object[]{"40x40", "80x80", "120x120"});
        jComboBoxThumbs.setEditable(true);

        // Register listener for thumbnail combo box
        jComboBoxThumbs.addItemListener(
                new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        // Only SELECTED events are stored, so the DESELECTED event for the
                        // previous item is skipped. A typed size is stored exactly as entered.
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
                            projectSettings.setThumbnailSize((String) jComboBoxThumbs.getSelectedItem());
                        }
                    }
                }
        );
        imageSizesPanel.add(jComboBoxThumbs,
                new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0)
        );
        thumbQualCombo = new JComboBox(new Object[]{
                bundleHelper.getStringFromBundle("general.thumbnailquality.0"),
                bundleHelper.getStringFromBundle("general.thumbnailquality.1"),
                bundleHelper.getStringFromBundle("general.thumbnailquality.2"),
                bundleHelper.getStringFromBundle("general.thumbnailquality.3"),
                bundleHelper.getStringFromBundle("general.thumbnailquality.4"),
                bundleHelper.getStringFromBundle("general.thumbnailquality.5"),
                bundleHelper.getStringFromBundle("general.thumbnailquality.6"),
                bundleHelper.getStringFromBundle("general.thumbnailquality.7"),
                bundleHelper.getStringFromBundle("general.thumbnailquality.8"),
                bundleHelper.getStringFromBundle("general.thumbnailquality.9"),
                bundleHelper.getStringFromBundle("general.thumbnailquality.10")
        });
        thumbQualCombo.addItemListener(
                new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        // There is no event filter, so both the deselect and the select event of
                        // one change store the same current index.
                        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
                        projectSettings.setThumbnailQuality(thumbQualCombo.getSelectedIndex());
                    }
                }
        );
        imageSizesPanel.add(thumbQualCombo,
                new GridBagConstraints(2, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0)
        );
        imageSizesPanel.add(new JLabel(bundleHelper.getStringFromBundle("general.images")),
                new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0)
        );
        jComboBoxSlides = new JComboBox(new Object[]{"400x400", "800x800"});
        jComboBoxSlides.setEditable(true);
        jComboBoxSlides.addItemListener(
                new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        // Same rule as for thumbnails: only the newly selected or typed slide size
                        // is stored.
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
                            projectSettings.setSlidesSize((String) jComboBoxSlides.getSelectedItem());
                        }
                    }
                }
        );
        imageSizesPanel.add(jComboBoxSlides,
                new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 0, 0)
        );
        slidesQualCombo = new JComboBox(new Object[]{
                bundleHelper.getStringFromBundle("general.slidesquality.0"),
                bundleHelper.getStringFromBundle("general.slidesquality.1"),
                bundleHelper.getStringFromBundle("general.slidesquality.2"),
                bundleHelper.getStringFromBundle("general.slidesquality.3"),
                bundleHelper.getStringFromBundle("general.slidesquality.4"),
                bundleHelper.getStringFromBundle("general.slidesquality.5"),
                bundleHelper.getStringFromBundle("general.slidesquality.6"),
                bundleHelper.getStringFromBundle("general.slidesquality.7"),
                bundleHelper.getStringFromBundle("general.slidesquality.8"),
                bundleHelper.getStringFromBundle("general.slidesquality.9"),
                bundleHelper.getStringFromBundle("general.slidesquality.10")
        });
        slidesQualCombo.addItemListener(
                new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
                        projectSettings.setSlidesQuality(slidesQualCombo.getSelectedIndex());
                    }
                }
        );

        imageSizesPanel.add(slidesQualCombo,
                new GridBagConstraints(2, row++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0)
        );

        readImageSizeSettings();
        return imageSizesPanel;
    }


    /**
     * The editable size combos accept a stored size that is not among the presets and show it as
     * typed. Each quality index must lie between -1 and 10, the positions of the eleven labels;
     * JComboBox.setSelectedIndex rejects other values with an IllegalArgumentException.
     */
    private void readImageSizeSettings() {
        // Read image size settings
        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
        String thumbnailSize = projectSettings.getThumbnailSize();
        jComboBoxThumbs.setSelectedItem(thumbnailSize);
        thumbQualCombo.setSelectedIndex(projectSettings.getThumbnailQuality());
        String slidesSize = projectSettings.getSlidesSize();
        jComboBoxSlides.setSelectedItem(slidesSize);
        slidesQualCombo.setSelectedIndex(projectSettings.getSlidesQuality());
    }


    /**
     * Both fields start from the stored values and write back on every document change.
     */
    private JPanel createPageLayoutSubPanel() {
        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
        JPanel pageLayoutPanel = new JPanel(new GridBagLayout());
        pageLayoutPanel.add(new JLabel(bundleHelper.getStringFromBundle("general.columns")),
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, INSETS_EMPTY, 0, 0)
        );

        // The field is 4 columns wide.
        cols = new NumbersOnlyTextField(projectSettings.getLayoutCols(), 4);
        pageLayoutPanel.add(cols,
                new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0)
        );
        pageLayoutPanel.add(new JLabel(bundleHelper.getStringFromBundle("general.rows")),
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0)
        );

        rows = new NumbersOnlyTextField(projectSettings.getLayoutRows(), 4);
        pageLayoutPanel.add(rows,
                new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 0, 0)
        );

        // Every insert, remove or attribute change stores the current count. Typing 12 stores 1
        // and then 12, and clearing the field stores 0 instead of keeping the old value.
        cols.getDocument().addDocumentListener(
                new DocumentListener() {
                    public void changedUpdate(DocumentEvent e) {
                        save();
                    }

                    public void insertUpdate(DocumentEvent e) {
                        save();
                    }

                    public void removeUpdate(DocumentEvent e) {
                        save();
                    }

                    private void save() {
                        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
                        if (cols.hasValue()) {
                            projectSettings.setLayoutCols(cols.getValue());
                        } else {
                            projectSettings.setLayoutCols(0);
                        }
                    }
                }
        );

        rows.getDocument().addDocumentListener(
                new DocumentListener() {
                    public void changedUpdate(DocumentEvent e) {
                        save();
                    }

                    public void insertUpdate(DocumentEvent e) {
                        save();
                    }

                    public void removeUpdate(DocumentEvent e) {
                        save();
                    }

                    // Same rule as for columns: an empty rows field stores 0.
                    private void save() {
                        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
                        if (rows.hasValue()) {
                            projectSettings.setLayoutRows(rows.getValue());
                        } else {
                            projectSettings.setLayoutRows(0);
                        }
                    }
                }
        );
        return pageLayoutPanel;
    }


    /**
     * setValue changes the field documents, so the document listeners write the values straight
     * back to the settings.
     */
    private void readPageLayoutSettings() {
        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
        cols.setValue(projectSettings.getLayoutCols());
        rows.setValue(projectSettings.getLayoutRows());
    }


    /**
     * Lists the skin folders, builds the skin and style combos and links them. Selecting a skin
     * stores its folder and name, rebuilds the style list and may apply the skin's hints.
     */
    private JPanel createSkinSubPanel() {
        File skins[] = new File[0];
        final File skinsDir = new File(webAlbumRootDirectory, "skins");
        // Without a skins folder the array stays empty, so the skin combo gets no items.
        if (skinsDir.exists() && skinsDir.isDirectory()) {
            skins = skinsDir.listFiles(
                    new FileFilter() {
                        public boolean accept(File pathname) {
                            return pathname != null && pathname.isDirectory();
                        }
                    }
            );
            // Sorted by File order, so the combo lists skin folders by path name.
            Arrays.sort(skins);
        }

        int row = 0;
        JPanel skinPanel = new JPanel(new GridBagLayout());
        skinPanel.add(new JLabel(bundleHelper.getStringFromBundle("general.skin")),
                new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, INSETS_EMPTY, 0, 0)
        );
        jComboBoxSkin = new JComboBox();

        // Fill skin combo box
        for (int i = 0; i < skins.length; i++) {
            jComboBoxSkin.addItem(skins[i].getName());
        }
        skinPanel.add(jComboBoxSkin,
                new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0)
        );
        skinPanel.add(new JLabel(bundleHelper.getStringFromBundle("general.style")),
                new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0)
        );

        jComboBoxStyle = new JComboBox();
        skinPanel.add(jComboBoxStyle,
                new GridBagConstraints(1, row++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 0), 0, 0)
        );
        // Adding the first skin auto-selects it. Clearing both selections makes the later
        // selection in readSkinSettings a real change, so it fires the skin listener; re-selecting
        // the same item would not.
        jComboBoxSkin.setSelectedIndex(-1);
        jComboBoxStyle.setSelectedIndex(-1);

        // Register listeners for skin and style combo boxes
        jComboBoxSkin.addItemListener(
                new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
                            String skinName = (String) jComboBoxSkin.getSelectedItem();
                            File selectedSkinDir = new File(skinsDir, skinName);
                            // The skin folder goes to webAlbumGeneral, and the name is stored in
                            // the settings.
                            webAlbumGeneral.setSkinFolder(selectedSkinDir);
                            projectSettings.setSkinName(skinName);
                            // The stored style is read before setSkinStyles runs, because that
                            // method clears it to null and filling the list fires the style
                            // listener with the first style. Example: stored style dark, new skin
                            // offers light and dark. The list is rebuilt, dark is found at index 1
                            // and selected. A style the new skin lacks falls back to index 0.
                            String skinStyle = projectSettings.getSkinStyle();
                            setSkinStyles(jComboBoxStyle, skinName, skinsDir);
                            int styleIdx = ((DefaultComboBoxModel) jComboBoxStyle.getModel()).getIndexOf(skinStyle);
                            if (styleIdx == -1) {
                                styleIdx = 0;
                            }
                            jComboBoxStyle.setSelectedIndex(styleIdx);

                            // Load recommendations for skin
                            if (loadSkinSettings.isSelected()) {
                                installSkinRecommendations(selectedSkinDir);
                            }
                        }
                    }
                }
        );
        jComboBoxStyle.addItemListener(
                new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        // Only SELECTED events are stored, so the deselect events from
                        // removeAllItems are skipped.
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
                            projectSettings.setSkinStyle((String) jComboBoxStyle.getSelectedItem());
                        }
                    }
                }
        );

        // Starts from the stored flag. It is created before readSkinSettings, whose first skin
        // selection makes the skin listener read it.
        loadSkinSettings = new JCheckBox(
                bundleHelper.getStringFromBundle("general.loadsettings"),
                webAlbumGeneral.getProjectSettings().getLoadSkinSettings()
        );
        skinPanel.add(loadSkinSettings,
                new GridBagConstraints(0, row, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0)
        );
        // Change events also fire on rollover and press, so the current state is written each
        // time.
        loadSkinSettings.addChangeListener(
                new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
                        projectSettings.setLoadSkinSettings(loadSkinSettings.isSelected());
                    }
                }
        );

        // Runs after every listener exists. The first skin selection therefore stores the folder,
        // name and style and, if the box is checked, applies that skin's hints.
        readSkinSettings();
        return skinPanel;
    }


    /**
     * Selects the stored skin, or the first skin when the stored one is unknown or unset. It then
     * selects the stored style within that skin, or the first style.
     */
    private void readSkinSettings() {
        File skinsDir = new File(webAlbumRootDirectory, "skins");

        // Read initial settings
        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
        int skinIdx = ((DefaultComboBoxModel) jComboBoxSkin.getModel()).getIndexOf(projectSettings.getSkinName());
        if (skinIdx == -1) {
            skinIdx = 0;
        }
        // Selecting index 0 of an empty combo throws, so selection is skipped when there are no
        // skins.
        if (jComboBoxSkin.getModel().getSize() > 0) {
            jComboBoxSkin.setSelectedIndex(skinIdx);
        }

        // First fill style combo box before we can set its initial value to last stored one
        String storedStyle = projectSettings.getSkinStyle();
        setSkinStyles(jComboBoxStyle, (String) jComboBoxSkin.getSelectedItem(), skinsDir);
        // If the selection above fired the skin listener, that listener already rebuilt the list
        // and selected a style, so storedStyle holds its result. The rebuild here clears the
        // stored style again, and this lookup restores it.
        int styleIdx = ((DefaultComboBoxModel) jComboBoxStyle.getModel()).getIndexOf(storedStyle);
        if (styleIdx == -1) {
            styleIdx = 0;
        }
        jComboBoxStyle.setSelectedIndex(styleIdx);
    }


    /**
     * Reads recommended settings (layout cols, rows, urlencode, thumb size, image size, slides preset, style) from a given
     * hints file into the corresponding controls.
     *
     * @param skinDir directory of the skin to install recommendations of.
     */
    private void installSkinRecommendations(File skinDir) {
        // Looks for hints.jap in the skin folder. Without that file, every control stays
        // unchanged.
        File recommendationFile = new File(skinDir, "hints.jap");
        if (recommendationFile.exists() && recommendationFile.isFile()) {
            try {
                // read recommendations and set them
                Properties properties = new Properties();
                // Parsed as a java.util.Properties file. Try-with-resources closes the stream even
                // if loading fails.
                try (FileInputStream in = new FileInputStream(recommendationFile)) {
                    properties.load(in);
                }
                // Keys match regardless of case, and unknown keys are ignored. Each value is set
                // on a control, whose listener then stores it. Properties enumerates keys in no
                // fixed order.
                Enumeration names = properties.propertyNames();
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    if (name.equalsIgnoreCase("rows")) {
                        // rows and cols are parsed as decimal integers, for example rows=3.
                        rows.setValue(Integer.parseInt(properties.getProperty(name)));
                    } else {
                        if (name.equalsIgnoreCase("cols")) {
                            cols.setValue(Integer.parseInt(properties.getProperty(name)));
                        } else {
                            if (name.equalsIgnoreCase("urlencode")) {
                                // Any value other than true, in any letter case, turns the option
                                // off; urlencode=yes gives false.
                                encodeURL.setSelected("true".equalsIgnoreCase(properties.getProperty(name)));
                            } else {
                                if (name.equalsIgnoreCase("imagesize")) {
                                    // Size values go into the editable combos as given, such as
                                    // 640x480, whether or not they are presets.
                                    jComboBoxSlides.setSelectedItem(properties.getProperty(name));
                                } else {
                                    if (name.equalsIgnoreCase("thumbsize")) {
                                        jComboBoxThumbs.setSelectedItem(properties.getProperty(name));
                                    } else {
                                        if (name.equalsIgnoreCase("slides")) {
                                            makeSlides.setSelected("true".equalsIgnoreCase(properties.getProperty(name)));
                                        } else {
                                            if (name.equalsIgnoreCase("style")) {
                                                String styleName = properties.getProperty(name);
                                                if (!Str.isEmpty(styleName)) {
                                                    // Only a lowercase .css suffix is cut, so
                                                    // style=ocean.css selects ocean. A name missing from
                                                    // the current skin's list selects the first style.
                                                    if (styleName.endsWith(".css")) {
                                                        int idx = styleName.lastIndexOf(".css");
                                                        styleName = styleName.substring(0, idx);
                                                    }
                                                    int styleIdx = ((DefaultComboBoxModel) jComboBoxStyle.getModel()).getIndexOf(styleName);
                                                    if (styleIdx == -1) {
                                                        styleIdx = 0;
                                                    }
                                                    jComboBoxStyle.setSelectedIndex(styleIdx);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // A failure to open or read the file is logged. No hints are applied, since
                // controls are set only after loading finishes.
                log.error(e.getMessage(), e);
            }
        }
    }


    /**
     * Rebuilds the style list for one skin from its styles folder and clears the stored style, so
     * a style from the previous skin cannot survive. A caller that wants to restore a style must
     * read it before calling. Adding the first item auto-selects it, and the style listener stores
     * that item.
     */
    private void setSkinStyles(JComboBox jComboBoxStyle, String skin, File skinsDir) {
        jComboBoxStyle.removeAllItems();
        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
        projectSettings.setSkinStyle(null);
        // Builds a nested path under the skins folder. With a null skin, the text null is used as
        // the folder name.
        File stylesDir = new File(skinsDir, skin + "/styles");
        if (stylesDir.exists() && stylesDir.isDirectory()) {
            File styles[] = stylesDir.listFiles(
                    new FileFilter() {
                        public boolean accept(File pathname) {
                            // The suffix test ignores case, so both a.css and B.CSS pass. The last
                            // four characters are cut below, turning B.CSS into B.
                            return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".css");
                        }
                    }
            );
            // Entries appear in the order listFiles returns them, which is not sorted.
            for (int i = 0; i < styles.length; i++) {
                File style = styles[i];
                String styleName = style.getName();
                jComboBoxStyle.addItem(styleName.substring(0, styleName.length() - 4));
            }
        }
        // Disabled when the skin has no styles, for example when its styles folder is missing.
        jComboBoxStyle.setEnabled(jComboBoxStyle.getItemCount() > 0);
    }


    /**
     * The combo holds the FieldDefinition objects themselves, and the renderer shows their
     * localized names.
     */
    private JPanel createImageOrderingSubPanel() {
        JPanel imageOrderingPanel = new JPanel(new GridBagLayout());

        Object objects[] = webAlbumGeneral.getSortedListOfSortableFields().toArray();
        sortingFieldChooser = new JComboBox(objects);
        sortingFieldChooser.setRenderer(new MyCellRenderer());
        imageOrderingPanel.add(sortingFieldChooser,
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, INSETS_EMPTY, 0, 0)
        );

        reverse = new JCheckBox(bundleHelper.getStringFromBundle("general.reversesortingorder"));
        imageOrderingPanel.add(reverse,
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0)
        );
        // Change events also fire on rollover and press, so the current state is written each
        // time.
        reverse.addChangeListener(
                new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        webAlbumGeneral.getProjectSettings().setSortingReversed(reverse.isSelected());
                    }
                }
        );
        sortingFieldChooser.addItemListener(
                new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            // Only SELECTED events store a value, so the field being deselected is
                            // not written.
                            FieldDefinition fieldDefinition = (FieldDefinition) sortingFieldChooser.getSelectedItem();
                            webAlbumGeneral.getProjectSettings().setSortingField(fieldDefinition.getFieldUID());
                        }
                    }
                }
        );

        // Runs after the listeners exist. The initial selection writes the field UID back only
        // when it differs from the first field, which the combo selects when it is created.
        readSortingSettings();
        return imageOrderingPanel;
    }


    /**
     * Finds the stored field UID in a fresh copy of the sortable field list and selects that
     * position in the combo. The positions match only while this list keeps the order the combo
     * was built from. A null or unmatched UID selects the first field. Example: with fields Name,
     * Date and Size and the UID of Date stored, index 1 is selected.
     */
    private void readSortingSettings() {
        ProjectSettings projectSettings = webAlbumGeneral.getProjectSettings();
        Object objects[] = webAlbumGeneral.getSortedListOfSortableFields().toArray();
        reverse.setSelected(projectSettings.isSortingReversed());
        GUID guid = projectSettings.getSortingField();
        int pos = 0;
        if (guid != null) {
            for (int i = 0; i < objects.length; i++) {
                FieldDefinition fieldDefinition = (FieldDefinition) objects[i];
                if (fieldDefinition.getFieldUID().equals(guid)) {
                    pos = i;
                    break;
                }
            }
        }
        sortingFieldChooser.setSelectedIndex(pos);
    }


    /**
     * One label is reused for every cell. Each call resets its text and colors, so nothing carries
     * over from the previous cell.
     */
    static class MyCellRenderer extends JLabel implements ListCellRenderer {

        public MyCellRenderer() {
            setBorder(new EmptyBorder(1, 1, 1, 1));
        }


        /**
         * Values must be FieldDefinition objects, shown by their name in CUMULUS_LANGUAGE_ID.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            FieldDefinition descriptor = (FieldDefinition) value;
            setText(descriptor.getName(CUMULUS_LANGUAGE_ID));
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            setEnabled(list.isEnabled());
            // A JLabel is not opaque by default, so the background color would not be painted
            // without this.
            setOpaque(true);
            return this;
        }
    }
}
