// Stand-in for the host engine's com.melnevo.core.rest.scheduling.IHttpRequestScheduler (not part of this program): only the members this program calls.
package com.melnevo.core.rest.scheduling;

import org.solmerio.engine.service.shared.client.ServiceCallException;

import retrofit2.Call;

/** Runs HTTP requests (e.g. limiting how many run at a time or how often) and returns their results. */
public interface IHttpRequestScheduler {

	/** Runs the call and returns its result. */
	<T> T schedule(Call<T> call) throws ServiceCallException;
}
