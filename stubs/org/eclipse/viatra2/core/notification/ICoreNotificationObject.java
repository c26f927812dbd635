/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core.notification;

import java.util.Collection;

import org.eclipse.viatra2.core.IModelElement;

public interface ICoreNotificationObject {
	String CREATE_INSTANCEOF = "create instanceof";
	String DELETE_INSTANCEOF = "delete instanceof";
	String SET_VALUE = "set value";
	String SET_RELATION_TO = "set relation to";
	String SET_RELATION_FROM = "set relation from";

	/** One of the constants above, or another word for any other change. */
	String getActionType();
	/** The elements the change concerns. */
	Collection<IModelElement> getNotifiedObjects();
}
