// Stand-in for the host engine's org.solmerio.engine.index.license.License (not part of this program): only the members this program calls.
package org.solmerio.engine.index.license;

/** A license: the stand-in's license manager grants none, so no instance is ever created from a real license file. */
public class License {

	/** The signature of the license. */
	private final String signatureString;

	/** Constructor. */
	public License(String signatureString) {
		this.signatureString = signatureString;
	}

	/** Returns the signature of the license, which identifies it. */
	public String getSignatureString() {
		return signatureString;
	}
}
