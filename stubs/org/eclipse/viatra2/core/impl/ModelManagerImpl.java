/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core.impl;

import static org.eclipse.viatra2.core.notification.ICoreNotificationObject.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.viatra2.core.EDeleteSemantics;
import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IModelManager;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.core.ModelSpace;
import org.eclipse.viatra2.errors.VPMCoreException;

/**
 * Changes the in-memory model space and tells its listeners after each change.
 */
public class ModelManagerImpl implements IModelManager {
	private final ModelSpace space;
	private int generatedNames = 0;

	public ModelManagerImpl(ModelSpace space) {
		this.space = space;
	}

	public IEntity getEntityByName(String name) {
		return (IEntity) find(space.getRoot(), name, IEntity.class);
	}

	public IRelation getRelationByName(String name) {
		return (IRelation) find(space.getRoot(), name, IRelation.class);
	}

	public IModelElement getElementByName(String name) {
		return find(space.getRoot(), name, IModelElement.class);
	}

	/**
	 * Walks down from the namespace: an entity's children are its contents and the relations from
	 * it, a relation's the relations from it. Names may hold dots, so every child whose name
	 * prefixes the rest is tried.
	 */
	private IModelElement find(IModelElement namespace, String name, Class<?> kind) {
		if (name == null) {
			return null;
		}
		List<IModelElement> children = new ArrayList<IModelElement>(namespace.getElementsInNamespace());
		children.addAll(namespace.getRelationsFrom());
		for (IModelElement child : children) {
			String own = child.getName();
			if (own.equals(name) && kind.isInstance(child)) {
				return child;
			}
			if (name.startsWith(own + ".")) {
				IModelElement found = find(child, name.substring(own.length() + 1), kind);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private String nameOrNew(String name, String prefix) {
		return (name == null || name.isEmpty()) ? prefix + (++generatedNames) : name;
	}

	public IEntity newEntity() throws VPMCoreException {
		return newEntity(null, (IEntity) null);
	}

	public IEntity newEntity(IEntity container) throws VPMCoreException {
		return newEntity(null, container);
	}

	public IEntity newEntity(String name, IEntity container) throws VPMCoreException {
		EntityImpl parent = (EntityImpl) (container == null ? space.getRoot() : container);
		EntityImpl entity = new EntityImpl(space, nameOrNew(name, "entity"), parent);
		parent.contents.add(entity);
		space.fire(new NotificationObject("create entity", entity));
		return entity;
	}

	public IEntity newEntity(String name, String value) throws VPMCoreException {
		EntityImpl entity = (EntityImpl) newEntity(name, (IEntity) null);
		entity.value = value;
		return entity;
	}

	public IRelation newRelation(IModelElement from, IModelElement to) throws VPMCoreException {
		if (from == null || to == null) {
			throw new VPMCoreException("A relation needs both ends");
		}
		RelationImpl relation = new RelationImpl(space, nameOrNew(null, "relation"), from, to);
		((ModelElementImpl) from).relationsFrom.add(relation);
		((ModelElementImpl) to).relationsTo.add(relation);
		space.fire(new NotificationObject("create relation", relation));
		return relation;
	}

	public void newInstanceOf(IModelElement type, IModelElement instance) throws VPMCoreException {
		((ModelElementImpl) instance).types.add(type);
		((ModelElementImpl) type).instances.add(instance);
		space.fire(new NotificationObject(CREATE_INSTANCEOF, instance, type));
	}

	public void newSupertypeOf(IModelElement supertype, IModelElement subtype) throws VPMCoreException {
		((ModelElementImpl) subtype).supertypes.add(supertype);
		((ModelElementImpl) supertype).subtypes.add(subtype);
		space.fire(new NotificationObject("create supertypeof", supertype, subtype));
	}

	public void setName(IModelElement element, String name) throws VPMCoreException {
		((ModelElementImpl) element).name = nameOrNew(name, "element");
		space.fire(new NotificationObject("set name", element));
	}

	public void setValue(IEntity entity, String value) throws VPMCoreException {
		String oldValue = entity.getValue();
		((EntityImpl) entity).value = value;
		space.fire(new NotificationObject(entity, oldValue, value));
	}

	public void setRelationTo(IRelation relation, IModelElement to) throws VPMCoreException {
		RelationImpl impl = (RelationImpl) relation;
		IModelElement oldTo = impl.to;
		((ModelElementImpl) oldTo).relationsTo.remove(relation);
		impl.to = to;
		((ModelElementImpl) to).relationsTo.add(relation);
		space.fire(new NotificationObject(SET_RELATION_TO, relation, oldTo, to));
	}

	public void setRelationFrom(IRelation relation, IModelElement from) throws VPMCoreException {
		RelationImpl impl = (RelationImpl) relation;
		IModelElement oldFrom = impl.from;
		((ModelElementImpl) oldFrom).relationsFrom.remove(relation);
		impl.from = from;
		((ModelElementImpl) from).relationsFrom.add(relation);
		space.fire(new NotificationObject(SET_RELATION_FROM, relation, oldFrom, from));
	}

	public void moveEntityTo(IEntity entity, IEntity container) throws VPMCoreException {
		EntityImpl impl = (EntityImpl) entity;
		((EntityImpl) impl.parent).contents.remove(entity);
		impl.parent = container;
		((EntityImpl) container).contents.add(entity);
		space.fire(new NotificationObject("move entity", entity));
	}

	/**
	 * Removes the element, everything inside it and every relation from or to any of them. First
	 * each of them loses its instanceOf links, the element itself first, while everything is still
	 * in place; each link is told of after it is gone. Then the relations are taken out, the ones
	 * found last first, and the entities, children before their containers.
	 */
	public void deleteElement(IModelElement element, EDeleteSemantics semantics) throws VPMCoreException {
		List<ModelElementImpl> doomed = new ArrayList<ModelElementImpl>();
		Set<ModelElementImpl> seen = new HashSet<ModelElementImpl>();
		addBranch((ModelElementImpl) element, doomed, seen);
		int entities = element instanceof IEntity ? doomed.size() : 0;
		for (int i = 0; i < doomed.size(); i++) {
			List<IRelation> touching = new ArrayList<IRelation>(doomed.get(i).relationsFrom);
			touching.addAll(doomed.get(i).relationsTo);
			for (IRelation relation : touching) {
				if (seen.add((ModelElementImpl) relation)) {
					doomed.add((ModelElementImpl) relation);
				}
			}
		}
		for (ModelElementImpl next : doomed) {
			untype(next);
		}
		for (int i = doomed.size() - 1; i >= entities; i--) {
			detach(doomed.get(i));
		}
		for (int i = entities - 1; i >= 0; i--) {
			detach(doomed.get(i));
		}
	}

	private void addBranch(ModelElementImpl element, List<ModelElementImpl> doomed, Set<ModelElementImpl> seen) {
		seen.add(element);
		doomed.add(element);
		for (IModelElement child : element.getElementsInNamespace()) {
			addBranch((ModelElementImpl) child, doomed, seen);
		}
	}

	private void untype(ModelElementImpl element) {
		for (IModelElement type : new ArrayList<IModelElement>(element.types)) {
			element.types.remove(type);
			((ModelElementImpl) type).instances.remove(element);
			space.fire(new NotificationObject(DELETE_INSTANCEOF, element, type));
		}
		for (IModelElement instance : new ArrayList<IModelElement>(element.instances)) {
			((ModelElementImpl) instance).types.remove(element);
			element.instances.remove(instance);
			space.fire(new NotificationObject(DELETE_INSTANCEOF, instance, element));
		}
	}

	private void detach(ModelElementImpl element) {
		for (IModelElement supertype : element.supertypes) {
			((ModelElementImpl) supertype).subtypes.remove(element);
		}
		for (IModelElement subtype : element.subtypes) {
			((ModelElementImpl) subtype).supertypes.remove(element);
		}
		if (element instanceof RelationImpl) {
			RelationImpl relation = (RelationImpl) element;
			((ModelElementImpl) relation.from).relationsFrom.remove(relation);
			((ModelElementImpl) relation.to).relationsTo.remove(relation);
			space.fire(new NotificationObject("delete relation", element));
		} else {
			((EntityImpl) ((EntityImpl) element).parent).contents.remove(element);
			space.fire(new NotificationObject("delete entity", element));
		}
	}
}
