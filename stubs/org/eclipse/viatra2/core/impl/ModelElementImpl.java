/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.core.ModelSpace;

/**
 * What entities and relations share: a name, types, supertypes and the relations at either end.
 * Every collection handed out is a fresh copy, so callers may change it while they iterate.
 */
public abstract class ModelElementImpl implements IModelElement {
	final ModelSpace space;
	String name;
	final List<IModelElement> types = new ArrayList<IModelElement>();
	final List<IModelElement> instances = new ArrayList<IModelElement>();
	final List<IModelElement> supertypes = new ArrayList<IModelElement>();
	final List<IModelElement> subtypes = new ArrayList<IModelElement>();
	final List<IRelation> relationsFrom = new ArrayList<IRelation>();
	final List<IRelation> relationsTo = new ArrayList<IRelation>();

	ModelElementImpl(ModelSpace space, String name) {
		this.space = space;
		this.name = name;
	}

	/** The element whose fully qualified name prefixes this one's; it stays set after a delete. */
	abstract IModelElement getNamespace();

	public String getName() {
		return name;
	}

	public String getFullyQualifiedName() {
		IModelElement namespace = getNamespace();
		if (namespace == null || namespace == space.getRoot()) {
			return name;
		}
		return namespace.getFullyQualifiedName() + "." + name;
	}

	public ModelSpace getModelSpace() {
		return space;
	}

	public Collection<IModelElement> getTypes() {
		return new ArrayList<IModelElement>(types);
	}

	public Collection<IModelElement> getInstances() {
		return new ArrayList<IModelElement>(instances);
	}

	public boolean isInstanceOf(IModelElement type) {
		for (IModelElement direct : types) {
			if (direct == type || direct.isSupertypeOf(type)) {
				return true;
			}
		}
		return false;
	}

	public boolean isSupertypeOf(IModelElement element) {
		return closure(true).contains(element);
	}

	public boolean isSubtypeOf(IModelElement element) {
		return closure(false).contains(element);
	}

	/** The transitive supertypes (up) or subtypes of this element, without itself. */
	private Set<IModelElement> closure(boolean up) {
		Set<IModelElement> found = new HashSet<IModelElement>();
		List<IModelElement> todo = new ArrayList<IModelElement>();
		todo.add(this);
		while (!todo.isEmpty()) {
			ModelElementImpl next = (ModelElementImpl) todo.remove(todo.size() - 1);
			for (IModelElement e : up ? next.supertypes : next.subtypes) {
				if (found.add(e)) {
					todo.add(e);
				}
			}
		}
		return found;
	}

	public Collection<IModelElement> getElementsInNamespace() {
		return new ArrayList<IModelElement>();
	}

	public Collection<IRelation> getRelationsFrom() {
		return new ArrayList<IRelation>(relationsFrom);
	}

	public Collection<IRelation> getRelationsTo() {
		return new ArrayList<IRelation>(relationsTo);
	}

	public Collection<IRelation> getAllRelationFromByType(IModelElement type) {
		return ofType(relationsFrom, type);
	}

	public Collection<IRelation> getAllRelationToByType(IModelElement type) {
		return ofType(relationsTo, type);
	}

	public Collection<IModelElement> getAllRelationTargetByType(IModelElement type) {
		List<IModelElement> targets = new ArrayList<IModelElement>();
		for (IRelation relation : ofType(relationsFrom, type)) {
			targets.add(relation.getTo());
		}
		return targets;
	}

	private static Collection<IRelation> ofType(List<IRelation> relations, IModelElement type) {
		List<IRelation> result = new ArrayList<IRelation>();
		for (IRelation relation : relations) {
			if (relation.isInstanceOf(type)) {
				result.add(relation);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return getFullyQualifiedName();
	}
}
