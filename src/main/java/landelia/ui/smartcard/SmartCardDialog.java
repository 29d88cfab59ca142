/*
 * Builds a modal dialog in which the user types a smart card PIN, reads the certificates on every
 * inserted card and picks one. When it is built, CertPanel keeps only the loaded PKCS#11 providers
 * that report a token. Pressing Enter in the PIN field or the Read Card button logs in to each of
 * them and fills the list with one Entry per X.509 certificate. Selecting an entry enables the OK
 * button, which records OKAY and closes the dialog. showDialog blocks until the dialog closes, and
 * afterwards the getters on panel() read the selected entry.
 */
package landelia.ui.smartcard;

import landelia.Constants;
import landelia.Log;
import landelia.util.KeyStoreUtils;
import landelia.util.Pkcs11EWProvider;
import landelia.util.SmartCard;
import landelia.util.SmartCardImpl;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.slf4j.Logger;

/**
 * Asks for the smart card PIN and lets the user choose one of the card's certificates.
 */
@SuppressWarnings("serial")
public class SmartCardDialog extends JDialog {

    private static final Logger LOGGER = Log.getFor(SmartCardDialog.class);

    private final CertPanel panel;
    /**
     * Starts as CANCEL, so closing the window or pressing Cancel leaves it unchanged; only the OK
     * listener sets OKAY.
     */
    private Constants.LocalStatus status = Constants.LocalStatus.CANCEL;

    /**
     * @param owner owner frame
     * @param action what the choice is for; also the text of the OK button
     * @param message instruction shown above the PIN field
     */
    public SmartCardDialog(final Frame owner, final String action, final String message) {
        super(owner, action + " Smart Card Certificate", true);
        panel = new CertPanel(message);

        final JButton ok = new JButton(action);
        ok.setName("ok");
        // OK starts disabled and is enabled only while the list has a selection, so OKAY is
        // recorded only with a certificate chosen.
        ok.setEnabled(false);
        final JButton cancel = new JButton("Cancel");
        cancel.setName("cancel");
        // Runs on every selection change, including the one when readCard clears the list, so OK
        // follows the current selection.
        panel.list.addListSelectionListener(e -> ok.setEnabled(panel.list.getSelectedValue() != null));
        ok.addActionListener(e -> {
            status = Constants.LocalStatus.OKAY;
            dispose();
        });
        cancel.addActionListener(e -> dispose());

        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        add(panel, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Shows the dialog until the user chooses a certificate or cancels.
     *
     * @return OKAY when a certificate was chosen, otherwise CANCEL
     */
    public Constants.LocalStatus showDialog() {
        // The dialog is modal, so this call returns only after one of the buttons has disposed of
        // it.
        setVisible(true);
        return status;
    }

    public CertPanel panel() {
        return panel;
    }

    /**
     * PIN field, certificate list and the status line. Problems (no library, no card, a wrong
     * PIN) show in the status line.
     */
    public static class CertPanel extends JPanel {

        private final JPasswordField pin = new JPasswordField(12);
        private final JButton read = new JButton("Read Card");
        private final DefaultListModel<Entry> model = new DefaultListModel<>();
        private final JList<Entry> list = new JList<>(model);
        private final JLabel status = new JLabel(" ");
        private final List<Pkcs11EWProvider> cards = new ArrayList<>();

        CertPanel(final String message) {
            super(new BorderLayout(5, 5));
            setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
            pin.setName("pin");
            read.setName("read");
            list.setName("certs");
            status.setName("status");
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setVisibleRowCount(6);

            // The card set is fixed here, once per dialog: a card inserted later is found only by
            // opening the dialog again, as the status message says.
            final List<Pkcs11EWProvider> loaded = ((SmartCardImpl) SmartCard.getSmartCard()).getProviders();
            for (final Pkcs11EWProvider p : loaded) {
                if (p.hasToken()) {
                    cards.add(p);
                }
            }
            if (cards.isEmpty()) {
                // With no providers at all, the user is told that no library is loaded; with
                // providers but no token, that no card is present.
                status.setText(loaded.isEmpty()
                    ? "No smart card library is loaded. Add one under Tools > Configure Smart Card Libraries."
                    : "No smart card was found. Insert the card and open this dialog again.");
                pin.setEnabled(false);
                read.setEnabled(false);
            }

            final ActionListener readCard = e -> readCard();
            pin.addActionListener(readCard);
            read.addActionListener(readCard);

            final JPanel top = new JPanel(new BorderLayout(5, 5));
            top.add(new JLabel(message), BorderLayout.NORTH);
            final JPanel pinRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            pinRow.add(new JLabel("PIN:"));
            pinRow.add(pin);
            pinRow.add(read);
            top.add(pinRow, BorderLayout.SOUTH);
            add(top, BorderLayout.NORTH);
            add(new JScrollPane(list), BorderLayout.CENTER);
            add(status, BorderLayout.SOUTH);
        }

        /** Logs in to each card with the PIN and lists its certificates. */
        private void readCard() {
            // Clearing first makes the list show only what this PIN unlocked, not the results of
            // an earlier attempt.
            model.clear();
            // Shown only if nothing is listed. Each failing card replaces this text, so with
            // several failing cards the last one's message is shown.
            String problem = "No certificates were found on the smart card.";
            // The PIN copy is wiped in the finally block, whether the reads succeed or throw.
            final char[] p = pin.getPassword();
            try {
                for (final Pkcs11EWProvider card : cards) {
                    try {
                        final KeyStore ks = card.login(p);
                        for (final String alias : KeyStoreUtils.getAliases(ks)) {
                            final Certificate cert = ks.getCertificate(alias);
                            // Certificates of any other type are not listed.
                            if (cert instanceof X509Certificate) {
                                model.addElement(new Entry(card, ks, alias, (X509Certificate) cert));
                            }
                        }
                    } catch (final UnrecoverableKeyException e) {
                        problem = e.getMessage();
                    } catch (final GeneralSecurityException e) {
                        LOGGER.warn("Reading the smart card failed", e);
                        problem = e.getMessage();
                    }
                }
            } finally {
                Arrays.fill(p, '\0');
            }
            status.setText(model.isEmpty() ? problem : "Choose a certificate.");
        }

        /**
         * Reads the list selection afresh on each call, so every getter below returns null while
         * nothing is selected.
         */
        private Entry chosen() {
            return list.getSelectedValue();
        }

        public String getCertAlias() {
            return chosen() == null ? null : chosen().alias;
        }

        public X509Certificate getCertificate() {
            return chosen() == null ? null : chosen().cert;
        }

        /** @return the provider of the card holding the chosen certificate */
        public Pkcs11EWProvider getProvider() {
            return chosen() == null ? null : chosen().card;
        }

        /**
         * @return the chosen certificate's public key with the card's private key, usable while
         *         the card stays logged in
         * @throws GeneralSecurityException if the card holds no private key for it
         */
        public KeyPair getKeyPair() throws GeneralSecurityException {
            // Uses the card and the KeyStore from the login that listed the certificate.
            return chosen() == null ? null : chosen().card.getKeyPair(chosen().ks, chosen().alias);
        }
    }

    /** A certificate listed from a card. */
    private static class Entry {
        /**
         * The card and its logged-in KeyStore are kept with the alias so that getKeyPair can fetch
         * the private key later.
         */
        final Pkcs11EWProvider card;
        final KeyStore ks;
        final String alias;
        final X509Certificate cert;

        Entry(final Pkcs11EWProvider card, final KeyStore ks, final String alias, final X509Certificate cert) {
            this.card = card;
            this.ks = ks;
            this.alias = alias;
            this.cert = cert;
        }

        @Override
        public String toString() {
            // For alias "sign" and subject "CN=A", the list shows "sign  (CN=A)".
            return alias + "  (" + cert.getSubjectX500Principal().getName() + ")";
        }
    }
}
