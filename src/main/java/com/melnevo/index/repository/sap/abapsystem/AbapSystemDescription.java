package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.option.EOptionCategory;
import org.solmerio.engine.index.option.OptionCategory;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The connection to one SAP ABAP system (a server option with one value per configuration id): how to log on via SAP
 * JCo (directly at an application server or via a message server, with password or SNC) and how to synchronize the
 * ABAP code of the system.
 */
@OptionCategory(category = EOptionCategory.SAP, orderingHint = 100)
public class AbapSystemDescription implements IOption {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the option. */
	public static final String OPTION_NAME = "sap.abap.system";

	/** Application server host, for a direct connection. */
	@JsonProperty("jcoAshost")
	@OptionFieldDescription(description = "Application server host (direct connection)")
	public String jcoAshost = "";

	/** System number, for a direct connection. */
	@JsonProperty("jcoSysnr")
	@OptionFieldDescription(description = "System number (direct connection)")
	public String jcoSysnr = "";

	/** System id (R/3 name), for a connection via message server. */
	@JsonProperty("jcoR3Name")
	@OptionFieldDescription(description = "System ID (connection via message server)")
	public String jcoR3Name = "";

	/** Logon group, for a connection via message server. */
	@JsonProperty("jcoGroup")
	@OptionFieldDescription(description = "Logon group (connection via message server)")
	public String jcoGroup = "";

	/** Message server host, for a connection via message server. */
	@JsonProperty("jcoMshost")
	@OptionFieldDescription(description = "Message server host (connection via message server)")
	public String jcoMshost = "";

	/** Message server service or port, for a connection via message server. */
	@JsonProperty("jcoMsserv")
	@OptionFieldDescription(description = "Message server service or port (connection via message server)")
	public String jcoMsserv = "";

	/** SAP router string. */
	@JsonProperty("jcoSaprouter")
	@OptionFieldDescription(description = "SAP router string (optional)")
	public String jcoSaprouter = "";

	/** SAP client (Mandant). */
	@JsonProperty("jcoClient")
	@OptionFieldDescription(description = "SAP client")
	public String jcoClient = "";

	/** Logon user. */
	@JsonProperty("jcoUser")
	@OptionFieldDescription(description = "User")
	public String jcoUser = "";

	/** Logon password. */
	@JsonProperty("jcoPasswd")
	@OptionFieldDescription(description = "Password")
	public String jcoPasswd = "";

	/** Whether the connection uses SNC. */
	@JsonProperty("isSncEnabled")
	@OptionFieldDescription(description = "Use SNC (Secure Network Communication)")
	public boolean isSncEnabled = false;

	/** Own SNC name. */
	@JsonProperty("jcoSncMyname")
	@OptionFieldDescription(description = "Own SNC name")
	public String jcoSncMyname = "";

	/** SNC name of the SAP system. */
	@JsonProperty("jcoSncPartnername")
	@OptionFieldDescription(description = "SNC name of the SAP system")
	public String jcoSncPartnername = "";

	/** Whether SNC logs on with an X.509 certificate instead of user and password. */
	@JsonProperty("isSsoEnabledForSnc")
	@OptionFieldDescription(description = "Log on with an X.509 certificate (SNC single sign-on)")
	public boolean isSsoEnabledForSnc = false;

	/** Path of the X.509 certificate file for SNC single sign-on. */
	@JsonProperty("x509CertificateFile")
	@OptionFieldDescription(description = "Path of the X.509 certificate file (SNC single sign-on)")
	public String x509CertificateFile = "";

	/** Whether the code is fetched from the SAP system. */
	@JsonProperty("fetchFromSapSystem")
	@OptionFieldDescription(description = "Fetch the ABAP code from the SAP system")
	public boolean fetchFromSapSystem = true;

	/** Whether full synchronizations run as asynchronous export jobs in the SAP system. */
	@JsonProperty("executeFullSynchronizationAsynchronously")
	@OptionFieldDescription(description = "Run full synchronizations as asynchronous export in the SAP system")
	public boolean executeFullSynchronizationAsynchronously = false;

	/** Whether asynchronous synchronizations use background RFC instead of a batch job. */
	@JsonProperty("useBgRfcForAsynchronousSynchronization")
	@OptionFieldDescription(description = "Use background RFC (instead of a batch job) for asynchronous synchronization")
	public boolean useBgRfcForAsynchronousSynchronization = false;

	/** Inbound queue for background RFC exports. */
	@JsonProperty("bgRfcInboundQueue")
	@OptionFieldDescription(description = "Inbound queue for background RFC exports")
	public String bgRfcInboundQueue = "";

	/** Whether the exported code is archived. */
	@JsonProperty("enableArchive")
	@OptionFieldDescription(description = "Archive the exported code")
	public boolean enableArchive = false;

	/** Whether test coverage in the SAP system is cleared after it was read. */
	@JsonProperty("clearTestCoverage")
	@OptionFieldDescription(description = "Clear the test coverage in the SAP system after reading it")
	public boolean clearTestCoverage = false;

	/** Whether the default customer namespace (Z*, Y*) is included. */
	@JsonProperty("includeDefaultCustomNamespace")
	@OptionFieldDescription(description = "Include the default customer namespace (Z*, Y*)")
	public boolean includeDefaultCustomNamespace = true;

	/** Further customer namespaces, comma separated. */
	@JsonProperty("addtionalCustomNamespaces")
	@OptionFieldDescription(description = "Additional customer namespaces, separated by commas")
	public String addtionalCustomNamespaces = "";

	/** Returns the stored connection of the configuration id. */
	public static AbapSystemDescription getInstanceFromOptionIndex(String configurationId,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		// The option holds one value per configuration ID, so the ID selects which stored
		// connection is read.
		AbapSystemDescription description = ServerOptionRegistry.getInstance().getServerMultiOption(OPTION_NAME,
				configurationId, AbapSystemDescription.class, serverOptionIndex);
		if (description == null) {
			// A missing connection throws here, so callers never receive null.
			throw new StorageException("No SAP ABAP system connection with the id '" + configurationId + "'.");
		}
		return description;
	}

	/** Returns whether the connection goes directly to an application server (else via a message server). */
	public boolean isDirectConnection() {
		// A set application server host takes precedence, and validate then does not check the
		// message server host or the system ID.
		return !StringUtils.isEmpty(jcoAshost);
	}

	/** Returns whether the logon uses user and password (and not an SNC certificate). */
	public boolean isPasswordLogon() {
		// Certificate logon needs both SNC and single sign-on, so the single sign-on flag alone
		// still means password logon.
		return !(isSncEnabled && isSsoEnabledForSnc);
	}

	/** Returns the Base64 content of the X.509 certificate file, without PEM header, footer and line breaks. */
	public String getX509CertificateString() throws IOException {
		// The path is trimmed before use, as in validate. Decoding as US-ASCII throws an
		// IOException for any non-ASCII byte, so a binary certificate file fails here.
		String content = Files.readString(Path.of(x509CertificateFile.trim()), StandardCharsets.US_ASCII);
		// Every marker and all whitespace are removed, so "-----BEGIN
		// CERTIFICATE-----\nMIIB\nAbc=\n-----END CERTIFICATE-----\n" gives "MIIBAbc=". A file with
		// several certificates yields their Base64 joined into one string.
		return content.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Rules are checked in this order, and the first one that fails returns its message.
		if (StringUtils.isEmpty(jcoClient)) {
			return "The SAP client must be given.";
		}
		if (isDirectConnection()) {
			if (StringUtils.isEmpty(jcoSysnr)) {
				return "A direct connection needs the system number.";
			}
		} else if (StringUtils.isEmpty(jcoMshost) || StringUtils.isEmpty(jcoR3Name)) {
			return "Either the application server host or the message server host and the system ID must be given.";
		}
		// Password logon requires only the user, so an empty password passes.
		if (isPasswordLogon() && StringUtils.isEmpty(jcoUser)) {
			return "The user must be given.";
		}
		// Readability is checked on the trimmed path, the same one getX509CertificateString reads,
		// while the message shows the path untrimmed.
		if (isSncEnabled && isSsoEnabledForSnc && !Files.isReadable(Path.of(x509CertificateFile.trim()))) {
			return "The X.509 certificate file " + x509CertificateFile + " can not be read.";
		}
		// Null signals a valid configuration.
		return null;
	}
}
