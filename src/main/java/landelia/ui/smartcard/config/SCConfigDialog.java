/*
 * A modal dialog that loads the stored smart card library list into a read-only table, lets the
 * user add, edit or remove rows through three input fields, and writes the table back on Save.
 * Selecting a row copies its cells into the fields. Add and Edit read the fields back only after
 * filled() accepts them, so the table model is the only state that the handlers and save() share.
 * Nothing is written until Save, which builds a new list from every row in table order; Cancel
 * disposes without writing.
 */
package landelia.ui.smartcard.config;

import landelia.Log;
import landelia.io.jaxb.SmartCardLibraries;
import landelia.io.jaxb.SmartCardLibrary;
import landelia.ui.SafeFileChooser;
import landelia.util.SmartCardImpl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;

/**
 * Lists the configured PKCS#11 smart card libraries and lets the user add, edit and remove
 * them. Save writes the list; it is read at the next start.
 */
@SuppressWarnings("serial")
public class SCConfigDialog extends JDialog {

    private static final Logger LOGGER = Log.getFor(SCConfigDialog.class);

    /**
     * Cells can't be edited in place, so every change goes through the Add, Edit and Remove
     * buttons and the filled() check. The column order Name, OS, Path is what the selection
     * listener, Edit and save() index as 0, 1 and 2.
     */
    private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Name", "OS", "Path" }, 0) {
        @Override
        public boolean isCellEditable(final int row, final int column) {
            return false;
        }
    };
    private final JTable table = new JTable(model);
    private final JTextField name = new JTextField(12);
    private final JComboBox<String> os = new JComboBox<>(new String[] { "Windows", "Linux", "Mac" });
    private final JTextField path = new JTextField(30);

    /**
     * @param owner owner frame
     * @param relativeTo component the dialog is centred on
     */
    public SCConfigDialog(final Frame owner, final Component relativeTo) {
        super(owner, "Configure Smart Card Libraries", true);

        // The stored list is read once, here; each entry becomes one row in stored order.
        for (final SmartCardLibrary lib : SmartCardImpl.readLibraries().getLibrary()) {
            model.addRow(new Object[] { lib.getName(), lib.getOs(), lib.getPath() });
        }
        table.setName("libraries");
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With single selection, getSelectedRow names the one chosen row, and its values fill the
        // fields so Edit starts from them. A row of -1, when the selection is cleared, leaves the
        // fields unchanged.
        table.getSelectionModel().addListSelectionListener(e -> {
            final int row = table.getSelectedRow();
            if (row >= 0) {
                name.setText((String) model.getValueAt(row, 0));
                // The combo box is made editable below, so a stored OS value that is not one of
                // the three items is still shown as typed text.
                os.setSelectedItem(model.getValueAt(row, 1));
                path.setText((String) model.getValueAt(row, 2));
            }
        });
        name.setName("name");
        os.setName("os");
        os.setEditable(true);
        // A new entry is for this system unless changed.
        for (int i = 0; i < os.getItemCount(); ++i) {
            if (System.getProperty("os.name").toLowerCase().startsWith(os.getItemAt(i).toLowerCase())) {
                os.setSelectedIndex(i);
            }
        }
        path.setName("path");

        final JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
        fields.add(new JLabel("Name:"));
        fields.add(name);
        fields.add(new JLabel("Operating system:"));
        fields.add(os);
        fields.add(new JLabel("Library path:"));
        final JPanel pathRow = new JPanel(new BorderLayout(5, 0));
        pathRow.add(path, BorderLayout.CENTER);
        pathRow.add(button("Browse...", "browse", e -> {
            final SafeFileChooser fc = new SafeFileChooser();
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                path.setText(fc.getSelectedFile().getPath());
            }
        }), BorderLayout.EAST);
        fields.add(pathRow);

        final JPanel edit = new JPanel(new FlowLayout(FlowLayout.LEFT));
        edit.add(button("Add", "add", e -> {
            if (filled()) {
                // The name and path are trimmed. The OS is whatever is selected or typed.
                // Duplicate rows are not checked for.
                model.addRow(new Object[] { name.getText().trim(), os.getSelectedItem(), path.getText().trim() });
            }
        }));
        edit.add(button("Edit", "edit", e -> {
            final int row = table.getSelectedRow();
            // Edit needs both a selected row and filled fields, and it overwrites all three cells
            // of that row in place.
            if (row >= 0 && filled()) {
                model.setValueAt(name.getText().trim(), row, 0);
                model.setValueAt(os.getSelectedItem(), row, 1);
                model.setValueAt(path.getText().trim(), row, 2);
            }
        }));
        edit.add(button("Remove", "remove", e -> {
            final int row = table.getSelectedRow();
            if (row >= 0) {
                model.removeRow(row);
            }
        }));

        final JPanel south = new JPanel(new BorderLayout());
        south.add(fields, BorderLayout.NORTH);
        south.add(edit, BorderLayout.CENTER);
        final JPanel close = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        close.add(new JLabel("Changes take effect at the next start."));
        close.add(button("Save", "save", e -> save()));
        // Cancel drops every table change, because only save() writes anything.
        close.add(button("Cancel", "cancel", e -> dispose()));
        south.add(close, BorderLayout.SOUTH);

        final JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(new JScrollPane(table), BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        setLocationRelativeTo(relativeTo);
    }

    /**
     * This creates a button with its visible text and a component name, and attaches the action
     * listener.
     */
    private static JButton button(final String text, final String name, final ActionListener al) {
        final JButton b = new JButton(text);
        b.setName(name);
        b.addActionListener(al);
        return b;
    }

    /** @return true if name and path are given; otherwise tells the user */
    private boolean filled() {
        // Trimming makes whitespace-only entries count as empty. The OS field is not checked.
        if (name.getText().trim().isEmpty() || path.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Give the library a name and a path.",
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }

    /** Writes the listed libraries and closes; a write failure is reported and keeps it open. */
    private void save() {
        final SmartCardLibraries libs = new SmartCardLibraries();
        for (int row = 0; row < model.getRowCount(); ++row) {
            // The name and path are cast because the load, Add and Edit steps store them as
            // Strings. The OS cell holds whatever getSelectedItem returned, so String.valueOf
            // turns it into text.
            libs.getLibrary().add(new SmartCardLibrary((String) model.getValueAt(row, 0),
                    String.valueOf(model.getValueAt(row, 1)), (String) model.getValueAt(row, 2)));
        }
        try {
            // The dialog closes only after the write succeeds. On an IOException it stays open
            // with its rows, so the user can retry or cancel.
            SmartCardImpl.saveLibraries(libs);
            dispose();
        } catch (final IOException e) {
            LOGGER.warn("Saving the smart card libraries failed", e);
            JOptionPane.showMessageDialog(this, "The libraries could not be saved: " + e.getMessage(),
                    getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }
}
