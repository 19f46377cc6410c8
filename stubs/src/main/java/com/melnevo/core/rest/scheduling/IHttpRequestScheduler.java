// Stand-in for the host engine's com.melnevo.core.rest.scheduling.IHttpRequestScheduler (not part of this program): only the members this program calls.
package com.melnevo.core.rest.scheduling;

/** Stand-in for the engine's IHttpRequestScheduler. */
public interface IHttpRequestScheduler {
}
