/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.core.notification.ICoreNotificationObjectCreateInstanceOf;
import org.eclipse.viatra2.core.notification.ICoreNotificationObjectDeleteInstanceOf;
import org.eclipse.viatra2.core.notification.ICoreNotificationObjectSetRelationFrom;
import org.eclipse.viatra2.core.notification.ICoreNotificationObjectSetRelationTo;
import org.eclipse.viatra2.core.notification.ICoreNotificationObjectSetValue;

/**
 * One change of the model space. Which getters mean something depends on the action type: the
 * instance and type of an instanceOf link, the entity and values of a value set, the relation and
 * its old and new end of a retarget.
 */
class NotificationObject implements ICoreNotificationObjectCreateInstanceOf, ICoreNotificationObjectDeleteInstanceOf,
		ICoreNotificationObjectSetValue, ICoreNotificationObjectSetRelationTo, ICoreNotificationObjectSetRelationFrom {
	private final String actionType;
	private final IModelElement[] concerned;
	private String oldValue;
	private String newValue;

	/** The concerned elements in the order the getters read them: instance, type or relation, old, new. */
	NotificationObject(String actionType, IModelElement... concerned) {
		this.actionType = actionType;
		this.concerned = concerned;
	}

	NotificationObject(IEntity entity, String oldValue, String newValue) {
		this(SET_VALUE, entity);
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getActionType() {
		return actionType;
	}

	public Collection<IModelElement> getNotifiedObjects() {
		return new ArrayList<IModelElement>(Arrays.asList(concerned));
	}

	public IModelElement getInstance() {
		return concerned[0];
	}

	public IModelElement getType() {
		return concerned[1];
	}

	public IEntity getEntity() {
		return (IEntity) concerned[0];
	}

	public String getOldValue() {
		return oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public IRelation getRelation() {
		return (IRelation) concerned[0];
	}

	public IModelElement getOldTo() {
		return concerned[1];
	}

	public IModelElement getNewTo() {
		return concerned[2];
	}

	public IModelElement getOldFrom() {
		return concerned[1];
	}

	public IModelElement getNewFrom() {
		return concerned[2];
	}
}
