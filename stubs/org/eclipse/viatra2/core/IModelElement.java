/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core;

import java.util.Collection;

/**
 * An element of the model space. An entity's namespace is its container, a relation's its source.
 */
public interface IModelElement {
	String getName();
	String getFullyQualifiedName();
	ModelSpace getModelSpace();

	/** Direct types and instances. */
	Collection<IModelElement> getTypes();
	Collection<IModelElement> getInstances();

	/** True when type is a direct type of this element or a transitive supertype of one. */
	boolean isInstanceOf(IModelElement type);
	/** True when element is among the transitive supertypes of this element. */
	boolean isSupertypeOf(IModelElement element);
	/** True when element is among the transitive subtypes of this element. */
	boolean isSubtypeOf(IModelElement element);

	/** The entities directly inside this element. */
	Collection<IModelElement> getElementsInNamespace();

	Collection<IRelation> getRelationsFrom();
	Collection<IRelation> getRelationsTo();
	/** The relations from (to) this element that are instances of type, as a new mutable list. */
	Collection<IRelation> getAllRelationFromByType(IModelElement type);
	Collection<IRelation> getAllRelationToByType(IModelElement type);
	/** The targets of the relations from this element that are instances of type. */
	Collection<IModelElement> getAllRelationTargetByType(IModelElement type);
}
