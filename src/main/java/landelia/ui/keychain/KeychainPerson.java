package landelia.ui.keychain;

/**
 * A person in a Keychain, with organization, phone number and email
 * address, any of which may be empty.
 *
 */
public class KeychainPerson extends KeychainNodeObject {
	private static final long serialVersionUID = 1L;

	private final String personName;
	private final String organization;
	private final String phoneNumber;
	private final String emailAddress;

public KeychainPerson(String personName, String organization,
	String phoneNumber, String emailAddress) {
	this.personName = personName;
	this.organization = organization;
	this.phoneNumber = phoneNumber;
	this.emailAddress = emailAddress;
	}

public String getPersonName() { return (this.personName); }

public String getOrganization() { return (this.organization); }

public String getPhoneNumber() { return (this.phoneNumber); }

public String getEmailAddress() { return (this.emailAddress); }

@Override
public NodeType getNodeType() { return (NodeType.PERSON); }

/**
 * Matches the name, organization, phone number or email address.
 */
@Override
public boolean search(String matchString) {
	return (contains(this.personName, matchString)
		|| contains(this.organization, matchString)
		|| contains(this.phoneNumber, matchString)
		|| contains(this.emailAddress, matchString));
	}

@Override
public String toString() { return (this.personName); }
}
