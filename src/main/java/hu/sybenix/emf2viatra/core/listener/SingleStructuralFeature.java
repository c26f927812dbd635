/*
 * Wraps one relation instance and resolves, from the VIATRA model, the relation's type, the entity
 * at each end (main is the source, value the target) and the type of each entity. The constructor
 * stores the relation before resolving anything, because resolving the value type reaches the
 * framework through the relation's model space. A type is recorded only when the element has
 * exactly one type, with one exception: a value with two types, one of them the Ecore enum-literal
 * entity, takes the other one. isValid then checks that all six parts are present and
 * type-compatible.
 */
package hu.sybenix.emf2viatra.core.listener;

import hu.sybenix.emf2viatra.core.managers.EMFCoreEntConst;
import hu.sybenix.emf2viatra.core.managers.EMFCoreMetamodelManager;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFManagersFactory;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IRelation;

/**
 * This class represents a given link between its main and value instances
 * (along with their types too). These explicit references are required in order
 * to adequately keep (and the overall model consistent in) the final VIATRA
 * model at directed links deletion too. Despite of these links, reference
 * relation instances (if it is applicable) can be retrieved from the model.
 * 
 */
public class SingleStructuralFeature {

	private IRelation relationInstance;
	private IRelation relationType;
	private IEntity mainType;
	private IEntity mainInstance;
	private IEntity valueType;
	private IEntity valueInstance;

	/**
	 * The relation must be non-null, since its types and ends are read directly. An end that is
	 * not an entity leaves both its instance and its type null, which makes isValid false.
	 */
	public SingleStructuralFeature(final IRelation relationInstance) {
		this.relationInstance = relationInstance;
		initRelationType();
		if (relationInstance.getFrom() instanceof IEntity) {
			mainInstance = (IEntity) relationInstance.getFrom();
			initMainType();
		}
		if (relationInstance.getTo() instanceof IEntity) {
			valueInstance = (IEntity) relationInstance.getTo();
			initValueType();
		}
	}

	/**
	 * Each end passes if the relation type's endpoint equals the resolved type or isSubtypeOf it.
	 * For example, a relation type from A with a main instance typed B passes only if A equals B
	 * or A.isSubtypeOf(B).
	 */
	public boolean isValid() {
		if ((mainInstance != null) && (relationInstance != null) && (valueInstance != null)
				&& (mainType != null) && (relationType != null) && (valueType != null)) {
			final boolean fromTypeIsOK = relationType.getFrom().equals(mainType)
					|| relationType.getFrom().isSubtypeOf(mainType);
			final boolean toTypeIsOK = relationType.getTo().equals(valueType)
					|| relationType.getTo().isSubtypeOf(valueType);
			if (fromTypeIsOK && toTypeIsOK) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	public IRelation getRelationInstance() {
		return relationInstance;
	}

	public IRelation getRelationType() {
		return relationType;
	}

	public IEntity getMainType() {
		return mainType;
	}

	public IEntity getMainInstance() {
		return mainInstance;
	}

	public IEntity getValueType() {
		return valueType;
	}

	public IEntity getValueInstance() {
		return valueInstance;
	}

	/**
	 * The relation type is re-resolved here, but the end instances and their types are not. A
	 * relation with several types keeps the previous relationType.
	 */
	public void setRelationInstance(final IRelation relationInstance) {
		this.relationInstance = relationInstance;
		initRelationType();
	}

	public void setRelationType(final IRelation relationType) {
		this.relationType = relationType;
	}

	public void setMainInstance(final IEntity mainInstance) {
		this.mainInstance = mainInstance;
		initMainType();
	}

	public void setMainType(final IEntity mainType) {
		this.mainType = mainType;
	}

	/**
	 * initValueType finds the framework through the current relationInstance, so the relation must
	 * be set before this is called.
	 */
	public void setValueInstance(final IEntity valueInstance) {
		this.valueInstance = valueInstance;
		initValueType();
	}

	public void setValueType(final IEntity valueType) {
		this.valueType = valueType;
	}

	private void initValueType() {
		final EMFCoreMetamodelManager emfCoreManager = ViatraEMFManagersFactory.getInstance()
				.getEMFcoreMetamodelManager(relationInstance.getModelSpace().getFramework());
		final IEntity eEnumliteralEntity = emfCoreManager
				.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_DATATYPES_EENUMLITERAL);
		if (valueInstance.getTypes().size() == 1) {
			setValueType((IEntity) valueInstance.getTypes().toArray()[0]);
		}
		else if ((valueInstance.getTypes().size() == 2)
				&& valueInstance.getTypes().contains(eEnumliteralEntity)) {
			final Collection<IModelElement> types = new ArrayList<IModelElement>();
			types.addAll(valueInstance.getTypes());
			types.remove(eEnumliteralEntity);
			setValueType((IEntity) types.toArray()[0]);
		}
	}

	private void initRelationType() {
		// With zero or several types, relationType stays as it was, which is null on first
		// construction.
		if (relationInstance.getTypes().size() == 1) {
			setRelationType((IRelation) relationInstance.getTypes().toArray()[0]);
		}
	}

	private void initMainType() {
		if (mainInstance.getTypes().size() == 1) {
			setMainType((IEntity) mainInstance.getTypes().toArray()[0]);
		}
	}
}
