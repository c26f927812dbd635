/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core.notification;

import org.eclipse.viatra2.core.IEntity;

public interface ICoreNotificationObjectSetValue extends ICoreNotificationObject {
	IEntity getEntity();
	String getOldValue();
	String getNewValue();
}
