/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.viatra2.core.impl.EntityImpl;
import org.eclipse.viatra2.core.impl.ModelManagerImpl;
import org.eclipse.viatra2.core.notification.ICoreNotificationObject;
import org.eclipse.viatra2.framework.IFramework;

/**
 * The in-memory model space of one framework: a root entity holding the entities at the top, the
 * manager that changes it, and the listeners told of each change.
 */
public class ModelSpace {
	private final IFramework framework;
	private final IEntity root = new EntityImpl(this, "", null);
	private final IModelManager modelManager = new ModelManagerImpl(this);
	private final List<ICoreNotificationListener> listeners = new ArrayList<ICoreNotificationListener>();

	public ModelSpace(IFramework framework) {
		this.framework = framework;
	}

	public IFramework getFramework() {
		return framework;
	}

	public IEntity getRoot() {
		return root;
	}

	public IModelManager getModelManager() {
		return modelManager;
	}

	public ITransactionManager getTransactionManager() {
		return new ITransactionManager() {
			public void beginTransaction() {
			}

			public void commitTransaction() {
			}
		};
	}

	/** The model space is its own notification manager. */
	public ModelSpace getNotificationManager() {
		return this;
	}

	public void addAllListener(ICoreNotificationListener listener) {
		listeners.add(listener);
	}

	/** Tells every listener, in the order they were added, of a change already made. */
	public void fire(ICoreNotificationObject notification) {
		for (ICoreNotificationListener listener : new ArrayList<ICoreNotificationListener>(listeners)) {
			listener.actionPerformed(notification);
		}
	}
}
