package landelia.ui.keychain;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * The user object of every Keychain tree node.  Each entry type says
 * which types it may hold as children, and how it is found by a search.
 *
 */
public abstract class KeychainNodeObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The entry types.  The declaration order is the order of a sort by type.
	 */
	public enum NodeType { GROUP, PERSON, CERT, PASSPHRASE, NETWORK, COMPUTER,
		WEBSITE, USERNAME }

	/** What a group may hold. */
	private static final EnumSet<NodeType> GROUP_CHILDREN = EnumSet.of(
		NodeType.GROUP, NodeType.PERSON, NodeType.NETWORK, NodeType.COMPUTER,
		NodeType.WEBSITE);

/**
 * Gets the type of this entry.
 * 
 * @return	The node type
 */
public abstract NodeType getNodeType();

/**
 * Tells whether an entry of the given type may be placed under this one.
 * Groups hold groups, people and accounts; a person holds certificates and
 * passphrases; network, computer and website accounts hold usernames and
 * passphrases; certificates, passphrases and usernames hold nothing.
 * 
 * @param	type	The type of the would-be child
 * 
 * @return	true if allowed
 */
public boolean allowsChild(NodeType type) {
	switch (this.getNodeType()) {
		case GROUP:
			return (GROUP_CHILDREN.contains(type));
		case PERSON:
			return (type == NodeType.CERT || type == NodeType.PASSPHRASE);
		case NETWORK:
		case COMPUTER:
		case WEBSITE:
			return (type == NodeType.USERNAME || type == NodeType.PASSPHRASE);
		default:
			return (false);
		}
	}

/**
 * Tests the entry against search text.
 * 
 * @param	matchString	The search text, already upper case
 * 
 * @return	true if the displayed text contains the search text, ignoring case
 */
public boolean search(String matchString) {
	return (contains(this.toString(), matchString));
	}

/**
 * Case-blind containment test for one field; a null field never matches.
 */
static boolean contains(String field, String matchString) {
	return (field != null && field.toUpperCase().contains(matchString));
	}
}
