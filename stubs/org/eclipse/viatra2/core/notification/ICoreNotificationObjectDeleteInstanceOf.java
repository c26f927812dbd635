/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core.notification;

import org.eclipse.viatra2.core.IModelElement;

public interface ICoreNotificationObjectDeleteInstanceOf extends ICoreNotificationObject {
	IModelElement getInstance();
	IModelElement getType();
}
