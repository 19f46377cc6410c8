// Stand-in for the Polarion web service client's com.polarion.alm.ws.client.types.Text (vendor library, not served by a registry): only the members this program calls.
package com.polarion.alm.ws.client.types;

/** A rich text: its type and content. */
public class Text implements java.io.Serializable {

	/**
	 * Compared by identity here, since there is no equals or hashCode; Axis-generated beans
	 * compare fields.
	 */
	private static final long serialVersionUID = 1L;

	/** The type. */
	private String type;

	/** The content. */
	private String content;

	/** Returns the type. */
	public String getType() {
		return type;
	}

	/** Sets the type. */
	public void setType(String type) {
		this.type = type;
	}

	/** Returns the content. */
	public String getContent() {
		return content;
	}

	/** Sets the content. */
	public void setContent(String content) {
		this.content = content;
	}
}
