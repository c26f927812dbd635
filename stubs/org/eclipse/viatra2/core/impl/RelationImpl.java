/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core.impl;

import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.core.ModelSpace;

public class RelationImpl extends ModelElementImpl implements IRelation {
	IModelElement from;
	IModelElement to;

	RelationImpl(ModelSpace space, String name, IModelElement from, IModelElement to) {
		super(space, name);
		this.from = from;
		this.to = to;
	}

	IModelElement getNamespace() {
		return from;
	}

	public IModelElement getFrom() {
		return from;
	}

	public IModelElement getTo() {
		return to;
	}
}
