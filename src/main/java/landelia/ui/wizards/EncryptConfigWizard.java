/*
 * A modal two-page dialog, with the pages "keys" and "meta" in a CardLayout, that gathers one or
 * more encryption keys. Two lists are kept in step: keys holds each char[] passphrase or
 * PublicKey, and keyNames holds the label shown for it at the same index. Every add goes through
 * addKey and the only removal takes the same index from both. Next checks the keys page, first
 * adding any passphrase still typed in the fields, then either shows the metadata page or
 * finishes. Finishing builds the WzdMeta, sets finished and disposes. run() sets showMeta, shows
 * the keys page and blocks until the dialog closes, after which callers read getPasswords,
 * getPubKeys, getMeta and getDeleteFiles. The helpers row and keychainEntries are package-visible
 * and also used by DecryptConfigWizard.
 */
package landelia.ui.wizards;

import landelia.BuildConfig;
import landelia.BuildConfig.Mins;
import landelia.Log;
import landelia.io.WzdMeta;
import landelia.io.WzdMeta.UserMeta;
import landelia.io.WzdTransformer.DeleteInputOption;
import landelia.ui.SafeFileChooser;
import landelia.ui.keychain.KeychainCert;
import landelia.ui.keychain.KeychainManager;
import landelia.ui.keychain.KeychainNodeObject.NodeType;
import landelia.ui.keychain.KeychainPassphrase;
import landelia.ui.keychain.KeychainTreeModel;
import landelia.ui.keychain.KeychainTreeNode;
import landelia.util.CertUtils;
import landelia.util.EscrowKeyManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.slf4j.Logger;

/**
 * Gathers what an encryption needs:  the keys (passphrases typed twice and held to
 * {@link BuildConfig.Mins}, certificates from files, passphrases and certificates of the open
 * keychains), then the metadata page when asked for, and whether to delete the inputs when the
 * rule is {@link DeleteInputOption#ASK}.
 */
@SuppressWarnings("serial")
public class EncryptConfigWizard extends JDialog {
    private static final Logger LOGGER = Log.getFor(EncryptConfigWizard.class);
    /** Counts of characters by class:  total, capitals, lower-case, digits, specials. */
    private static final String MINS = "%d characters, %d capital letter(s), %d lower-case letter(s), "
            + "%d digit(s) and %d special character(s)";

    private final DeleteInputOption deleteRule;
    /** The chosen keys (char[] or PublicKey), in the order of {@link #keyNames}. */
    private final List<Object> keys = new ArrayList<>();
    /**
     * keyNames is the model of the visible key list, so a JList index is also an index into keys.
     */
    private final DefaultListModel<String> keyNames = new DefaultListModel<>();
    private final JList<String> keyList = new JList<>(keyNames);
    private final JPasswordField pass = new JPasswordField(20), confirm = new JPasswordField(20);
    private final JCheckBox delete = new JCheckBox("Delete the original files after encryption");
    /**
     * kcNodes holds both passphrase and certificate entries, in the order keychainEntries returns
     * them. kcBox is filled in the same order, so its selected index picks the node.
     */
    private final List<KeychainTreeNode> kcNodes = keychainEntries(NodeType.PASSPHRASE, NodeType.CERT);
    private final JComboBox<String> kcBox = new JComboBox<>();
    /**
     * An EnumMap iterates in UserMeta declaration order, so the form's rows and the later copy
     * into WzdMeta follow that order.
     */
    private final Map<UserMeta, JTextField> metaFields = new EnumMap<>(UserMeta.class);
    private final JButton next = new JButton(), back = new JButton("< Back"), cancel = new JButton("Cancel");
    private final CardLayout pages = new CardLayout();
    private final JPanel deck = new JPanel(pages);
    /**
     * showMeta is whether this run offers the metadata page, onMeta is which page is showing, and
     * finished turns true only on Finish.
     */
    private boolean showMeta, onMeta, finished;
    private WzdMeta meta;

    /**
     * @param owner the main window
     * @param deleteRule the stored delete rule; the check box shows for ASK, null never deletes
     */
    public EncryptConfigWizard(final JFrame owner, final DeleteInputOption deleteRule) {
        super(owner, "Encryption Wizard - Encrypt", true);
        this.deleteRule = deleteRule;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        final JButton addPass = new JButton("Add passphrase"), addCert = new JButton("Add certificate file...");
        final JButton addKc = new JButton("Add"), remove = new JButton("Remove");
        addPass.addActionListener(e -> addPassphrase());
        addCert.addActionListener(e -> addCertificate());
        addKc.addActionListener(e -> addKeychainEntry());
        // The same index is removed from both lists to keep them aligned. An index of -1, meaning
        // no selection, does nothing.
        remove.addActionListener(e -> {
            final int i = keyList.getSelectedIndex();
            if (i >= 0) {
                keys.remove(i);
                keyNames.remove(i);
            }
        });
        for (KeychainTreeNode n : kcNodes) {
            kcBox.addItem(n.getPathString());
        }

        final JPanel form = new JPanel(new GridLayout(0, 2, 6, 4));
        form.add(new JLabel("Passphrase:"));
        form.add(pass);
        form.add(new JLabel("Passphrase again:"));
        form.add(confirm);
        final Box top = Box.createVerticalBox();
        // The HTML body width makes the label wrap. The Mins values fill the MINS placeholders in
        // their order.
        top.add(row(new JLabel("<html><body style='width:420px'>Encrypt with one or more passphrases or "
                + "certificates.  Passphrases need at least " + String.format(MINS, Mins.passLength,
                Mins.capLetters, Mins.lowerLetters, Mins.numbers, Mins.specialChars) + ".")));
        top.add(row(form, addPass));
        if (BuildConfig.keyCertFiles) {
            top.add(row(addCert));
        }
        if (BuildConfig.keyKeychains && !kcNodes.isEmpty()) {
            top.add(row(new JLabel("Keychain entry:"), kcBox, addKc));
        }
        final JScrollPane listPane = new JScrollPane(keyList);
        listPane.setBorder(BorderFactory.createTitledBorder("Keys to encrypt with"));
        final JPanel keysPage = new JPanel(new BorderLayout(0, 6));
        keysPage.add(top, BorderLayout.NORTH);
        keysPage.add(listPane);
        keysPage.add(row(remove, delete), BorderLayout.SOUTH);
        delete.setVisible(deleteRule == DeleteInputOption.ASK && BuildConfig.showDeleteFiles);

        final JPanel metaPage = new JPanel(new BorderLayout(0, 6));
        final JPanel metaForm = new JPanel(new GridLayout(0, 2, 6, 4));
        // Each UserMeta constant gets one text field and one labelled row.
        for (UserMeta um : UserMeta.values()) {
            metaFields.put(um, new JTextField(24));
            metaForm.add(new JLabel(um.label + ":"));
            metaForm.add(metaFields.get(um));
        }
        metaPage.add(new JLabel("<html>Optional details stored (unencrypted) with the encrypted data:"),
                BorderLayout.NORTH);
        metaPage.add(metaForm);

        deck.add(keysPage, "keys");
        deck.add(metaPage, "meta");
        deck.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        next.addActionListener(e -> next());
        back.addActionListener(e -> showPage(false));
        cancel.addActionListener(e -> dispose());
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(back);
        buttons.add(next);
        buttons.add(cancel);
        add(deck);
        add(buttons, BorderLayout.SOUTH);
        // Enter triggers Next/Finish.
        getRootPane().setDefaultButton(next);
    }

    /** A left-aligned row of components. */
    static JPanel row(final Component... cs) {
        final JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        for (Component c : cs) {
            p.add(c);
        }
        return p;
    }

    /** The entries of the given types in all open keychains, keychain by keychain. */
    static List<KeychainTreeNode> keychainEntries(final NodeType... types) {
        final List<KeychainTreeNode> found = new ArrayList<>();
        // Keychains are visited in the manager's order, and within each keychain the types in the
        // order given. For (PASSPHRASE, CERT), each keychain's passphrases come before its
        // certificates.
        for (KeychainTreeModel model : KeychainManager.getKeychainManager().getKeychains()) {
            for (NodeType t : types) {
                found.addAll(model.getNodes(t));
            }
        }
        return found;
    }

    /**
     * What {@code p} lacks against {@link BuildConfig.Mins}, or null when it meets them all.
     * Anything neither letter nor digit counts as special.
     */
    static String passphraseShortfall(final char[] p) {
        // Each character goes into exactly one class, checked as upper case, then lower case, then
        // digit. For example, "Ab1!" counts 1, 1, 1 and 1, with a length of 4. A letter that is
        // neither upper nor lower case falls through to special.
        int upper = 0, lower = 0, digits = 0, special = 0;
        for (char c : p) {
            if (Character.isUpperCase(c)) upper++;
            else if (Character.isLowerCase(c)) lower++;
            else if (Character.isDigit(c)) digits++;
            else special++;
        }
        // Falling short on any one count, length included, is enough to fail.
        if (p.length < Mins.passLength || upper < Mins.capLetters || lower < Mins.lowerLetters
                || digits < Mins.numbers || special < Mins.specialChars) {
            // The first copy of MINS takes the passphrase's own five counts, and the second takes
            // the five minimums, so ten arguments follow. %n is the platform line separator.
            return String.format("This passphrase has " + MINS + ";%nthe minimum is " + MINS + ".", p.length,
                    upper, lower, digits, special, Mins.passLength, Mins.capLetters, Mins.lowerLetters, Mins.numbers,
                    Mins.specialChars);
        }
        return null;
    }

    private void error(final String message) {
        JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    private void addKey(final Object key, final String name) {
        keys.add(key);
        keyNames.addElement(name);
    }

    /** Adds the typed passphrase if both entries match and it meets the minimums (or the user accepts it). */
    private boolean addPassphrase() {
        // getPassword returns a new array, so clearing the fields afterwards leaves the stored key
        // intact.
        final char[] p = pass.getPassword();
        if (p.length == 0) {
            error("Please type a passphrase.");
            return false;
        }
        if (!Arrays.equals(p, confirm.getPassword())) {
            error("The two passphrase entries do not match.  Please type them again.");
            return false;
        }
        final String lacks = passphraseShortfall(p);
        if (lacks != null) {
            // When hard minimums are enforced, a short passphrase is refused outright. Otherwise
            // the user may confirm it.
            if (BuildConfig.keyPasswordsEnforceHardMinimums) {
                error(lacks);
                return false;
            }
            if (JOptionPane.showConfirmDialog(this, lacks + "\nUse this weak passphrase anyway?", getTitle(),
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                return false;
            }
        }
        // The label number comes from the passphrases already held. For example, with two
        // passphrases and one certificate chosen, the new one is "Passphrase #3".
        addKey(p, "Passphrase #" + (getPasswords().size() + 1));
        pass.setText("");
        confirm.setText("");
        return true;
    }

    private void addCertificate() {
        // Cancelling the file chooser adds nothing.
        final SafeFileChooser fc = SafeFileChooser.x509();
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            final X509Certificate cert = CertUtils.loadCertFrom(fc.getSelectedFile());
            addKey(cert.getPublicKey(), "Certificate: " + CertUtils.extractSubjectCommonName(cert)
                    + " (" + fc.getSelectedFile().getName() + ")");
        }
        catch (Exception e) {
            error("Cannot read a certificate from " + fc.getSelectedFile() + ":\n" + e.getMessage());
        }
    }

    private void addKeychainEntry() {
        final int i = kcBox.getSelectedIndex();
        if (i < 0) {
            return;
        }
        // Since kcNodes holds only passphrase and certificate entries, anything that is not a
        // KeychainPassphrase is treated as a KeychainCert. The same entry can be added more than
        // once.
        final Object entry = kcNodes.get(i).getUserObject();
        addKey(entry instanceof KeychainPassphrase
                ? ((KeychainPassphrase) entry).getPassphrase().toCharArray()
                : ((KeychainCert) entry).getCertificate().getPublicKey(), "Keychain: " + kcBox.getSelectedItem());
    }

    /**
     * Back shows only on the metadata page. The button reads "Next >" only on the keys page when
     * the metadata page is offered, and "Finish" otherwise.
     */
    private void showPage(final boolean metaPage) {
        onMeta = metaPage;
        pages.show(deck, metaPage ? "meta" : "keys");
        back.setVisible(metaPage);
        next.setText(showMeta && !metaPage ? "Next >" : "Finish");
    }

    /** Next/Finish:  checks the keys page, then the metadata page if wanted, then closes. */
    private void next() {
        if (!onMeta) {
            // Text in either field is added as a passphrase before moving on, so typing one and
            // pressing Finish is enough. If that check fails, the keys page stays up.
            if (pass.getPassword().length > 0 || confirm.getPassword().length > 0) {
                if (!addPassphrase()) {
                    return;
                }
            }
            if (keys.isEmpty()) {
                error("Please add at least one passphrase or certificate.");
                return;
            }
            // On the metadata page onMeta is true, so the next press skips the keys checks and
            // comes straight to finishing.
            if (showMeta) {
                showPage(true);
                return;
            }
        }
        // This is reached from the keys page when metadata is not offered, or from the metadata
        // page.
        if (showMeta) {
            final WzdMeta m = new WzdMeta();
            metaFields.forEach((k, f) -> m.put(k, f.getText()));
            // meta stays null when the filled WzdMeta reports a count of 0.
            meta = m.count() > 0 ? m : null;
        }
        finished = true;
        LOGGER.debug("Encryption wizard finished with {} key(s)", keys.size());
        dispose();
    }

    private boolean run(final boolean withMeta) {
        // The metadata page needs both the caller's request and the build flag.
        showMeta = withMeta && BuildConfig.showMetadata;
        // This call has to come after showMeta is set, because showPage uses it to label the Next
        // button.
        showPage(false);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return finished;
    }

    /**
     * Shows the wizard for encrypting or archiving files and waits for it.
     *
     * @param showMeta whether to offer the metadata page
     * @return true on Finish, false when cancelled
     */
    public boolean getDataEncryptSettings(final boolean showMeta) {
        return run(showMeta);
    }

    /** Shows the wizard for the keys that protect a keychain; true on Finish. */
    public boolean getKeychainEncryptSettings() {
        // Keychain protection never offers the metadata page.
        return run(false);
    }

    public List<char[]> getPasswords() {
        final List<char[]> out = new ArrayList<>();
        for (Object k : keys) {
            // Passphrases come back in the order they were added, skipping the public keys.
            if (k instanceof char[]) out.add((char[]) k);
        }
        return out;
    }

    /** The chosen public keys, with the build's escrow keys first. */
    public List<PublicKey> getPubKeys() {
        final List<PublicKey> own = new ArrayList<>();
        for (Object k : keys) {
            if (k instanceof PublicKey) own.add((PublicKey) k);
        }
        // The user's public keys are handed to EscrowKeyManager, and its array is copied into a
        // new modifiable ArrayList.
        return new ArrayList<>(Arrays.asList(EscrowKeyManager.getManager().getPublicKeys(
                own.toArray(new PublicKey[0]))));
    }

    /** The metadata entered, or null when the page was not shown or left empty. */
    public WzdMeta getMeta() {
        return meta;
    }

    /** Whether the inputs go after a successful encryption:  the rule, or the user's answer to ASK. */
    public boolean getDeleteFiles() {
        // && binds tighter than ||. ALWAYS gives true, ASK needs the visible box ticked, and any
        // other rule, including null, gives false.
        return deleteRule == DeleteInputOption.ALWAYS
                || deleteRule == DeleteInputOption.ASK && delete.isVisible() && delete.isSelected();
    }
}
