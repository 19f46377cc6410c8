package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.List;

/** Bitbucket server introduces pagination of results for several REST requests */
public class BitbucketServerPagination<T> {

	/**
	 * Only meaningful while isLastPage is false.
	 */
	@JsonProperty("nextPageStart")
	private long nextPageStart;

	@JsonProperty("isLastPage")
	private boolean isLastPage;

	@JsonProperty("values")
	private T[] values;

	public List<T> getValues() {
		return Arrays.asList(values);
	}

	public void setValues(List<T> webHooks) {
		// The array type is taken from the current values, so this requires values to be non-null,
		// which holds after deserializing a page.
		values = webHooks.toArray((T[]) Array.newInstance(values.getClass().getComponentType(), webHooks.size()));
	}

	/** Returns true if the start {@link #nextPageStart} refers to a valid start of a next page. */
	public boolean hasNextPage() {
		return !isLastPage;
	}

	/** Returns the identifier of the next page */
	public long getNextPageStart() {
		return nextPageStart;
	}
}
