/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core;

public enum EDeleteSemantics {
	/** Deletes the element, everything inside it and every relation from or to them. */
	DELETE_SEMANTICS_BRANCH_FORCE
}
