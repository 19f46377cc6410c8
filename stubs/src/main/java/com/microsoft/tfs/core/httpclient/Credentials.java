// Stand-in for the vendor library TFS SDK for Java's com.microsoft.tfs.core.httpclient.Credentials (not served by any registry): only the members this program calls.
package com.microsoft.tfs.core.httpclient;

/** Credentials to authenticate at a TFS server with. */
public interface Credentials {
	// marker
}
