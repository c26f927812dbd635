/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core;

import org.eclipse.viatra2.core.notification.ICoreNotificationObject;

public interface ICoreNotificationListener {
	void actionPerformed(ICoreNotificationObject notification);
	int getListenerCategory();
}
