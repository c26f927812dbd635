package hu.sybenix.emf2viatra.core.managers;

import hu.sybenix.emf2viatra.core.listener.ManyStructuralFeatureSet;
import hu.sybenix.emf2viatra.core.listener.SingleStructuralFeature;
import hu.sybenix.emf2viatra.core.listener.SingleStructuralFeatureSet;
import hu.sybenix.emf2viatra.utils.NameUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.eclipse.viatra2.core.EDeleteSemantics;
import org.eclipse.viatra2.core.ICoreNotificationListener;
import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IModelManager;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.core.ITransactionManager;
import org.eclipse.viatra2.core.notification.ICoreNotificationObject;
import org.eclipse.viatra2.errors.VPMCoreException;
import org.eclipse.viatra2.framework.IFramework;

public class ViatraEMFFrameworkManager {
	private static final boolean cacheForvGetAllRelations = true;
	private static final boolean cacheForvGetAllStructuralFeatures = false;
	private static final boolean cacheForvGetAll = true;
	private int NO_INDEX = -1;
	private EMFCoreMetamodelManager emfCoreManager;
	
	private IModelManager modelManager;
	private ITransactionManager transactionalManager; 
	
	HashMap<IEntity, HashMap<IRelation, ArrayList<SingleStructuralFeature>>> cache_structuralFeatureList;
	HashMap<IEntity, HashMap<IRelation, ArrayList<IEntity>>> cache_entityList;
	HashMap<IEntity, HashMap<IRelation, ArrayList<IRelation>>> cache_relationList;

	public ViatraEMFFrameworkManager(IFramework fw) {
		emfCoreManager = ViatraEMFManagersFactory.getInstance().getEMFcoreMetamodelManager(fw);
		modelManager = fw.getTopmodel().getModelManager();
		transactionalManager = fw.getTopmodel().getTransactionManager();
		
		// any change of the model invalidates the caches
		fw.getTopmodel().getNotificationManager().addAllListener(new ICoreNotificationListener() {

			@Override
			public void actionPerformed(ICoreNotificationObject notification) {
				initCache();
			}

			@Override
			public int getListenerCategory() {
				return 0;
			}
		});
		
		initCache();
	}
	
	/**
	 * Called from the listener as well as the constructor. The maps are created only when still
	 * null, then cleared in place.
	 */
	private void initCache() {
		if(cache_structuralFeatureList==null) {
			cache_structuralFeatureList= new HashMap<IEntity, HashMap<IRelation, ArrayList<SingleStructuralFeature>>>();
		}
		if(cache_entityList == null) {
			cache_entityList = new HashMap<IEntity, HashMap<IRelation, ArrayList<IEntity>>>();
		}
		if(cache_relationList == null) {
			cache_relationList = new HashMap<IEntity, HashMap<IRelation, ArrayList<IRelation>>>();
		}
		cache_entityList.clear();
		cache_structuralFeatureList.clear();
		cache_relationList.clear();		
	}
	
	/**
	 * Collects the structural feature instances of the given type on the instance.
	 */
	private ArrayList<SingleStructuralFeature> vGetAllStructuralFeatures(
			IEntity viatraInstance, IRelation viatraRelationType) {
		ArrayList<SingleStructuralFeature> results = null;

		results = new ArrayList<SingleStructuralFeature>();
		
		if (viatraRelationType.isSupertypeOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION)) ) {
			ManyStructuralFeatureSet featureSet = new ManyStructuralFeatureSet(viatraInstance, viatraRelationType);
			results.addAll(featureSet.getStructuralFeatures());
		}
		else {
			SingleStructuralFeatureSet featureSet = new SingleStructuralFeatureSet(viatraInstance, viatraRelationType);
			SingleStructuralFeature feature = featureSet.getValid(); 
			if (feature != null) {
				results.add(feature);
			}
		}
		
		return results;
	}
	
	/**
	 * With NO_INDEX a value is returned only when exactly one exists; zero or several give null.
	 * With an index, a position past the end gives null, e.g. size 3 and index 3.
	 */
	public IEntity vGet(IEntity viatraInstance, IRelation viatraRelationType, int index){
		ArrayList<IEntity> entities = vGetAll(viatraInstance, viatraRelationType);
		if(index==NO_INDEX && entities.size()==1)
			return entities.get(0);
		else if (index!=NO_INDEX && entities.size()>index)
			return entities.get(index);
		else
			return null;
	}

	/**
	 * Same selection rule as vGet, applied to the relation instances instead of their targets.
	 */
	private IRelation vGetRelation(IEntity viatraInstance, IRelation viatraRelationType, int index) {
		ArrayList<IRelation> relations = vGetAllRelations(viatraInstance, viatraRelationType);
		if(index==NO_INDEX && relations.size()==1)
			return relations.get(0);
		else if (index!=NO_INDEX && relations.size()>index)
			return relations.get(index);
		else 
			return null;
	}

	/**
	 * The method is not thread safe!
	 * @throws VPMCoreException 
	 */
	public void vSet(IEntity viatraInstance, IRelation viatraStructuralFeature, int index, IEntity value) throws VPMCoreException{		
		
		// The transaction is committed in the finally block, so work done before an exception is
		// committed as well.
		try{
			transactionalManager.beginTransaction();
			IRelation relation = vGetRelation(viatraInstance,viatraStructuralFeature,index);

			// An explicit index must name an existing relation. Only NO_INDEX may create a new
			// one.
			if(relation==null && index!=NO_INDEX){
				throw new IndexOutOfBoundsException();
			}

			if(relation!=null){
				// the old value entity is deleted after redirecting the relation, depending on its type
				boolean isOldEntityHasToBeDeleted = false;
				IEntity oldEntity = vGet(viatraInstance,viatraStructuralFeature,index);
				Collection<IModelElement> types = oldEntity.getTypes();
				IEntity typeOfOldEntity = null;
				if(!types.isEmpty()){
					typeOfOldEntity = (IEntity)(types.toArray())[0];
				}

				if(typeOfOldEntity.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_EDATATYPE))
						&& !typeOfOldEntity.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_DATATYPES_EENUM))){
					isOldEntityHasToBeDeleted=true;
				}

				// The relation is redirected before the delete, so it no longer points at the
				// entity being removed.
				modelManager.setRelationTo(relation, value);

				// unless the value set is the old entity itself
				if(isOldEntityHasToBeDeleted && !oldEntity.equals(value))
					modelManager.deleteElement(oldEntity, EDeleteSemantics.DELETE_SEMANTICS_BRANCH_FORCE);
			}
			else{
				IRelation newRel = modelManager.newRelation(viatraInstance,value);
				modelManager.newInstanceOf(viatraStructuralFeature, newRel);

			}

			// Setting a feature named "shortname" (any letter case) to a non-empty value also
			// renames the instance to that value.
			if(getNameForViatraStructuralFeature(viatraStructuralFeature).toLowerCase().equals("shortname") && !"".equals(value.getValue())){
				modelManager.setName(viatraInstance, value.getValue());
			}

			IModelElement referencedType = viatraStructuralFeature.getTo();
			//check if the relation target is an EEnum (it's required, to treat the numerous EEnum cases different from other EObject types)
			boolean isEEnum = referencedType.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_DATATYPES_EENUM));
			//check if the structural feature is an Attribute
			boolean isAttribute = viatraStructuralFeature.isInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EATTRIBUTE));
			//check if the structural feature is a reference and a containment reference
			boolean isReferenceAndContainer = viatraStructuralFeature.isInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EREFERENCE)) && isContainmentForViatraEReference(viatraStructuralFeature);

			// Non-enum attribute values and containment values are moved under the instance.
			// vGetContainer and vGetContainingRelationType rely on this parent link.
			if((isAttribute && !isEEnum) || isReferenceAndContainer){
				modelManager.moveEntityTo(value,viatraInstance);
			}
		}
		finally{
			transactionalManager.commitTransaction();
		}

	}
	
	/**
	 * NO_INDEX is rejected. index == size appends; anything larger throws.
	 */
	public void vAdd(IEntity viatraInstance, IRelation viatraStructuralFeature, int index, IEntity value) throws VPMCoreException {
		if (index == NO_INDEX)
			throw new UnsupportedOperationException();
		else if (index > vGetSize(viatraInstance, viatraStructuralFeature))
			throw new IndexOutOfBoundsException();

		try{
			transactionalManager.beginTransaction();
			
			IRelation actualRelAtPos = vGetRelation(viatraInstance, viatraStructuralFeature, index);

			IRelation newRel =  modelManager.newRelation(viatraInstance, value);
			
			// link the new relation into the ordering chain: in front of the relation
			// currently at the index, or after the previous one when appending
			if (actualRelAtPos != null) {
				// Insert before the relation now at the index. Its incoming orderedRelation.next link is
				// retargeted to the new relation, and a new link runs from the new relation to the old one.
				// Example: A→B→C with insert at 1 gives A→new→B→C. At index 0 there is no incoming link to
				// retarget.
				IRelation nextTo = getNextTo(actualRelAtPos);

				if (nextTo != null)
					modelManager.setRelationTo(nextTo, newRel);
				IRelation newNextFrom = modelManager.newRelation(newRel, actualRelAtPos);
				modelManager.newInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION_NEXT), newNextFrom);

			}
			else if (index > 0){
				// Appending at index == size adds only a link from the current last relation.
				// Inserting at 0 into an empty feature adds no link at all.
				IRelation prevRelation = vGetRelation(viatraInstance, viatraStructuralFeature, index-1);
				
				IRelation newNextFrom = modelManager.newRelation(prevRelation, newRel);
				modelManager.newInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION_NEXT), newNextFrom);
			}	

			modelManager.newInstanceOf(viatraStructuralFeature, newRel);

			IModelElement referencedType = viatraStructuralFeature.getTo();
			//check if the relation target is an EEnum (it's required, to treat the numerous EEnum cases different from other EObject types)
			boolean isEEnum = referencedType.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_DATATYPES_EENUM));
			//check if the structural feature is an Attribute
			boolean isAttribute = viatraStructuralFeature.isInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EATTRIBUTE));
			//check if the structural feature is a reference and a containment reference
			boolean isReferenceAndContainer = viatraStructuralFeature.isInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EREFERENCE)) && isContainmentForViatraEReference(viatraStructuralFeature);

			// Same parenting rule as in vSet.
			if((isAttribute && !isEEnum) || isReferenceAndContainer){
				modelManager.moveEntityTo(value,viatraInstance);
			}
		
		}
		finally{
			transactionalManager.commitTransaction();
		}

	}	

	/**
	 * Moves the instance under the resources entity.
	 */
	public void vAddToResource(IEntity viatraInstance) throws VPMCoreException {
		try{
			transactionalManager.beginTransaction();
			modelManager.moveEntityTo(viatraInstance, emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.RESOURCES));
		}
		finally{
			transactionalManager.commitTransaction();
		}
	}

	/**
	 * Deletes the instance together with its branch.
	 */
	public void vRemoveFromResource(IEntity viatraInstance) throws VPMCoreException {
		try{
			transactionalManager.beginTransaction();
			modelManager.deleteElement(viatraInstance, EDeleteSemantics.DELETE_SEMANTICS_BRANCH_FORCE);
		}
		finally{
			transactionalManager.commitTransaction();
		}
	}

	public int vGetSize(IEntity viatraInstance, IRelation viatraStructuralFeature) {
		if(viatraStructuralFeature.isSupertypeOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION))){
			return vGetAll(viatraInstance, viatraStructuralFeature).size();
		}
		else{
			return vGetAll(viatraInstance, viatraStructuralFeature).size();
		}
	}

	/**
	 * Create an instance of an EDataType type.
	 * 
	 * Its name is derived from the value, the value string contains the string value of the instance. 
	 * @throws VPMCoreException 
	 */
	public IEntity createData(IEntity type, String value) throws VPMCoreException {
		try{
			transactionalManager.beginTransaction();
			// The name is derived from the value through NameUtility. The raw value string is kept
			// as the entity value.
			IEntity newData = modelManager.newEntity(NameUtility.convertToValidViatraName(value), value);
			modelManager.newInstanceOf(type, newData);
			return newData;
		}
		finally{
			transactionalManager.commitTransaction();
		}
	}

	/**
	 * Create an EObject.
	 * @throws VPMCoreException 
	 */
	public IEntity createEObject(IEntity type) throws VPMCoreException {
		try{
			transactionalManager.beginTransaction();
			IEntity newEntity = modelManager.newEntity();
			modelManager.newInstanceOf(type, newEntity);
			return newEntity;
		}
		finally{
			transactionalManager.commitTransaction();
		}
	}

	/**
	 * Delegates the call to vGetAllStructuralFeatures() and gathers the entities through the relations of the features.
	 */
	public ArrayList<IEntity> vGetAll(IEntity viatraInstance, IRelation viatraRelationType) {
		ArrayList<IEntity> results = null;
		HashMap<IRelation, ArrayList<IEntity>> relToList = null;
		
		// The returned list is the cached instance itself, shared by every caller until the next
		// notification. It is stored before being filled, so an empty result is cached too.
		if (cacheForvGetAll) {
			relToList = cache_entityList.get(viatraInstance);
			if(relToList == null) {
				relToList = new HashMap<IRelation, ArrayList<IEntity>>();
				cache_entityList.put(viatraInstance, relToList);
			}
		
			results = relToList.get(viatraRelationType);
			if(results == null) {
				results = new ArrayList<IEntity>();
				relToList.put(viatraRelationType, results);
				for(SingleStructuralFeature feature:vGetAllStructuralFeatures(viatraInstance, viatraRelationType)) {
					results.add(feature.getValueInstance());
				}
				return results;
			}
			else
				return results;
		}
		else {
			results = new ArrayList<IEntity>();
			for(SingleStructuralFeature feature:vGetAllStructuralFeatures(viatraInstance, viatraRelationType)) {
				results.add(feature.getValueInstance());
			}
			return results;
		}
	}
	
	/**
	 * Delegates the call to vGetAllStructuralFeatures() and gathers the relations of the features.
	 */
	private  ArrayList<IRelation> vGetAllRelations(IEntity viatraInstance,
			IRelation viatraRelationType) {
		ArrayList<IRelation> results = null;
		HashMap<IRelation, ArrayList<IRelation>> relToList = null;


		// Same caching rule as vGetAll: the cached list itself is returned, and empty results are
		// cached.
		if (cacheForvGetAllRelations) {
			relToList = cache_relationList.get(viatraInstance);
			if(relToList == null) {
				relToList = new HashMap<IRelation, ArrayList<IRelation>>();
				cache_relationList.put(viatraInstance, relToList);
			}
		

			results = relToList.get(viatraRelationType);
			if(results == null) {
				results = new ArrayList<IRelation>();
				relToList.put(viatraRelationType, results);
				for(SingleStructuralFeature feature:vGetAllStructuralFeatures(viatraInstance, viatraRelationType)) {
					results.add(feature.getRelationInstance());
				}
				return results;
			}
			else
				return results;
		}
		else {
			results = new ArrayList<IRelation>();
			for(SingleStructuralFeature feature:vGetAllStructuralFeatures(viatraInstance, viatraRelationType)) {
				results.add(feature.getRelationInstance());
			}
			return results;
		}
		
	}
	
	/**
	 * Extracts the simple string values of VIATRA Metamodel entities that represent a structural attribute of an EMF entity
	 * 
	 * There can be attributes in the VIATRA Metamodel which values are strings (names, namespace URIs, ..).
	 * This method ensures the return of the attribute's UNAMBIGUOUS string value. The single presence of a given attribute relation is checked and then the value is
	 * set to the value of the attribute entity. If the relation cannot be located (or is present several times) the method returns null.
	 *  
	 * @param viatraElement The entity that represents an EMF model element (or any other entity)
	 * @param relationType The relation type between the element and some simple data which value represents the attribute value
	 * @return The simple string attribute value
	 */
	private String getReferencedAttributeValueForViatraEntity(IModelElement viatraElement, IRelation relationType) {
		// Null unless exactly one target of the given relation type exists.
		String nameStr = null;
		Collection<IModelElement> names = viatraElement.getAllRelationTargetByType(relationType);
		if (names!= null && names.size()==1) {
			IEntity nameEnt = (IEntity)names.toArray()[0];
			nameStr = nameEnt.getValue();			
		}
		return nameStr;
	}
	
	/**
	 * True only for exactly one target that equals the entity named "datatypes.Boolean.true".
	 * Zero, several or any other value give false.
	 */
	private boolean getReferencedBooleanAttributeValueForViatraEntity(IModelElement viatraElement, IRelation relationType) {
		IEntity nameEnt = null;
		Collection<IModelElement> names = viatraElement.getAllRelationTargetByType(relationType);
		if (names!= null && names.size()==1) {
			nameEnt = (IEntity)names.toArray()[0];
			return (nameEnt.equals(modelManager.getElementByName("datatypes.Boolean.true")));			
		}
		return false;
	}
	
	/**
	 * Gets the simple string name of a VIATRA Metamodel entity that represents an EMF NamedElement
	 * @param namedElement The entity that represents an EMF named element
	 * @return The simple string name of the element
	 */
	public String getNameForViatraNamedElement(IEntity namedElement) {
		return getReferencedAttributeValueForViatraEntity(namedElement, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ENAMEDELEMENT_NAME));
	}
	
	/**
	 * Gets the simple string name of a VIATRA Metamodel relation that represents an EMF EStructuralFeature
	 * @param structuralFeature The relation that represents an EMF structural feature
	 * @return The simple string name of the feature
	 */
	public String getNameForViatraStructuralFeature(IRelation structuralFeature) {
		return getReferencedAttributeValueForViatraEntity(structuralFeature, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_NAME));
	}
	
	/**
	 * Returns if the viatra element is a containment. Currently it only supports EReferences.
	 */
	public boolean isContainmentForViatraEReference(IRelation eReference) {
		return getReferencedBooleanAttributeValueForViatraEntity(eReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EREFERENCE_CONTAINMENT));
	}
	
	public boolean isManyForViatraEStructuralFeature(IRelation eReference) {
		return getReferencedBooleanAttributeValueForViatraEntity(eReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_MANY));
	}
	/**
	 * Gets the simple string name-space URI attribute value of a VIATRA Metamodel entity that represents an EMF EPackage
	 * @param viatraPackage The entity that represents an EMF package
	 */
	public String getNsUriForViatraPackageElement(IEntity viatraPackage) {
		return getReferencedAttributeValueForViatraEntity(viatraPackage, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EPACKAGE_NSURI));
	}

	/**
	 * The parent counts as container only when some relation from it reaches the entity. Otherwise
	 * the entity is treated as a root.
	 */
	public IEntity vGetContainer(IEntity entity) {
		if(vGetContainingRelationType(entity)==null) return null; //this is a root
		else	return (IEntity)entity.getParent();
	}
	
	/**
	 * The type of the containment relation of a child entity. BUG: When accidentally more than one incoming relations exists, only the first will be used. This returns null if this is root, not contained by any container.
	 */
	public IRelation vGetContainingRelationType(IEntity viatraInstance) {
		// Looks among the parent's outgoing relations for one ending at this entity and returns
		// that relation's first type. Null when none leads here.
		IEntity container = (IEntity)viatraInstance.getParent();
		Collection<IRelation> relationsFrom = container.getRelationsFrom();

		for (IRelation rel : relationsFrom) {
			if (viatraInstance.equals(rel.getTo()))
				return(IRelation)rel.getTypes().toArray()[0];
		}

		return null;
	}
	
	/**
	 * Creates a supertype relation between the two elements.
	 */
	public void newSupertypeOf(IModelElement sup, IModelElement sub) {
		// A VPMCoreException is printed and swallowed, so callers see no failure.
		try {
			modelManager.newSupertypeOf(sup, sub);
		} catch (VPMCoreException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Create a new relation and set its source and target to the specified values
	 */
	public IRelation newRelation(IModelElement source, IModelElement target) {
		// Returns null when the model manager throws.
		try {
			return modelManager.newRelation(source, target);
		} catch (VPMCoreException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A null name leaves the relation unnamed. Otherwise the name passes through NameUtility
	 * first.
	 */
	public IRelation newRelation(IModelElement source, IModelElement target, String name) {
		try {
			IRelation element = modelManager.newRelation(source, target);
			if (name != null)
				modelManager.setName(element, NameUtility.convertToValidViatraName(name));
			return element;
		} catch (VPMCoreException e) {
			e.printStackTrace();
			return null;
		}
	}	
	
	public void newInstanceOf(IModelElement type, IModelElement instance) {
		try {
			modelManager.newInstanceOf(type, instance);
		} catch (VPMCoreException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Create a new entity
	 */
	public IEntity newEntity(IEntity container) {
		// Returns null when the model manager throws.
		try {
			return modelManager.newEntity(container);
		} catch (VPMCoreException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Create a new entity with the specified name
	 */
	public IEntity newEntity(IEntity container, String name) {
		// A null name leaves the entity unnamed.
		try {
			IEntity element = modelManager.newEntity(container);
			if (name != null)
				modelManager.setName(element, NameUtility.convertToValidViatraName(name));
			return element;
		} catch (VPMCoreException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Create a new entity with the specified name and value
	 */
	public IEntity newEntity(IEntity container, String name, String value) {
		// The value is set even when the name is null.
		try {
			IEntity element = modelManager.newEntity(container);
			if (name != null)
				modelManager.setName(element, NameUtility.convertToValidViatraName(name));
			modelManager.setValue(element, value);
			return element;
		} catch (VPMCoreException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Gets an Entity that has a specified full name
	 */
	public IEntity getEntityByName(String name) {
		return modelManager.getEntityByName(name);
	}
	
	
	/**
	 * Removes all structural feature instances
	 * @throws VPMCoreException 
	 */
	public void vClear(IEntity viatraInstance, IRelation viatraRelationType) throws VPMCoreException {
		// Each relation of the type is removed separately, each in its own transaction.
		for (IRelation featureToDelete : viatraInstance.getAllRelationFromByType(viatraRelationType)) {
			removeStructuralFeatureInstance(featureToDelete);
		}			
	}

	private void removeStructuralFeatureInstance(IRelation featureToDelete)
			throws VPMCoreException {
		transactionalManager.beginTransaction();
		IEntity entityToDelete = (IEntity)(featureToDelete.getTo());

		if (featureToDelete.getTypes().size()==0) return;
		IRelation viatraRelationType = (IRelation)(featureToDelete.getTypes().toArray())[0];

		// For ordered relations, unlink from the ordering chain before deleting.
		// Example: A→B→C with B removed retargets A's link to C and deletes the B→C link. If B was
		// last, A's link is deleted instead.
		if(featureToDelete.isInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION))){
			unlinkOrderedRelation(featureToDelete);
		}		

		boolean isAttribute = viatraRelationType.isInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EATTRIBUTE));
		boolean isReferenceAndContainer = viatraRelationType.isInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EREFERENCE)) && isContainmentForViatraEReference(viatraRelationType);

		// For attributes and containment references the value entity itself is deleted. For other
		// references only the relation is deleted, so the target entity stays.
		if (isAttribute || isReferenceAndContainer) {
			modelManager.deleteElement(entityToDelete, EDeleteSemantics.DELETE_SEMANTICS_BRANCH_FORCE);
		}
		else {
			modelManager.deleteElement(featureToDelete, EDeleteSemantics.DELETE_SEMANTICS_BRANCH_FORCE);

		}
		transactionalManager.commitTransaction();
	}
	
	/**
	 * Takes the relation out of its ordering chain, joining its neighbours.
	 */
	private void unlinkOrderedRelation(IRelation featureToDelete) throws VPMCoreException {
		IRelation relNextFrom = getNextFrom(featureToDelete);
		IRelation relNextTo = getNextTo(featureToDelete);
		IRelation nextRel = getNext(featureToDelete);

		if(relNextTo!=null && nextRel!=null){
			modelManager.setRelationTo(relNextTo,nextRel);
		}
		else if(relNextTo!=null && nextRel==null){
			modelManager.deleteElement(relNextTo, EDeleteSemantics.DELETE_SEMANTICS_BRANCH_FORCE);
		}
		if(relNextFrom!=null){
			modelManager.deleteElement(relNextFrom, EDeleteSemantics.DELETE_SEMANTICS_BRANCH_FORCE);
		}
	}
	
	public boolean vContains(IEntity viatraInstance, IRelation viatraRelationType, IEntity entityValue){
		return vGetAll(viatraInstance, viatraRelationType).contains(entityValue);
	}
	
	public void vRemove(IEntity viatraInstance, IRelation viatraStructuralFeature, int index) throws VPMCoreException {
		// The index must be below the current size.
		if (vGetSize(viatraInstance, viatraStructuralFeature) <= index)
			throw new IndexOutOfBoundsException();
		else {
			transactionalManager.beginTransaction();
			IRelation rel = vGetRelation(viatraInstance,viatraStructuralFeature,index);
			// Opens its own transaction inside the one begun here.
			removeStructuralFeatureInstance(rel);
			transactionalManager.commitTransaction();
		}

	}
	
	/**
	 * Relinks the relation at sourceIndex in the ordering chain so that it stands at targetIndex.
	 * No value entity is made or deleted. Example: A→B→C with C moved to 0 gives C→A→B.
	 */
	public void vMove(IEntity viatraInstance, IRelation viatraStructuralFeature, int targetIndex, int sourceIndex) throws VPMCoreException {
		if (vGetSize(viatraInstance, viatraStructuralFeature) <= Math.max(targetIndex, sourceIndex))
			throw new IndexOutOfBoundsException();
		if (targetIndex == sourceIndex)
			return;
		try{
			transactionalManager.beginTransaction();
			ArrayList<IRelation> relations = new ArrayList<IRelation>(vGetAllRelations(viatraInstance, viatraStructuralFeature));
			IRelation rel = relations.remove(sourceIndex);

			unlinkOrderedRelation(rel);

			// link in again between the relations that now stand before and at the target index
			IRelation prevRel = targetIndex > 0 ? relations.get(targetIndex-1) : null;
			IRelation newNextRel = targetIndex < relations.size() ? relations.get(targetIndex) : null;
			if (prevRel != null && newNextRel != null)
				modelManager.setRelationTo(getNextFrom(prevRel), rel);
			else if (prevRel != null)
				modelManager.newInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION_NEXT), modelManager.newRelation(prevRel, rel));
			if (newNextRel != null)
				modelManager.newInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION_NEXT), modelManager.newRelation(rel, newNextRel));
		}
		finally{
			transactionalManager.commitTransaction();
		}
	}

	public int vIndexOf(IEntity viatraInstance, IRelation viatraRelationType, IEntity entityValue){
		// Uses equals; returns -1 when the value is absent.
		return vGetAll(viatraInstance, viatraRelationType).indexOf(entityValue);
	}
	public int vLastIndexOf(IEntity viatraInstance, IRelation viatraRelationType, IEntity entityValue){
		return vGetAll(viatraInstance, viatraRelationType).lastIndexOf(entityValue);
	}
	
	public void vUnset(IEntity viatraInstance, IRelation viatraRelationType) throws VPMCoreException {
		vClear(viatraInstance, viatraRelationType);
	}
	
	/**
	 * Empty means no value instances at all.
	 */
	public boolean vIsEmpty(IEntity viatraInstance, IRelation viatraStructuralFeature){
		return vGetSize(viatraInstance,viatraStructuralFeature)==0;
	}
	
	/**
	 * Set means at least one value instance.
	 */
	public boolean vIsSet(IEntity viatraInstance, IRelation viatraStructuralFeature){
		return vGetSize(viatraInstance,viatraStructuralFeature)!=0;
	}
	
	
	//AUXILIARY FUNCTIONS TO HANDLE ORD RELATIONS
		
	private IRelation getNextTo(IRelation orderedRelation) {
		return getNextTo(orderedRelation, null, null);
	}

	/**
	 * The candidate links are adjusted by the exclude and include arguments. A result is returned
	 * only when exactly one link remains; zero or several give null.
	 */
	private IRelation getNextTo(IRelation orderedRelation, IRelation excludingNextRel, IRelation includingNextRel) {
		IRelation result = null;

		Collection<IRelation> nextTo = orderedRelation.getAllRelationToByType(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION_NEXT));
		
		if (excludingNextRel != null && nextTo.contains(excludingNextRel)) {
			nextTo.remove(excludingNextRel);
		}
		if (includingNextRel != null && !nextTo.contains(includingNextRel)) {
			nextTo.add(includingNextRel);
		}
		
		if (nextTo.size() == 1 && nextTo.toArray()[0] instanceof IRelation)
			result = (IRelation)nextTo.toArray()[0];
				
		return result;
	}

	private IRelation getNextFrom(IRelation orderedRelation) {
		return getNextFrom(orderedRelation, null, null);
	}

	/**
	 * Same rule as getNextTo, applied to outgoing links.
	 */
	private IRelation getNextFrom(IRelation orderedRelation, IRelation excludingNextRel, IRelation includingNextRel) {
		IRelation result = null;

		Collection<IRelation> nextFrom = orderedRelation.getAllRelationFromByType(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION_NEXT));

		if (excludingNextRel != null && nextFrom.contains(excludingNextRel)) {
			nextFrom.remove(excludingNextRel);
		}
		if (includingNextRel != null && !nextFrom.contains(includingNextRel)) {
			nextFrom.add(includingNextRel);
		}
		
		if (nextFrom.size() == 1 && nextFrom.toArray()[0] instanceof IRelation)
			result = (IRelation)nextFrom.toArray()[0];
		
		return result;
	}	
	
	public IRelation getPrev(IRelation orderedRelation) {
		return getPrev(orderedRelation, null, null);
	}

	/**
	 * The previous relation is the source of the single incoming link.
	 */
	public IRelation getPrev(IRelation orderedRelation, IRelation excludingNextRel, IRelation includingNextRel) {
		IRelation nextTo = getNextTo(orderedRelation, excludingNextRel, includingNextRel);
		
		if (nextTo != null && nextTo.getFrom() instanceof IRelation)
			return (IRelation)nextTo.getFrom();
		else
			return null;		
	}
	
	public IRelation getNext(IRelation orderedRelation) {
		return getNext(orderedRelation, null, null);
	}

	/**
	 * The next relation is the target of the single outgoing link.
	 */
	public IRelation getNext(IRelation orderedRelation, IRelation excludingNextRel, IRelation includingNextRel) {
		IRelation nextTo = getNextFrom(orderedRelation, excludingNextRel, includingNextRel);
		
		if (nextTo != null && nextTo.getTo() instanceof IRelation)
			return (IRelation)nextTo.getTo();
		else
			return null;
	}
	
}
