/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.framework;

import org.eclipse.viatra2.core.ModelSpace;

public interface IFramework {
	ModelSpace getTopmodel();
	/** The path of the model file this framework opened. */
	String getCurrentFilename();
}
