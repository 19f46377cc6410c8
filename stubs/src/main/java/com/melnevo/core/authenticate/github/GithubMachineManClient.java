// Stand-in for the host engine's com.melnevo.core.authenticate.github.GithubMachineManClient (not part of this program): only the members this program calls.
package com.melnevo.core.authenticate.github;

/** Stand-in for the engine's GithubMachineManClient. */
public class GithubMachineManClient {
}
