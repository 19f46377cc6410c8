// Stand-in for the host engine's Azure DevOps REST client library (com.melnevo.core.tfs; not part of this program): the list answers of the REST API.
package com.melnevo.core.tfs;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The answer of an Azure DevOps REST call that lists items: their number and the items.
 *
 * @param <T>
 *            the type of the items.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TfsValueList<T> {

	/** The number of items. */
	@JsonProperty("count")
	private int count;

	/** The items. */
	@JsonProperty("value")
	private List<T> values = new ArrayList<>();

	/** Returns the number of items. */
	public int getCount() {
		return count;
	}

	/** Returns the items. */
	public List<T> getValues() {
		return values;
	}
}
