/*
 * Routes the structural-feature storage of EMF objects to a VIATRA model space instead of holding
 * values itself. Most operations look up the object's related VIATRA entity, reload the three
 * managers for that entity's framework, and map the EMF feature to a VIATRA relation type through
 * emf2ViatraSync. They then run the matching v* operation on viatraEMFManager and map any
 * resulting entities back to EMF objects through viatra2EMFSync. Around this work, before() and
 * after() raise and lower the local-change flag of the ViatraListener on the object's
 * ViatraResource. Objects that are not InternalViatraObject, or have no related entity, get a
 * fixed default such as null, false, -1, 0, true or an empty array.
 */
package hu.sybenix.emf2viatra.core.eresource.impl;

import hu.sybenix.emf2viatra.core.eresource.InternalViatraObject;
import hu.sybenix.emf2viatra.core.eresource.ViatraResource;
import hu.sybenix.emf2viatra.core.listener.ViatraListener;
import hu.sybenix.emf2viatra.core.managers.EMF2ViatraSynchronizer;
import hu.sybenix.emf2viatra.core.managers.Viatra2EMFSynchronizer;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFFrameworkManager;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFManagersFactory;

import java.lang.reflect.Array;
import java.util.ArrayList;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.errors.VPMCoreException;
import org.eclipse.viatra2.errors.VPMRuntimeException;
import org.eclipse.viatra2.framework.IFramework;

/**
 * Implements the EMF EStore callback set, so every list or single-valued feature access on objects
 * using this store ends up in one of these methods.
 */
public class ViatraStoreImpl implements InternalEObject.EStore {
	/**
	 * Switches debug output on or off
	 */
	private final boolean printDebug = false;
	
	/**
	 * Per-framework helpers, overwritten by initManager on each delegating call, so they always
	 * belong to the framework of the entity handled most recently.
	 */
	private Viatra2EMFSynchronizer viatra2EMFSync;
	private EMF2ViatraSynchronizer emf2ViatraSync;
	private ViatraEMFFrameworkManager viatraEMFManager;
	
	/**
	 * Fetches all three managers for the given framework from the factory singleton. Operations
	 * call it before using any field, because a store instance may serve entities from more than
	 * one framework.
	 */
	public void initManager(IFramework fw){
		viatra2EMFSync = ViatraEMFManagersFactory.getInstance().getViatra2EMFSynchronizer(fw);
		emf2ViatraSync = ViatraEMFManagersFactory.getInstance().getEMF2ViatraSynchronizer(fw);
		viatraEMFManager = ViatraEMFManagersFactory.getInstance().getViatraEMFFrameworkManager(fw);
	}
	
	/**
	 * Sets the local-change flag when the object sits in a ViatraResource with a listener; an
	 * object with no resource, or any other resource type, fails the instanceof test and nothing
	 * happens.
	 */
	private void before(InternalEObject object) {
		Resource resource = object.eResource();
		if (resource instanceof ViatraResource) {
			ViatraListener listener = ((ViatraResource) resource).getViatraListener();
			if (listener != null) {
				listener.setLocalChange(true);
			}
		}
	}
	
	/**
	 * Counterpart of before(): clears the same flag under the same conditions. Each path that ran
	 * before() is expected to reach this before it returns or throws.
	 */
	private void after(InternalEObject object) {
		Resource resource = object.eResource();
		if (resource instanceof ViatraResource) {
			ViatraListener listener = ((ViatraResource) resource).getViatraListener();
			if (listener != null) {
				listener.setLocalChange(false);
			}
		}
	}
	
	/**
	 * Prints only while printDebug is true; because that field is a final false constant, the
	 * string arguments are still built but nothing is written.
	 */
	private void log(String x) {
		if (printDebug){
			System.out.println("ViatraStoreImpl - " + x);
		}
	}
	
	/**
	 * Inserts the entity for value into the feature's relation at index. An object with no related
	 * entity is left unchanged and the call returns quietly.
	 */
	@Override
	public void add(InternalEObject object, EStructuralFeature feature, int index, Object value) {
		log("add");
		log("\tObject: " + object + ", feature: " + feature + ", index: " + index + ", value: " + value);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				// The framework is taken from the entity's model space, so the managers match the
				// model that owns this entity.
				initManager(viatraInstance.getModelSpace().getFramework());
				// The VIATRA relation type matching this EMF feature; every later v* call on this
				// path is keyed by it.
				IRelation viatraRelationType = emf2ViatraSync.getIRelationForEStructuralFeature(feature);
				IEntity entityValue = emf2ViatraSync.getIEntityForObject(feature, value);
				try {
					// A VPMCoreException is printed, after() runs, and the caller gets it as a
					// VPMRuntimeException.
					viatraEMFManager.vAdd(viatraInstance, viatraRelationType, index, entityValue);
				} catch (VPMCoreException e) {
					e.printStackTrace();
					after(object);
					throw new VPMRuntimeException(e.getMessage());
				}
				after(object);
			}
		}
	}

	/**
	 * Empties the relation for the feature through vClear. An object with no related entity is
	 * left as it is.
	 */
	@Override
	public void clear(InternalEObject object, EStructuralFeature feature) {
		log("Clear: ");
		log("\tObject: " + object + ", feature: " + feature);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IRelation viatraRelationType = emf2ViatraSync.getIRelationForEStructuralFeature(feature);

				try {
					viatraEMFManager.vClear(viatraInstance, viatraRelationType);
				} catch (VPMCoreException e) {
					e.printStackTrace();
					after(object);
					throw new VPMRuntimeException(e.getMessage());
				}
				after(object);
			}
		}
	}

	/**
	 * Reports membership by comparing VIATRA entities, not EMF objects.
	 */
	@Override
	public boolean contains(InternalEObject object, EStructuralFeature feature,
			Object value) {
		log("Contains");
		log("\tObject: " + object + ", feature: " + feature + ", value: " + value);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return false;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IRelation viatraRelationType = emf2ViatraSync.getIRelationForEStructuralFeature(feature);
				IEntity entityValue = null;
				// Only a value that is itself an InternalViatraObject can be matched; a plain
				// value such as a String or number keeps entityValue null and the method returns
				// false.
				if (value instanceof InternalViatraObject) {
					entityValue = ((InternalViatraObject) value).getRelatedViatraEntity();
				}
				if (entityValue != null) {
					after(object);
					return viatraEMFManager.vContains(viatraInstance, viatraRelationType, entityValue);
				}
			}
		}	
		// Reached when the object is not an InternalViatraObject, or the value has no related
		// entity.
		after(object);
		return false;
	}

	/**
	 * Builds no object: it logs the class and returns null for any EClass.
	 */
	@Override
	public EObject create(EClass eClass) {
		log("create");
		log("\tEClass: " + eClass);
		
		return null;
	}

	/**
	 * Reads the entity at index in the feature's relation and returns its EMF counterpart.
	 */
	@Override
	public Object get(InternalEObject object, EStructuralFeature feature, int index) {
		log("get");
		log("\tObject: " + object + ", feature: " + feature + ", index: " + index);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return null;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IRelation viatraRelationType = emf2ViatraSync.getIRelationForEStructuralFeature(feature);
				// The entity is mapped back to an EMF object on the next line, so the caller
				// receives EMF-side values.
				IEntity relatedViatraEntity = viatraEMFManager.vGet(viatraInstance, viatraRelationType, index);
				Object result = viatra2EMFSync.getObjectForIEntity(relatedViatraEntity);
				log("\tget: " + result);
				after(object);
				return result;
			}
		} else {
			after(object);
			return null;
		}
	}

	/**
	 * Asks VIATRA for the entity that contains this one and returns the matching EMF object.
	 */
	@Override
	public InternalEObject getContainer(InternalEObject object) {
		log("getContainer");
		log("\tObject: " + object);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return null;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IEntity relatedViatraEntity = viatraEMFManager.vGetContainer(viatraInstance);
				// The mapped object is cast to InternalViatraObject; a null result passes the
				// cast, but a mapped object of another type would throw ClassCastException.
				InternalViatraObject container = (InternalViatraObject)viatra2EMFSync.getObjectForIEntity(relatedViatraEntity);
				log("\tContainer: " + container);
				after(object);
				return container;
			}
		} else {
			after(object);
			return null;
		}
	}

	/**
	 * Finds the relation type through which the entity is contained, and maps it back to the EMF
	 * feature.
	 */
	@Override
	public EStructuralFeature getContainingFeature(InternalEObject object) {
		log("getContainingFeature");
		log("\tObject: " + object);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return null;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IRelation containingRelationType = viatraEMFManager.vGetContainingRelationType(viatraInstance);
				EStructuralFeature containingFeature = viatra2EMFSync.getEStructuralFeatureForIRelation(containingRelationType);
				log("\tContainer: " + containingFeature);
				after(object);
				return containingFeature;
			}
		} else {
			after(object);
			return null;
		}
	}

	/**
	 * Returns 0 for every object and feature without consulting VIATRA, so the hash never changes
	 * with the feature's contents.
	 */
	@Override
	public int hashCode(InternalEObject object, EStructuralFeature feature) {
		log("hashCode");
		log("\tObject: " + object + ", feature: " + feature);
		before(object);
		after(object);
		return 0;
	}

	/**
	 * Returns the position of value in the feature's relation, as found by vIndexOf.
	 */
	@Override
	public int indexOf(InternalEObject object, EStructuralFeature feature,
			Object value) {
		log("indexOf");
		log("\tObject: " + object + ", feature: " + feature + ", value: " + value);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return -1;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IRelation viatraRelationType = emf2ViatraSync.getIRelationForEStructuralFeature(feature);
				// As in contains(), a value with no related entity is never looked up, and the
				// result stays -1.
				IEntity entityValue = null;
				if (value instanceof InternalViatraObject) {
					entityValue = ((InternalViatraObject) value).getRelatedViatraEntity();
				}
				int result = -1;
				if (entityValue != null) {
					result = viatraEMFManager.vIndexOf(viatraInstance, viatraRelationType, entityValue);
				}
				log("\tIndexOf: " + result);
				after(object);
				return result;
			}
		} else {
			after(object);
			return -1;
		}
	}

	/**
	 * An object with no VIATRA entity counts as having an empty feature, so the default here is
	 * true rather than false.
	 */
	@Override
	public boolean isEmpty(InternalEObject object, EStructuralFeature feature) {
		log("isEmpty");
		log("\tObject: " + object + ", feature: " + feature);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return true;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IRelation viatraRelationType = emf2ViatraSync.getIRelationForEStructuralFeature(feature);
				boolean result = viatraEMFManager.vIsEmpty(viatraInstance, viatraRelationType);
				log("\tisEmpty: " + result);
				after(object);
				return result;
			}
		} else {
			after(object);
			return true;
		}
	}

	/**
	 * Delegates to vIsSet; an object with no related entity reports the feature as not set.
	 */
	@Override
	public boolean isSet(InternalEObject object, EStructuralFeature feature) {
		log("isSet");
		log("\tObject: " + object + ", feature: " + feature);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return false;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IRelation viatraRelationType = emf2ViatraSync.getIRelationForEStructuralFeature(feature);
				boolean result = viatraEMFManager.vIsSet(viatraInstance, viatraRelationType);
				log("\tisSet: " + result);
				after(object);
				return result;
			}
		} else {
			after(object);
			return false;
		}
	}

	/**
	 * Mirrors indexOf() but asks vLastIndexOf, so the result differs only when the same entity
	 * appears more than once in the relation.
	 */
	@Override
	public int lastIndexOf(InternalEObject object, EStructuralFeature feature,
			Object value) {
		log("LastIndexOf");
		log("\tObject: " + object + ", feature: " + feature + ", value: " + value);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return -1;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IRelation viatraRelationType = emf2ViatraSync.getIRelationForEStructuralFeature(feature);
				IEntity entityValue = null;
				if (value instanceof InternalViatraObject) {
					entityValue = ((InternalViatraObject) value).getRelatedViatraEntity();
				}
				int result = -1;
				if (entityValue != null) {
					result = viatraEMFManager.vLastIndexOf(viatraInstance, viatraRelationType, entityValue);
				}
				log("\tLastIndexOf: " + result);
				after(object);
				return result;
			}
		} else {
			after(object);
			return -1;
		}
	}

	/**
	 * Moves the element at sourceIndex to targetIndex and returns the moved EMF object.
	 */
	@Override
	public Object move(InternalEObject object, EStructuralFeature feature, int targetIndex, int sourceIndex) {
		log("move");
		log("\tObject: " + object + ", feature: " + feature + ", targetIndex: " + targetIndex + ", sourceIndex: " + sourceIndex);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return null;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IRelation viatraRelationType = emf2ViatraSync.getIRelationForEStructuralFeature(feature);
				// The element is read before vMove, while sourceIndex still points at it. For
				// example, moving from 2 to 0 returns what was at 2 before the move.
				IEntity relatedViatraEntity = viatraEMFManager.vGet(viatraInstance, viatraRelationType, sourceIndex);
				Object movedObj = viatra2EMFSync.getObjectForIEntity(relatedViatraEntity);
				try {
					viatraEMFManager.vMove(viatraInstance, viatraRelationType, targetIndex, sourceIndex);
				} catch (VPMCoreException e) {
					e.printStackTrace();
					after(object);
					throw new VPMRuntimeException(e.getMessage());
				}
				after(object);
				return movedObj;
			}
		} else {
			after(object);
			return null;
		}
	}

	/**
	 * Removes the element at index and returns its EMF counterpart.
	 */
	@Override
	public Object remove(InternalEObject object, EStructuralFeature feature,
			int index) {
		log("remove");
		log("\tObject: " + object + ", feature: " + feature + ", index: " + index);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return null;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IRelation viatraRelationType = emf2ViatraSync.getIRelationForEStructuralFeature(feature);
				// Read before vRemove so that the returned object is the one that sat at index
				// when the call began.
				IEntity relatedViatraEntity = viatraEMFManager.vGet(viatraInstance, viatraRelationType, index);
				Object deletedObj = viatra2EMFSync.getObjectForIEntity(relatedViatraEntity);
				
				try {
					// If vRemove fails, the caller gets the failure instead of the element read
					// above.
					viatraEMFManager.vRemove(viatraInstance, viatraRelationType, index);
				} catch (VPMCoreException e) {
					e.printStackTrace();
					after(object);
					throw new VPMRuntimeException(e.getMessage());
				}
				after(object);
				return deletedObj;
			}
		} else {
			after(object);
			return null;
		}
	}

	/**
	 * Replaces the element at index and returns the previous EMF value.
	 */
	@Override
	public Object set(InternalEObject object, EStructuralFeature feature, int index,
			Object value) {
		log("Set");
		log("\tObject: " + object + ", feature: " + feature + ", index: " + index + ", value: " + value);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return null;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IRelation viatraRelationType = emf2ViatraSync.getIRelationForEStructuralFeature(feature);
				// The old entity is fetched before vSet overwrites it, to supply the return value.
				IEntity relatedViatraEntity = viatraEMFManager.vGet(viatraInstance, viatraRelationType, index);
				Object oldValue = viatra2EMFSync.getObjectForIEntity(relatedViatraEntity);
				// Converted with the feature as context, the same way add() converts its value.
				IEntity entityValue = emf2ViatraSync.getIEntityForObject(feature, value);
				try {
					viatraEMFManager.vSet(viatraInstance, viatraRelationType, index, entityValue);
				} catch (VPMCoreException e) {
					e.printStackTrace();
					after(object);
					throw new VPMRuntimeException(e.getMessage());
				}
				after(object);
				return oldValue;
			}
		} else {
			after(object);
			return null;
		}
	}

	/**
	 * Returns vGetSize for the relation, or 0 when there is no related entity.
	 */
	@Override
	public int size(InternalEObject object, EStructuralFeature feature) {
		log("size");
		log("\tObject: " + object + ", feature: " + feature);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return 0;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IRelation viatraRelationType = emf2ViatraSync.getIRelationForEStructuralFeature(feature);
				int result = viatraEMFManager.vGetSize(viatraInstance, viatraRelationType);
				log("\tSize: " + result);
				after(object);
				return result;
			}
		} else {
			after(object);
			return 0;
		}
	}

	/**
	 * Collects every entity in the relation, in the order vGetAll returns them, and converts each
	 * to its EMF object.
	 */
	@Override
	public Object[] toArray(InternalEObject object, EStructuralFeature feature) {
		log("toArray01");
		log("\tObject: " + object + ", feature: " + feature);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return new Object[0];
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IRelation viatraRelationType = emf2ViatraSync.getIRelationForEStructuralFeature(feature);
				ArrayList<IEntity> relatedViatraEntites = viatraEMFManager.vGetAll(viatraInstance, viatraRelationType);
				ArrayList<Object> eObjects = new ArrayList<Object>();
				// The output keeps one entry per entity, so a mapping that yields null leaves a
				// null in the array rather than dropping it.
				for(IEntity o : relatedViatraEntites){
					eObjects.add(viatra2EMFSync.getObjectForIEntity(o));
				}
				
				after(object);
				return eObjects.toArray();
			}
		} else {
			after(object);
			return new Object[0];
		}
	}

	/**
	 * Follows the Collection.toArray(T[]) contract on top of toArray(object, feature). A null
	 * array throws NullPointerException at a.length.
	 */
	@Override
	public <T> T[] toArray(InternalEObject object, EStructuralFeature feature,
			T[] a) {
		log("toArray T[");
		log("\tObject: " + object + ", feature: " + feature + ", array: " + a);
		before(object);
		// The nested call runs its own before() and after(), so the flag has already been cleared
		// when this call returns.
		Object[] array = toArray(object, feature);
		int size = array.length;
		// A too-small array is replaced by a new one of the same component type. For example, a
		// String[2] with 3 elements gives a new String[3].
		if (a.length < size) {
			a = (T[])Array.newInstance(a.getClass().getComponentType(), size);
		}
		// The copy throws ArrayStoreException if an element does not fit the array's component
		// type.
		System.arraycopy(array, 0, a, 0, size);
		// Marks the end of the data. For example, with length 5 and size 3, a[3] becomes null and
		// a[4] keeps its old value.
		if (a.length > size) {
			a[size] = null;
		}
		after(object);
		return a;
	}

	/**
	 * Resets the feature through vUnset; an object with no related entity is left untouched.
	 */
	@Override
	public void unset(InternalEObject object, EStructuralFeature feature) {
		log("unset");
		log("\tObject: " + object + ", feature: " + feature);
		before(object);
		if (object instanceof InternalViatraObject) {
			if (((InternalViatraObject) object).getRelatedViatraEntity() == null) {
				after(object);
				return;
			} else {
				IEntity viatraInstance = ((InternalViatraObject) object).getRelatedViatraEntity();
				initManager(viatraInstance.getModelSpace().getFramework());
				IRelation viatraRelationType = emf2ViatraSync.getIRelationForEStructuralFeature(feature);
				try {
					// If vUnset fails, the feature keeps its old value and the caller is told.
					viatraEMFManager.vUnset(viatraInstance, viatraRelationType);
				} catch (VPMCoreException e) {
					e.printStackTrace();
					after(object);
					throw new VPMRuntimeException(e.getMessage());
				}
				after(object);
			}
		}
	}
}
