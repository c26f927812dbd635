/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.ModelSpace;

public class EntityImpl extends ModelElementImpl implements IEntity {
	IEntity parent;
	String value;
	final List<IModelElement> contents = new ArrayList<IModelElement>();

	public EntityImpl(ModelSpace space, String name, IEntity parent) {
		super(space, name);
		this.parent = parent;
	}

	IModelElement getNamespace() {
		return parent;
	}

	public String getValue() {
		return value;
	}

	public IEntity getParent() {
		return parent;
	}

	public Collection<IModelElement> getContents() {
		return new ArrayList<IModelElement>(contents);
	}

	@Override
	public Collection<IModelElement> getElementsInNamespace() {
		return getContents();
	}
}
