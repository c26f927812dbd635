/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core;

import org.eclipse.viatra2.errors.VPMCoreException;

/**
 * Reads and changes the model space. Names are fully qualified: the namespace's name, a dot and
 * the element's own name; elements at the top have their bare name. Every change is announced to
 * the notification manager's listeners after it is made.
 */
public interface IModelManager {
	IEntity getEntityByName(String name);
	IRelation getRelationByName(String name);
	IModelElement getElementByName(String name);

	/** Without a container the entity is made at the top; without a name it gets a unique one. */
	IEntity newEntity() throws VPMCoreException;
	IEntity newEntity(IEntity container) throws VPMCoreException;
	IEntity newEntity(String name, IEntity container) throws VPMCoreException;
	IEntity newEntity(String name, String value) throws VPMCoreException;
	IRelation newRelation(IModelElement from, IModelElement to) throws VPMCoreException;
	void newInstanceOf(IModelElement type, IModelElement instance) throws VPMCoreException;
	void newSupertypeOf(IModelElement supertype, IModelElement subtype) throws VPMCoreException;

	void setName(IModelElement element, String name) throws VPMCoreException;
	void setValue(IEntity entity, String value) throws VPMCoreException;
	void setRelationTo(IRelation relation, IModelElement to) throws VPMCoreException;
	void setRelationFrom(IRelation relation, IModelElement from) throws VPMCoreException;
	void moveEntityTo(IEntity entity, IEntity container) throws VPMCoreException;
	void deleteElement(IModelElement element, EDeleteSemantics semantics) throws VPMCoreException;
}
