// Stand-in for the host engine's com.melnevo.core.mail.SmtpServerOptions (not part of this program): only the members this program calls.
package com.melnevo.core.mail;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;

/** The server option of the mail server (SMTP) used to send notifications. */
public class SmtpServerOptions implements IOption {

	private static final long serialVersionUID = 1L;

	/** The name of the server option. */
	public static final String OPTION_NAME = "smtp.server";

	/** The host of the mail server; no mails are sent if it is empty. */
	public String host;

	/** The port of the mail server. */
	public int port = 25;

	/** The user name to log in with (AUTH PLAIN), or empty for none. */
	public String username;

	/** The password to log in with. */
	public String password;

	/** The sender address of the mails. */
	public String sender;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		if (port <= 0 || port > 65535) {
			return "Invalid port: " + port;
		}
		return null;
	}
}
