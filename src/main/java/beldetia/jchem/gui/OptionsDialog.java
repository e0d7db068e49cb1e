/*
 * Edits a DatabaseOptions object in place through check boxes and text fields. setData copies the
 * options into the fields and clears the confirmed flag. OK sets the flag and hides the dialog,
 * while Cancel only hides it. getData writes the fields back into the same object only when the
 * flag is set. Callers therefore call setData, show the dialog, then call getData.
 */
package beldetia.jchem.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

/**
 * The dialog that edits the options of a database: how it ANDs bits and its registration code.
 */
public class OptionsDialog extends JDialog {
    /**
     * Each component's name, set in the constructor, equals the name of the DatabaseOptions field
     * it edits.
     */
    private JCheckBox bitwiseAND = new JCheckBox("The database can AND bits");
    private JCheckBox bitwiseANDOperator = new JCheckBox("with the & operator");
    private JTextField functionName = new JTextField(12);
    private JTextField registrationCode = new JTextField(12);
    private DatabaseOptions options;
    /**
     * True only after OK since the last setData; the window's own close button leaves it false.
     */
    private boolean confirmed;

    /** Creates the dialog for the database of a connection handler. */
    public OptionsDialog(Frame parent, boolean modal, ConnectionHandler conh) {
        super(parent, "Database options", modal);
        try {
            // Metadata lookup can fail on a closed connection; the title then stays as given to
            // super.
            setTitle("Database options: "
                    + conh.getConnection().getMetaData().getDatabaseProductName());
        } catch (Exception e) {
            // the plain title stays
        }
        bitwiseAND.setName("existsBitwiseAND");
        bitwiseANDOperator.setName("existsBitwiseANDOperator");
        functionName.setName("nameOfBitwiseANDFunction");
        registrationCode.setName("registrationCode");
        // Zero rows means as many rows as needed in two columns, so components pair up in the
        // order they are added.
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        fields.add(bitwiseAND);
        fields.add(bitwiseANDOperator);
        fields.add(new JLabel("Bitwise AND function:"));
        fields.add(functionName);
        fields.add(new JLabel("Registration code:"));
        fields.add(registrationCode);
        JPanel buttons = new JPanel();
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        buttons.add(ok);
        buttons.add(cancel);
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The flag is set before hiding, so a caller returning from a modal
                // setVisible(true) already sees it.
                confirmed = true;
                setVisible(false);
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter in a text field confirms like OK.
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(parent);
    }

    /** Shows the options. */
    public void setData(DatabaseOptions options) {
        this.options = options;
        // Resetting here makes a reused dialog that is then closed without OK return null from
        // getData.
        confirmed = false;
        bitwiseAND.setSelected(options.existsBitwiseAND);
        bitwiseANDOperator.setSelected(options.existsBitwiseANDOperator);
        functionName.setText(options.nameOfBitwiseANDFunction == null ? ""
                : options.nameOfBitwiseANDFunction);
        // A code of 0 shows as an empty field, and getData maps an empty field back to 0.
        registrationCode.setText(options.registrationCode == 0 ? ""
                : String.valueOf(options.registrationCode));
    }

    /**
     * Gets the options as edited.
     * @return the options given to setData with the edits, or null if the dialog was cancelled
     * @throws NumberFormatException if the registration code is not a number
     */
    public DatabaseOptions getData() {
        if (!confirmed) {
            return null;
        }
        options.existsBitwiseAND = bitwiseAND.isSelected();
        options.existsBitwiseANDOperator = bitwiseANDOperator.isSelected();
        String f = functionName.getText().trim();
        options.nameOfBitwiseANDFunction = f.length() == 0 ? null : f;
        String code = registrationCode.getText().trim();
        // " 1234 " gives 1234; "12a" throws NumberFormatException after the three fields above are
        // already written into options.
        options.registrationCode = code.length() == 0 ? 0 : Long.parseLong(code);
        return options;
    }
}
