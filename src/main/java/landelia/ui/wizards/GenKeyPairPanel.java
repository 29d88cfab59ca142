/*
 * Collects the details of a self-signed certificate in a modal dialog, then generates a key pair
 * and writes its private key and certificate to a PKCS#12 keystore and the certificate alone to a
 * PEM text file. getPanel must return a checked panel before execute is called, because check
 * fills in the default file names that execute reads. selfSign assembles the certificate's DER by
 * hand with der and time, signs it and lets CertUtils parse the bytes into an X509Certificate.
 * Errors in execute are logged and shown to the user, and the PIN copy is wiped in every case.
 */
package landelia.ui.wizards;

import landelia.Log;
import landelia.io.WzdConstants;
import landelia.util.CertUtils;
import landelia.util.StringUtils;
import landelia.util.desktop.DesktopProvider;
import landelia.wizard.InformInquire;

import java.awt.GridLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.slf4j.Logger;

/**
 * Form for a new RSA key pair with a self-signed X.509 certificate. The private key and its
 * certificate are saved in a PKCS#12 keystore under the PIN (what {@code -d -k KEYSTORE -P PIN}
 * opens), the certificate alone as a PEM file (what {@code -k CERT} encrypts to).
 */
@SuppressWarnings("serial")
public class GenKeyPairPanel extends JPanel {
    private static final Logger LOGGER = Log.getFor(GenKeyPairPanel.class);

    /** DER of the sha256WithRSAEncryption AlgorithmIdentifier (OID 1.2.840.113549.1.1.11, NULL). */
    private static final byte[] SHA256_RSA = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48,
        (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b, 0x05, 0x00 };

    private final JFrame owner;
    /**
     * Size of the read-only text area in the dialog that execute shows after saving.
     */
    private final int rows, cols;
    final JTextField name = new JTextField(24), org = new JTextField(24);
    final JTextField keystore = new JTextField(24), certFile = new JTextField(24);
    final JPasswordField pin = new JPasswordField(24), pin2 = new JPasswordField(24);
    /**
     * Default 3, range 1 to 30 in steps of 1; selfSign counts each year as 365 days, so 3 gives
     * 1095 days.
     */
    private final JSpinner years = new JSpinner(new SpinnerNumberModel(3, 1, 30, 1));
    private final JComboBox<Integer> bits = new JComboBox<>(new Integer[] { 2048, 3072, 4096 });

    /**
     * Private, so a panel is only made through getPanel, which checks it before handing it out.
     */
    private GenKeyPairPanel(final JFrame owner, final int rows, final int cols) {
        super(new GridLayout(0, 2, 6, 4));
        this.owner = owner;
        this.rows = rows;
        this.cols = cols;
        // Label and component alternate; with two grid columns each label lands left of its field,
        // so the pairs must stay in this order.
        final Object[] form = { "Name (CN):", name, "Organization (optional):", org,
            "Valid for (years):", years, "Key size (bits):", bits, "Keystore PIN:", pin,
            "Confirm PIN:", pin2, "Keystore file (.p12):", keystore,
            "Certificate file (.cer):", certFile };
        for (Object o : form) {
            add(o instanceof String ? new JLabel((String) o) : (JComponent) o);
        }
        keystore.setToolTipText("Empty: NAME.p12 on the desktop");
        certFile.setToolTipText("Empty: NAME.cer on the desktop");
    }

    /**
     * Asks for the certificate details until they are complete or the user cancels.
     *
     * @param owner parent of the dialogs
     * @param rows rows of the text area that shows the new certificate
     * @param cols columns of that text area
     * @return the filled-in panel, or null when cancelled
     */
    public static GenKeyPairPanel getPanel(final JFrame owner, final int rows, final int cols) {
        final GenKeyPairPanel pan = new GenKeyPairPanel(owner, rows, cols);
        // Shows the same panel again after an error, keeping what was typed; only OK with a
        // passing check returns it, while Cancel or closing the dialog returns null.
        while (JOptionPane.showConfirmDialog(owner, pan, "Generate Public/Private Cert",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            final String err = pan.check();
            if (err == null) {
                return pan;
            }
            JOptionPane.showMessageDialog(owner, err, "Generate Public/Private Cert",
                    JOptionPane.ERROR_MESSAGE);
        }
        return null;
    }

    /** Returns what is wrong with the form, or null; fills in the default file names. */
    private String check() {
        final String cn = name.getText().trim();
        if (cn.isEmpty()) {
            return "Please enter a name for the certificate.";
        }
        if (pin.getPassword().length == 0) {
            return "Please enter a PIN for the keystore.";
        }
        // Reached only with a non-empty first PIN, so an empty confirmation fails here as a
        // mismatch.
        if (!Arrays.equals(pin.getPassword(), pin2.getPassword())) {
            return "The PIN entries do not match.";
        }
        // Runs of punctuation and whitespace become one underscore, e.g. "My Cert 1.0" gives
        // "My_Cert_1_0", to which .p12 and .cer are appended.
        final String base = DesktopProvider.getInstance().getDesktopPath() + "/"
                + cn.replaceAll("[\\p{Punct}\\s]+", "_");
        if (keystore.getText().trim().isEmpty()) {
            keystore.setText(base + ".p12");
        }
        if (certFile.getText().trim().isEmpty()) {
            certFile.setText(base + ".cer");
        }
        // Checked after the defaults are filled in, so default names are also refused when the
        // file already exists; nothing is overwritten.
        for (JTextField f : new JTextField[] { keystore, certFile }) {
            if (Files.exists(Paths.get(f.getText().trim()))) {
                return String.format("'%s' exists already; please choose another file.",
                        f.getText().trim());
            }
        }
        return null;
    }

    /** Generates the key pair and certificate, saves both files and shows the certificate. */
    public void execute() {
        final String cn = name.getText().trim();
        final Path ksPath = Paths.get(keystore.getText().trim());
        final Path certPath = Paths.get(certFile.getText().trim());
        // getPassword returns a new array, which the finally block clears.
        final char[] pw = pin.getPassword();
        try {
            final KeyPairGenerator kpg = KeyPairGenerator.getInstance(WzdConstants.DEFAULT_WRAP_PKI_ALG);
            kpg.initialize((Integer) bits.getSelectedItem());
            final KeyPair kp = kpg.generateKeyPair();
            // escapeValue keeps commas, plus signs and similar characters in the name inside a
            // single RDN value; O is added only when the organization field is not blank.
            final X509Certificate cert = selfSign(kp, new X500Principal("CN=" + Rdn.escapeValue(cn)
                    + (org.getText().trim().isEmpty() ? "" : ", O=" + Rdn.escapeValue(org.getText().trim()))),
                    (Integer) years.getValue());

            final KeyStore ks = KeyStore.getInstance("PKCS12");
            // Loading from null creates an empty keystore; a KeyStore must be loaded before
            // entries can be set.
            ks.load(null, null);
            // The alias is the CN, and the same PIN protects both the key entry and the keystore
            // file.
            ks.setKeyEntry(cn, kp.getPrivate(), pw, new Certificate[] { cert });
            // Made absolute first so that a bare file name still has a parent directory to create.
            Files.createDirectories(ksPath.toAbsolutePath().getParent());
            try (OutputStream out = Files.newOutputStream(ksPath)) {
                ks.store(out, pw);
            }
            final String pem = new String(CertUtils.BEGIN_CERT_BYTES, "UTF-8") + "\n"
                    + new String(StringUtils.toBase64(cert.getEncoded()), "UTF-8") + "\n"
                    + new String(CertUtils.END_CERT_BYTES, "UTF-8") + "\n";
            Files.createDirectories(certPath.toAbsolutePath().getParent());
            // The keystore is already written at this point, so a failure here leaves it on disk
            // without the PEM file.
            Files.write(certPath, pem.getBytes("UTF-8"));
            LOGGER.info("Generated certificate {} into {} and {}", cert.getSubjectX500Principal(),
                    ksPath, certPath);

            final JTextArea text = new JTextArea(String.format("Keystore (private key, PIN-protected):%n  %s%n"
                    + "Certificate (give this to others):%n  %s%nFingerprint (SHA-1): %s%n%n%s", ksPath, certPath,
                    CertUtils.createFingerprint(cert), pem), rows, cols);
            text.setEditable(false);
            JOptionPane.showMessageDialog(owner, new JScrollPane(text), "Certificate generated",
                    JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception e) {
            LOGGER.error("Key pair generation failed:  {}", Log.d(e));
            InformInquire.informError("Generate Public/Private Cert",
                    "The key pair could not be generated or saved:  %s", e.getMessage());
        }
        finally {
            // Runs on success and failure alike.
            Arrays.fill(pw, '\0');
        }
    }

    /**
     * Builds and signs a version 3 certificate without extensions, issuer and subject both
     * {@code dn}. The JDK parses and signs certificates but offers no public builder, so the DER
     * is put together here.
     */
    private static X509Certificate selfSign(final KeyPair kp, final X500Principal dn, final int years)
            throws Exception {
        // Read once so notBefore and notAfter share the same base instant.
        final long now = System.currentTimeMillis();
        final byte[] name = dn.getEncoded();
        // TBSCertificate in order: explicit [0] version with value 2 (v3), serial, signature
        // algorithm, issuer, validity, subject, and the public key's encoded SubjectPublicKeyInfo.
        // The serial has 63 random bits plus one, so it is 1 to 2^63 and always positive;
        // toByteArray adds a leading zero byte when the top bit is set.
        final byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] { 2 })),
                der(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
                SHA256_RSA, name,
                der(0x30, time(new Date(now)), time(new Date(now + years * 365L * 86400000L))),
                name, kp.getPublic().getEncoded());
        // The identifier written inside tbs and beside the signature is always SHA256_RSA, so the
        // signature made here has to use that same algorithm for the certificate to verify.
        final Signature sig = Signature.getInstance(WzdConstants.DEFAULT_SIGNATURE_ALG);
        sig.initSign(kp.getPrivate());
        sig.update(tbs);
        final byte[] signed = sig.sign();
        final byte[] bits = new byte[signed.length + 1];  // leading 0: no unused bits
        System.arraycopy(signed, 0, bits, 1, signed.length);
        // Outer Certificate SEQUENCE: tbs, the algorithm identifier again, then the signature as a
        // BIT STRING.
        return CertUtils.loadCertFrom(new ByteArrayInputStream(der(0x30, tbs, SHA256_RSA, der(0x03, bits))));
    }

    /** One DER element: tag, definite length, then the parts in order. */
    private static byte[] der(final int tag, final byte[]... parts) throws IOException {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        final int n = body.size();
        // Short form: a single length byte holds 0 to 127.
        if (n < 128) {
            out.write(n);
        }
        else {
            // Long form: 0x80 ORed with the count of length bytes, then the bytes big-endian. For
            // n = 300 this writes 0x82 0x01 0x2C; for n = 200 toByteArray gives 0x00 0xC8, the
            // sign byte is skipped and 0x81 0xC8 is written.
            final byte[] len = BigInteger.valueOf(n).toByteArray();
            final int skip = len[0] == 0 ? 1 : 0;
            out.write(0x80 | (len.length - skip));
            out.write(len, skip, len.length - skip);
        }
        body.writeTo(out);
        return out.toByteArray();
    }

    /** UTCTime before 2050, GeneralizedTime from then on (RFC 5280). */
    private static byte[] time(final Date d) throws IOException {
        final SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        // The UTC zone makes the literal Z suffix correct.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String s = f.format(d);
        // Both strings begin with four year digits, so the comparison works on the year:
        // 20300101120000Z becomes UTCTime 300101120000Z with tag 0x17, while 20500101120000Z stays
        // whole with tag 0x18.
        return s.compareTo("2050") < 0 ? der(0x17, s.substring(2).getBytes("US-ASCII"))
                : der(0x18, s.getBytes("US-ASCII"));
    }
}
