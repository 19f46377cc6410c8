/*
 * The client reads pages until hasNextPage is false, then merges them through setValues.
 */
package com.melnevo.index.repository.git.bitbucket.server.client;

import java.util.List;

public interface BitbucketServerPagination<T> {
	boolean hasNextPage();
	long getNextPageStart();
	void setValues(List<T> values);
	List<T> getValues();
}
