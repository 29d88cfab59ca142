package landelia.ui.keychain;

import landelia.util.CertUtils;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * A public certificate kept in a Keychain, taken from a file or a smart
 * card.  Certificates from a smart card keep their alias on the card.
 *
 */
public class KeychainCert extends KeychainNodeObject {
	private static final long serialVersionUID = 1L;

	private Certificate certificate;

	private final String alias;

/**
 * Creates a certificate entry.
 * 
 * @param	certificate	The certificate
 * @param	alias	Its alias on the smart card, or null
 */
public KeychainCert(Certificate certificate, String alias) {
	this.certificate = certificate;
	this.alias = alias;
	}

public Certificate getCertificate() { return (this.certificate); }

/**
 * Replaces the certificate, and with it the public key, by an equal one
 * of other provider types.
 * 
 * @param	certificate	The replacement
 */
public void setCertificate(Certificate certificate) {
	this.certificate = certificate;
	}

@Override
public NodeType getNodeType() { return (NodeType.CERT); }

/**
 * The alias, else the subject's common name, else the whole subject.
 */
@Override
public String toString() {
	if (this.alias != null && this.alias.length() > 0)
		return (this.alias);
	if (!(this.certificate instanceof X509Certificate))
		return (this.certificate.getType());
	X509Certificate x = (X509Certificate)this.certificate;
	String cn = CertUtils.extractSubjectCommonName(x);
	return (cn.length() > 0 ? cn : x.getSubjectX500Principal().getName());
	}
}
