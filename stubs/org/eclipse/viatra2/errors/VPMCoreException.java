/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.errors;

public class VPMCoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public VPMCoreException(String message) {
		super(message);
	}
}
