/*
 * A modal dialog that asks for the single key that decrypts the inputs, on up to four tabs: typed
 * passphrase, key file with PIN, keychain passphrase and smart card. Each tab is added only when
 * its BuildConfig flag allows it, and for the keychain and card tabs only when entries or a usable
 * card exist. getDataDecryptSettings preselects a tab and blocks on setVisible until the dialog is
 * disposed. OK runs accept(), which reads only the selected tab, sets the password, fileKeyPair or
 * cacKeyPair (plus provider for the card), and only then sets finished. Callers read the getters
 * after the call returns; closing or cancelling leaves finished false.
 */
package landelia.ui.wizards;

import landelia.BuildConfig;
import landelia.Constants;
import landelia.Log;
import landelia.io.WzdTransformer.DeleteInputOption;
import landelia.ui.SafeFileChooser;
import landelia.ui.keychain.KeychainNodeObject.NodeType;
import landelia.ui.keychain.KeychainPassphrase;
import landelia.ui.keychain.KeychainTreeNode;
import landelia.ui.smartcard.SmartCardDialog;
import landelia.util.KeyStoreUtils;
import landelia.util.Pkcs11EWProvider;
import landelia.util.SmartCard;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.slf4j.Logger;

/**
 * Asks for the one key that opens encrypted files:  a passphrase, a private key from a
 * keystore/PKCS#12 file with its PIN, a passphrase from an open keychain, or the smart card's
 * private key; and whether to delete the inputs when the rule is {@link DeleteInputOption#ASK}.
 */
@SuppressWarnings("serial")
public class DecryptConfigWizard extends JDialog {
    private static final Logger LOGGER = Log.getFor(DecryptConfigWizard.class);

    private final DeleteInputOption deleteRule;
    private final JTabbedPane tabs = new JTabbedPane();
    private final JPasswordField pass = new JPasswordField(20), pin = new JPasswordField(20);
    private final JTextField keyFile = new JTextField(24);
    /**
     * These are the passphrase entries of all open keychains. kcBox is filled from this list in
     * the same order, so a combo index is also an index here.
     */
    private final List<KeychainTreeNode> kcNodes = EncryptConfigWizard.keychainEntries(NodeType.PASSPHRASE);
    private final JComboBox<String> kcBox = new JComboBox<>();
    private final JCheckBox delete = new JCheckBox("Delete the encrypted files after decryption");
    private final JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
    /**
     * The tab panels are kept as fields so accept() can tell which tab is selected by comparing
     * references.
     */
    private final JPanel passTab, fileTab, kcTab, cardTab;
    private boolean finished;
    private char[] password;
    /**
     * fileKeyPair comes from a keystore file and cacKeyPair from the smart card. accept() leaves
     * at most one of them set.
     */
    private KeyPair fileKeyPair, cacKeyPair;
    private Pkcs11EWProvider provider;

    /**
     * @param owner the main window
     * @param deleteRule the stored delete rule; the check box shows for ASK, null never deletes
     */
    public DecryptConfigWizard(final JFrame owner, final DeleteInputOption deleteRule) {
        super(owner, "Encryption Wizard - Decrypt", true);
        this.deleteRule = deleteRule;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        passTab = EncryptConfigWizard.row(new JLabel("Passphrase:"), pass);
        final JButton browse = new JButton("Browse...");
        browse.addActionListener(e -> {
            final JFileChooser fc = new SafeFileChooser();
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                keyFile.setText(fc.getSelectedFile().getPath());
            }
        });
        fileTab = new JPanel(new GridLayout(0, 1));
        fileTab.add(EncryptConfigWizard.row(new JLabel("Keystore or PKCS#12 file:"), keyFile, browse));
        fileTab.add(EncryptConfigWizard.row(new JLabel("PIN:"), pin));
        for (KeychainTreeNode n : kcNodes) {
            kcBox.addItem(n.getPathString());
        }
        kcTab = EncryptConfigWizard.row(new JLabel("Keychain passphrase:"), kcBox);
        cardTab = EncryptConfigWizard.row(new JLabel("Decrypt with a private key on the smart card."));

        tabs.addTab("Passphrase", passTab);
        if (BuildConfig.keyCertFiles) {
            tabs.addTab("Key file", fileTab);
        }
        // The keychain tab appears only when kcNodes is not empty. So whenever that tab is
        // selected, kcBox has an item selected and the index used in accept() is valid.
        if (BuildConfig.keyKeychains && !kcNodes.isEmpty()) {
            tabs.addTab("Keychain", kcTab);
        }
        if (BuildConfig.keyCAC && SmartCard.getSmartCard().isUsable()) {
            tabs.addTab("Smart card", cardTab);
        }
        // The check box shows only for the ASK rule in builds that show the delete option.
        // getDeleteFiles() also tests isVisible, so a hidden, ticked box never counts.
        delete.setVisible(deleteRule == DeleteInputOption.ASK && BuildConfig.showDeleteFiles);

        final JPanel main = new JPanel(new BorderLayout(0, 6));
        main.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        main.add(new JLabel("Choose the key to decrypt with:"), BorderLayout.NORTH);
        main.add(tabs);
        main.add(delete, BorderLayout.SOUTH);
        ok.addActionListener(e -> accept());
        cancel.addActionListener(e -> dispose());
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        add(main);
        add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
    }

    private void error(final String message) {
        JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.ERROR_MESSAGE);
    }

    /** OK:  takes the key of the chosen tab; a missing or unusable key keeps the wizard open. */
    private void accept() {
        // The key results are cleared first, so that after an earlier attempt failed on another
        // tab, only the current tab's key is set when finished becomes true.
        password = null;
        fileKeyPair = cacKeyPair = null;
        final Object tab = tabs.getSelectedComponent();
        if (tab == passTab) {
            // For decryption an empty passphrase is the only one refused; the strength minimums
            // apply only when encrypting.
            if (pass.getPassword().length == 0) {
                error("Please type the passphrase.");
                return;
            }
            password = pass.getPassword();
        }
        else if (tab == kcTab) {
            // The cast holds because kcNodes was built from PASSPHRASE entries only.
            password = ((KeychainPassphrase) kcNodes.get(kcBox.getSelectedIndex()).getUserObject())
                    .getPassphrase().toCharArray();
        }
        else if (tab == fileTab) {
            fileKeyPair = loadFileKeyPair();
            if (fileKeyPair == null) {
                return;
            }
        }
        else {
            // Any tab other than the first three is the smart card tab. The card dialog picks the
            // certificate, and its panel then gives the key pair and provider.
            final SmartCardDialog scd = new SmartCardDialog((Frame) getOwner(), "Decrypt",
                    "Choose the certificate whose private key decrypts the files.");
            // Any status other than OKAY returns with the wizard still open and nothing set.
            if (scd.showDialog() != Constants.LocalStatus.OKAY) {
                return;
            }
            try {
                cacKeyPair = scd.panel().getKeyPair();
                provider = scd.panel().getProvider();
            }
            catch (Exception e) {
                LOGGER.warn("No private key on the card:  {}", Log.d(e));
                error("The smart card gave no private key for that certificate:\n" + e.getMessage());
                return;
            }
        }
        // finished is reached only after one of the tabs produced a key.
        finished = true;
        dispose();
    }

    /** The private key and certificate from the key file, asking which one if it holds several. */
    private KeyPair loadFileKeyPair() {
        // The same PIN is used both to open the keystore and to unlock the chosen key entry.
        final File f = new File(keyFile.getText().trim());
        final char[] p = pin.getPassword();
        if (!f.isFile()) {
            error("Please choose a keystore or PKCS#12 file.");
            return null;
        }
        try {
            final KeyStore ks = KeyStoreUtils.openKeyStore(f, p);
            final List<String> aliases = new ArrayList<>();
            // Only key entries are kept as candidates; entries that hold only a certificate are
            // skipped.
            for (String a : KeyStoreUtils.getAliases(ks)) {
                if (ks.isKeyEntry(a)) aliases.add(a);
            }
            if (aliases.isEmpty()) {
                error(f + " holds no private key.");
                return null;
            }
            // With one key entry it is used without asking. With several, a choice dialog lists
            // them with the first preselected, and cancelling that dialog gives null.
            final Object alias = aliases.size() == 1 ? aliases.get(0)
                    : JOptionPane.showInputDialog(this, "Which key should be used?", getTitle(),
                        JOptionPane.QUESTION_MESSAGE, null, aliases.toArray(), aliases.get(0));
            if (alias == null) {
                return null;
            }
            final Key key = ks.getKey((String) alias, p);
            // A key entry can also hold a secret key, so anything other than a PrivateKey is
            // refused here.
            if (!(key instanceof PrivateKey)) {
                error("'" + alias + "' is not a private key.");
                return null;
            }
            // The public half comes from the certificate stored under the same alias.
            return new KeyPair(ks.getCertificate((String) alias).getPublicKey(), (PrivateKey) key);
        }
        catch (Exception e) {
            LOGGER.warn("Cannot open key file {}:  {}", f, Log.d(e));
            error("Cannot open the key file (wrong PIN?):\n" + e.getMessage());
            return null;
        }
    }

    /**
     * Shows the wizard and waits for it.
     *
     * @param passphrasesPresent whether an input was encrypted with a passphrase; if none was,
     *        the key file page comes first
     * @return true when a key was chosen, false when cancelled
     */
    public boolean getDataDecryptSettings(final boolean passphrasesPresent) {
        // The key file tab is preselected only if it was added. Otherwise the passphrase tab, the
        // first one added, stays selected.
        if (!passphrasesPresent && tabs.indexOfComponent(fileTab) >= 0) {
            tabs.setSelectedComponent(fileTab);
        }
        pack();
        setLocationRelativeTo(getOwner());
        // The dialog is modal, so setVisible returns only after accept() or Cancel disposes it.
        setVisible(true);
        return finished;
    }

    /** The passphrase, or null when a key pair was chosen. */
    public char[] getPassword() {
        return password;
    }

    public KeyPair getFileKeyPair() {
        return fileKeyPair;
    }

    public KeyPair getCacKeyPair() {
        return cacKeyPair;
    }

    /** The smart card's provider, set with {@link #getCacKeyPair()}. */
    public Pkcs11EWProvider getProvider() {
        return provider;
    }

    /** Whether the inputs go after a successful decryption:  the rule, or the user's answer to ASK. */
    public boolean getDeleteFiles() {
        // && binds tighter than ||. ALWAYS gives true whatever the box shows, ASK gives true only
        // if the box is visible and ticked, and any other rule, including null, gives false.
        return deleteRule == DeleteInputOption.ALWAYS
                || deleteRule == DeleteInputOption.ASK && delete.isVisible() && delete.isSelected();
    }
}
