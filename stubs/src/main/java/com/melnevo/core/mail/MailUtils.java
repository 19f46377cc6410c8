// Stand-in for the host engine's com.melnevo.core.mail.MailUtils (not part of this program): only the members this program calls.
package com.melnevo.core.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Sends HTML mails through the configured mail server, with plain SMTP (optionally AUTH PLAIN, no TLS). */
public class MailUtils {

	/** The mail server options. */
	private final SmtpServerOptions options;

	/** Constructor. */
	public MailUtils(SmtpServerOptions options) {
		this.options = options;
	}

	/** Returns the configured mail server options, or {@code null} if none are configured. */
	public static SmtpServerOptions getMailOptions(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(SmtpServerOptions.OPTION_NAME,
				SmtpServerOptions.class, globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
	}

	/** Sends the HTML mail with the subject to the recipients. */
	public void sendHtmlMail(List<String> recipients, String subject, String htmlBody) throws IOException {
		if (recipients.isEmpty()) {
			return;
		}
		try (Socket socket = new Socket(options.host, options.port);
				BufferedReader in = new BufferedReader(
						new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				OutputStream out = socket.getOutputStream()) {
			expect(in, "220");
			command(out, in, "EHLO localhost", "250");
			if (options.username != null && !options.username.isEmpty()) {
				String credentials = "\0" + options.username + "\0" + options.password;
				command(out, in, "AUTH PLAIN "
						+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)), "235");
			}
			command(out, in, "MAIL FROM:<" + options.sender + ">", "250");
			for (String recipient : recipients) {
				command(out, in, "RCPT TO:<" + recipient + ">", "250");
			}
			command(out, in, "DATA", "354");
			StringBuilder message = new StringBuilder();
			message.append("From: ").append(options.sender).append("\r\n");
			message.append("To: ").append(String.join(", ", recipients)).append("\r\n");
			message.append("Subject: =?UTF-8?B?")
					.append(Base64.getEncoder().encodeToString(subject.getBytes(StandardCharsets.UTF_8))).append("?=\r\n");
			message.append("MIME-Version: 1.0\r\nContent-Type: text/html; charset=UTF-8\r\n");
			message.append("Content-Transfer-Encoding: base64\r\n\r\n");
			message.append(Base64.getMimeEncoder().encodeToString(htmlBody.getBytes(StandardCharsets.UTF_8)));
			message.append("\r\n.");
			command(out, in, message.toString(), "250");
			command(out, in, "QUIT", "221");
		}
	}

	private static void command(OutputStream out, BufferedReader in, String line, String expectedCode)
			throws IOException {
		out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		expect(in, expectedCode);
	}

	/** Reads a (possibly multi-line) reply and fails if it does not have the code. */
	private static void expect(BufferedReader in, String expectedCode) throws IOException {
		String line;
		do {
			line = in.readLine();
			if (line == null) {
				throw new IOException("Mail server closed the connection");
			}
		} while (line.length() > 3 && line.charAt(3) == '-');
		if (!line.startsWith(expectedCode)) {
			throw new IOException("Unexpected reply of the mail server: " + line);
		}
	}
}
