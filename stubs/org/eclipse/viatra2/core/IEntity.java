/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core;

import java.util.Collection;

public interface IEntity extends IModelElement {
	String getValue();
	/** The container; for an entity at the top, the model space's root entity. */
	IEntity getParent();
	Collection<IModelElement> getContents();
}
