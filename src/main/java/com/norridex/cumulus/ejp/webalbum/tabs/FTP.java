/*
 * A wizard panel that edits a project's FTP connection settings and can test them against the
 * server. It takes its initial values from the general panel's project settings and registers as
 * that panel's change listener, so stateChanged reloads every control when another project's
 * settings are handed out. Checkbox changes are written to the settings at once, while text fields
 * are copied back only when save is called. Text edits made outside a reload clear the settings'
 * tested flag, and each run of the test button sets it, so a successful test holds only until the
 * next edit.
 */
package com.norridex.cumulus.ejp.webalbum.tabs;

import com.norridex.common.utils.io.ftp.FtpBean;
import com.norridex.common.utils.io.ftp.FtpException;
import com.norridex.common.utils.log.Logging;
import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.common.utils.ui.swing.helper.ComponentHelper;
import com.norridex.common.utils.ui.swing.widgets.NumbersOnlyTextField;
import com.norridex.common.utils.ui.swing.wizards.WizardManager;
import com.norridex.cumulus.ejp.webalbum.panels.WebAlbumGeneral;
import com.norridex.cumulus.ejp.webalbum.store.ProjectSettings;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

public class FTP extends JPanel implements ChangeListener {
    static final Logger log = Logging.getLogger(FTP.class);

    BundleHelper bundleHelper;

    /**
     * Source of the current ProjectSettings; stateChanged fetches them again from it on each
     * change event.
     */
    private WebAlbumGeneral webAlbumGeneral;

    JTextField serverNameField;

    NumbersOnlyTextField serverPortField;

    JTextField usernameField;

    JPasswordField passwordField;

    JTextField pathField;

    /**
     * Replaced in stateChanged, and the listeners created in initComponents read this field each
     * time they run, so they act on whichever settings are currently shown.
     */
    ProjectSettings projectSettings;

    JCheckBox usePassive;

    private JCheckBox overwrite;

    WizardManager wizardManager;

    /**
     * True only while stateChanged fills the fields, so the document listener does not take that
     * reload for a user edit and clear the tested flag.
     */
    private boolean inUpdateProcess = false;

    /**
     * Constructor
     *
     * @param webAlbumGeneral
     */
    public FTP(WizardManager wizardManager, WebAlbumGeneral webAlbumGeneral) {
        this.wizardManager = wizardManager;
        this.webAlbumGeneral = webAlbumGeneral;
        this.projectSettings = webAlbumGeneral.getProjectSettings();
        this.bundleHelper = BundleHelper.getInstance(getClass()
                .getClassLoader());

        initResources();
        // initComponents reads bundleHelper and projectSettings, so both must be set before this
        // call.
        initComponents();

        // Registered last, once every control exists, because stateChanged writes to all of them.
        webAlbumGeneral.addChangeListener(this);
    }

    /**
     * Copies only the text fields; the two checkboxes need no copy here because their listeners
     * write each change to projectSettings as it happens.
     */
    public void save() {
        projectSettings.setFTPServer(serverNameField.getText());
        // getPassword returns a char array, which is turned into a String here before it is passed
        // to the settings.
        projectSettings.setFTPPass(new String(passwordField.getPassword()));
        projectSettings.setFTPPath(pathField.getText());
        projectSettings.setFTPPort(serverPortField.getValue());
        projectSettings.setFTPUser(usernameField.getText());
    }

    public void stateChanged(ChangeEvent e) {
        // Set before the setText calls and cleared after them, so the document events they fire
        // leave the tested flag alone. The setSelected calls below are not guarded by it and can
        // fire the checkbox listeners, which write the just-loaded values back to projectSettings.
        inUpdateProcess = true;
        projectSettings = webAlbumGeneral.getProjectSettings();
        serverNameField.setText(projectSettings.getFTPServer());
        usernameField.setText(projectSettings.getFTPUser());
        passwordField.setText(projectSettings.getFTPPass());
        pathField.setText(projectSettings.getFTPPath());
        serverPortField.setValue(projectSettings.getFTPPort());
        usePassive.setSelected(projectSettings.useFTPPassiveMode());
        overwrite.setSelected(projectSettings.overwriteExistingFiles());
        // Makes the panel lay out and draw again after all of its values have changed.
        revalidate();
        repaint();
        inUpdateProcess = false;
    }

    private void initResources() {
        bundleHelper = BundleHelper.getInstance(getClass().getClassLoader());
    }

    /**
     * Builds a two-column GridBagLayout with labels in column 0 and fields in column 1. The row
     * counter is incremented only after each field, so a label shares its field's row, while the
     * separator, the checkboxes and the test button span both columns.
     */
    private void initComponents() {
        setLayout(new BorderLayout());
        JPanel body = new JPanel(new GridBagLayout());
        int row = 0;

        // Server settings
        body.add(ComponentHelper.createSeparator(new JLabel(bundleHelper
                .getStringFromBundle("ftp.separator.settings"))),
                new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 5), 0, 0));
        // server
        body.add(new JLabel(bundleHelper.getStringFromBundle("ftp.server.label")),
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 10, 0, 0), 0, 0));
        // Each text field starts with the value from projectSettings; the 20 is its width in
        // columns.
        serverNameField = new JTextField(projectSettings.getFTPServer(), 20);
        body.add(serverNameField, new GridBagConstraints(1, row++, 1, 1, 1.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 15, 0, 10), 0, 0));
        // port
        body.add(new JLabel(bundleHelper.getStringFromBundle("ftp.port.label")),
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 10, 0, 0), 0, 0));
        serverPortField = new NumbersOnlyTextField(projectSettings.getFTPPort(), 20);
        body.add(serverPortField, new GridBagConstraints(1, row++, 1, 1, 1.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 15, 0, 10), 0, 0));
        // username
        body.add(new JLabel(bundleHelper.getStringFromBundle("ftp.user.label")),
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 10, 0, 0), 0, 0));
        usernameField = new JTextField(projectSettings.getFTPUser(), 20);
        body.add(usernameField, new GridBagConstraints(1, row++, 1, 1, 1.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 15, 0, 10), 0, 0));
        // password
        body.add(new JLabel(bundleHelper.getStringFromBundle("ftp.password.label")),
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 10, 0, 0), 0, 0));
        passwordField = new JPasswordField(projectSettings.getFTPPass(), 20);
        body.add(passwordField, new GridBagConstraints(1, row++, 1, 1, 1.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 15, 0, 10), 0, 0));
        // path
        body.add(new JLabel(bundleHelper.getStringFromBundle("ftp.path.label")),
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(5, 10, 0, 0), 0, 0));
        pathField = new JTextField(projectSettings.getFTPPath(), 20);
        body.add(pathField, new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 15, 0, 10), 0, 0));

        // One listener is shared by all five fields. changedUpdate stays empty because plain text
        // documents report typing and deletion through insertUpdate and removeUpdate, and those
        // mark the settings untested unless a reload is under way.
        DocumentListener documentListener = new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
            }

            public void insertUpdate(DocumentEvent e) {
                if (!FTP.this.inUpdateProcess) {
                    projectSettings.setFTPisTested(false);
                }
            }

            public void removeUpdate(DocumentEvent e) {
                if (!FTP.this.inUpdateProcess) {
                    projectSettings.setFTPisTested(false);
                }
            }
        };
        serverNameField.getDocument().addDocumentListener(documentListener);
        serverPortField.getDocument().addDocumentListener(documentListener);
        usernameField.getDocument().addDocumentListener(documentListener);
        passwordField.getDocument().addDocumentListener(documentListener);
        pathField.getDocument().addDocumentListener(documentListener);
        // passive checkbox
        usePassive = new JCheckBox(bundleHelper.getStringFromBundle("ftp.passiveMode.label"),
                this.projectSettings.useFTPPassiveMode());
        body.add(usePassive, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 0, 10), 0, 0));
        // overwrite checkbox
        overwrite = new JCheckBox(bundleHelper.getStringFromBundle("ftp.overwrite.label"),
                this.projectSettings.overwriteExistingFiles());
        body.add(overwrite, new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 10, 0, 10), 0, 0));

        // Passive mode and overwrite are written to the settings on every state change rather than
        // in save.
        usePassive.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                projectSettings.setUseFTPPassiveMode(usePassive.isSelected());
            }
        });

        overwrite.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                projectSettings.setOverwriteExistingFiles(overwrite.isSelected());
            }
        });

        // The test uses the values currently in the fields, not those stored in projectSettings,
        // so unsaved edits are tested too.
        JButton testSettings = new JButton(new AbstractAction(bundleHelper.getStringFromBundle("ftp.testsettings.label")) {
            public void actionPerformed(ActionEvent e) {
                boolean testSuccess = false;
                FtpBean ftpBean = new FtpBean();
                ftpBean.setPassiveModeTransfer(usePassive.isSelected());
                ftpBean.setPort(serverPortField.getValue());
                try {
                    // Success needs both the login and the change to the target path to finish
                    // without an exception; either failure skips the success assignment and the
                    // success dialog.
                    ftpBean.ftpConnect(serverNameField.getText(), usernameField.getText(),
                            new String(passwordField.getPassword()));
                    try {
                        ftpBean.setDirectory(pathField.getText());
                    }
                    finally {
                        // closed also when the path cannot be entered
                        ftpBean.close();
                    }
                    testSuccess = true;
                    JOptionPane.showMessageDialog(wizardManager.getWizardDialog(),
                            bundleHelper.getStringFromBundle("ftp.testsettings.success.message"),
                            bundleHelper.getStringFromBundle("ftp.testsettings.success.title"),
                            JOptionPane.INFORMATION_MESSAGE);

                } catch (IOException e1) {
                    // Both failure types show the same localized error message, filled in with the
                    // exception's message.
                    log.error(e1.getMessage(), e1);
                    JOptionPane.showMessageDialog(wizardManager
                            .getWizardDialog(), bundleHelper.getStringFromBundle(
                            "message.work.error", false,
                            new Object[] { e1.getMessage() }));
                } catch (FtpException e1) {
                    log.error(e1.getMessage(), e1);
                    JOptionPane.showMessageDialog(wizardManager
                            .getWizardDialog(), bundleHelper.getStringFromBundle(
                            "message.work.error", false,
                            new Object[] { e1.getMessage() }));
                }
                // Runs after a success or a caught failure, so the tested flag reflects the latest
                // attempt: true only when connect and setDirectory both completed.
                projectSettings.setFTPisTested(testSuccess);
            }
        });
        body.add(testSettings, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 0, 10), 0, 0));
        // Placing the form at NORTH keeps it at its preferred height at the top of the panel
        // instead of stretching it over the free space.
        add(body, BorderLayout.NORTH);
    }
}
