/*
 * A modal dialog that asks for one text value: a label and a text field inside a titled panel,
 * above an OK and Cancel button row. A document listener re-checks the text on every edit and
 * enables OK only when the text is non-empty and not in the collection of rejected names, and the
 * same check runs once for the initial value. Both buttons pass their event to dialogDone from the
 * base dialog, and callers then read the entered text through getName.
 */
package com.norridex.cumulus.ejp.webalbum.utils.ui.dialogs;

import com.norridex.common.utils.log.Logging;
import com.norridex.common.utils.obj.Str;
import com.norridex.common.utils.ui.swing.dialogs.AbstractDialog;
import com.norridex.common.utils.ui.swing.helper.BundleHelper;
import com.norridex.common.utils.ui.swing.helper.ComponentHelper;
import com.norridex.common.utils.ui.swing.helper.LayoutHelper;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

public class EnterNewValueDialog extends AbstractDialog
{
    @SuppressWarnings({"UnusedDeclaration"})
    private static final Logger log = Logging.getLogger(EnterNewValueDialog.class);


    protected JButton      okButton;
    protected JButton      cancelButton;
    protected BundleHelper bundleHelper;


    private JTextField textfield;
    private JCheckBox  shared = new JCheckBox();
    private String     border;
    private String     label;
    private String     initialValue;
    /**
     * Must not be null, because contains is called on it unconditionally, both during setup and on
     * every edit of the text field.
     */
    private Collection invalidNames;

    public EnterNewValueDialog(Dialog dialog, String dialogTitle, String border, String label,
                               String initialValue, Collection invalidNames)
    {
        // The second argument makes this dialog always modal, unlike AddFieldDialog, which lets
        // its caller choose.
        super(dialog, true);

        this.border        = border;
        this.label         = label;
        this.initialValue  = initialValue;
        this.invalidNames  = invalidNames;

        // Loaded before initComponents because the OK and Cancel labels are read from this bundle
        // while the buttons are created.
        bundleHelper = BundleHelper.getInstance(this.getClass().getClassLoader());

        setTitle(dialogTitle);
        // Runs last because the layout and the initial OK check read the border, label, initial
        // value and rejected names stored above.
        initComponents();
    }


    protected void initComponents()
    {
        Container            contentPane = this.getContentPane();

        GridBagLayout        gbl = new GridBagLayout();
        GridBagConstraints   gbc = new GridBagConstraints();

        contentPane.setLayout(gbl);

        // build main panel
        JPanel             body     = new JPanel();

        GridBagConstraints gbcBody  = new GridBagConstraints();
        GridBagLayout      gblBody  = new GridBagLayout();

        body.setLayout(gblBody);

        // Prefilled with the initial value and given a width hint of 20 columns.
        textfield   = new JTextField(initialValue, 20);

        LayoutHelper.setGridBagConstraintsAndAdd(body, new JLabel(label), gblBody, gbcBody,
                                                 new Insets(0, 5, 0, 0), 0, 0, 1, 1, GridBagConstraints.NONE,
                                                 GridBagConstraints.WEST, 0.0, 0.0);
        // Only the text field is given horizontal fill, so it takes up the extra width when the
        // dialog grows and the label keeps its size.
        LayoutHelper.setGridBagConstraintsAndAdd(body, textfield, gblBody, gbcBody,
                                                 new Insets(0, 10, 0, 5), 1, 0, 1, 1, GridBagConstraints.HORIZONTAL,
                                                 GridBagConstraints.WEST, 1.0, 0.0);

        body.setBorder(BorderFactory.createTitledBorder(border));

        // add main panel
        createOkButton();
        // Both buttons must exist before the button group is added below and before the listener
        // and the initial check touch okButton.
        createCancelButton();

        LayoutHelper.setGridBagConstraintsAndAdd(contentPane, body, gbl, gbc, new Insets(5, 5, 5, 5), 0, 0, 1, 1,
                                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH, 1.0, 1.0);
        LayoutHelper.setGridBagConstraintsAndAdd(contentPane, ComponentHelper.createButtonGroup(new JButton[] { okButton, cancelButton }),
                                                 gbl, gbc, new Insets(5, 5, 5, 5), 0, 1, 1, 1, GridBagConstraints.NONE,
                                                 GridBagConstraints.EAST, 0.0, 0.0);

        // listen for updates on textfield
        textfield.getDocument().addDocumentListener(new DocumentListener()
        {
            public void insertUpdate(DocumentEvent documentEvent)
            {
                check();
            }

            public void removeUpdate(DocumentEvent documentEvent)
            {
                check();
            }

            public void changedUpdate(DocumentEvent documentEvent)
            {
                check();
            }

            // The rule for enabling OK: with rejected names {"Album"}, typing "Album" disables it,
            // "Album2" enables it, and clearing the field disables it again.
            private void check()
            {
                String text = textfield.getText();

                okButton.setEnabled(!Str.isEmpty(text) && !invalidNames.contains(text));
            }
        });

        // The listener only reacts to later edits, and the field was filled with the initial value
        // before the listener was added, so the starting state of OK is computed here with the
        // same rule.
        okButton.setEnabled(!Str.isEmpty(initialValue) && !invalidNames.contains(initialValue));

        installKeyListener(contentPane);
    }

    protected void createOkButton()
    {
        okButton = new JButton();
        // Starts disabled; initComponents then sets the real state from the initial value.
        okButton.setEnabled(false);
        okButton.setText(bundleHelper.getStringFromBundle("ok.label", false));
        // Both buttons call dialogDone the same way, so the action command set here and the event
        // source are what tell OK apart from Cancel.
        okButton.setActionCommand("cmd.ok");
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                dialogDone(event);
            }
        });

        installKeyListener(okButton);
        // Enter in the dialog triggers OK through the root pane, but only while OK is enabled.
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
     * Overrides the name accessor inherited from Component, so it returns the current text of the
     * field instead of a component name.
     */
    public String getName()
    {
        return textfield.getText();
    }

    public boolean isShared()
    {
        return shared.isSelected();
    }
}
