/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.errors;

public class VPMRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public VPMRuntimeException(String message) {
		super(message);
	}
}
