package landelia.ui.keychain;

/**
 * A website account in a Keychain: a site name and its URL, either of which
 * may be empty.
 *
 */
public class KeychainWebsite extends KeychainNodeObject {
	private static final long serialVersionUID = 1L;

	private final String siteName;
	private final String siteURL;

public KeychainWebsite(String siteName, String siteURL) {
	this.siteName = siteName;
	this.siteURL = siteURL;
	}

public String getSiteName() { return (this.siteName); }

public String getSiteURL() { return (this.siteURL); }

@Override
public NodeType getNodeType() { return (NodeType.WEBSITE); }

/**
 * Matches the site name or the URL.
 */
@Override
public boolean search(String matchString) {
	return (contains(this.siteName, matchString)
		|| contains(this.siteURL, matchString));
	}

/**
 * The site name, or the URL when the site has no name.
 */
@Override
public String toString() {
	return (this.siteName != null && this.siteName.length() > 0 ?
		this.siteName : this.siteURL);
	}
}
