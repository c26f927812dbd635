/*
 * Resolves integer codes into the VIATRA entities and relations of the ecore metamodel stored
 * under the "nemf" namespace, and caches each result. The model manager is taken once from the
 * framework's top model in the constructor. On a cache miss, each getter switches on the code,
 * builds a dotted fully qualified name from NAMESPACE and looks it up through that manager. Entity
 * codes come from EMFCoreEntConst and relation codes from EMFCoreRelConst. The two kinds are
 * cached in separate maps, so an entity code and a relation code never collide.
 */
package hu.sybenix.emf2viatra.core.managers;

import java.util.HashMap;

import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelManager;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.framework.IFramework;

public class EMFCoreMetamodelManager {

	/**
	 * Fetched once in the constructor and used for every cache miss in both getters.
	 */
	private IModelManager manager;
	/**
	 * Prefix of every looked-up name; each case appends a dotted path, so changing this value
	 * moves all lookups to another namespace root at once.
	 */
	private String NAMESPACE = "nemf";
	
	/**
	 * Cache from EMFCoreEntConst code to entity. A code whose lookup returned null is stored as
	 * null, and because the miss test is get()==null it is looked up again on the next call.
	 */
	private HashMap<Integer,IEntity> entities = new HashMap<Integer,IEntity>();
	/**
	 * Same caching rule as entities, keyed by EMFCoreRelConst codes.
	 */
	private HashMap<Integer,IRelation> relations = new HashMap<Integer,IRelation>();
	
	/**
	 * The framework must already have a top model here, since its model manager is fetched
	 * immediately rather than on the first lookup.
	 */
	public EMFCoreMetamodelManager(IFramework fw){
		this.manager =  fw.getTopmodel().getModelManager();
	}
	
	// Looks up the ecore metamodel entity for the given numeric constant and caches it
	public IEntity getIEntityForEcoreElement(int element) {
		// A miss covers both an absent key and a key stored with a null entity, so unresolved
		// names are retried rather than remembered as failures.
		if (entities.get(element)==null){
			// Codes are the EMFCoreEntConst values.
			switch(element){
				// Each case builds the name by plain concatenation; for this code "nemf" +
				// ".ecore" gives "nemf.ecore".
				case EMFCoreEntConst.ECORE: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore")); 
					break;
				// Example: with NAMESPACE "nemf", the code ECORE_ECLASS resolves the entity named
				// "nemf.ecore.EClass".
				case EMFCoreEntConst.ECORE_ECLASS: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.EClass")); 
					break;
				case EMFCoreEntConst.ECORE_ECLASSIFIER:
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.EClassifier")); 
					break;
				case EMFCoreEntConst.ECORE_EDATATYPE: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.EDataType"));
					break;
				case EMFCoreEntConst.ECORE_EMODELELEMENT: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.EModelElement")); 
					break;
				case EMFCoreEntConst.ECORE_ENAMEDELEMENT: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.ENamedElement")); 
					break;
				case EMFCoreEntConst.ECORE_EPACKAGE: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.EPackage")); 
					break;
				case EMFCoreEntConst.ECORE_ERESOURCE:
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.EResource")); 
					break;
				// Datatype codes resolve one level deeper, e.g. ECORE_DATATYPES_EINT gives
				// "nemf.ecore.datatypes.EInt".
				case EMFCoreEntConst.ECORE_DATATYPES: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes")); 
					break;
				case EMFCoreEntConst.ECORE_DATATYPES_EBIGDECIMAL: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes.EBigDecimal")); 
					break;
				case EMFCoreEntConst.ECORE_DATATYPES_EBIGINTEGER: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes.EBigInteger")); 
					break;
				case EMFCoreEntConst.ECORE_DATATYPES_EBOOLEAN: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes.EBoolean")); 
					break;
				case EMFCoreEntConst.ECORE_DATATYPES_EBYTE: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes.EByte")); 
					break;
				case EMFCoreEntConst.ECORE_DATATYPES_ECHAR: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes.EChar"));
					break;
				case EMFCoreEntConst.ECORE_DATATYPES_EDATE: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes.EDate"));
					break;
				case EMFCoreEntConst.ECORE_DATATYPES_EDOUBLE: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes.EDouble"));
					break;
				case EMFCoreEntConst.ECORE_DATATYPES_EENUM: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes.EEnum"));
					break;
				case EMFCoreEntConst.ECORE_DATATYPES_EENUMLITERAL: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes.EEnumLiteral"));
					break;
				case EMFCoreEntConst.ECORE_DATATYPES_EFLOAT: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes.EFloat")); 
					break;
				case EMFCoreEntConst.ECORE_DATATYPES_EINT: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes.EInt")); 
					break;
				case EMFCoreEntConst.ECORE_DATATYPES_ELONG: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes.ELong")); 
					break;
				case EMFCoreEntConst.ECORE_DATATYPES_ESHORT: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes.EShort"));
					break;
				case EMFCoreEntConst.ECORE_DATATYPES_ESTRING: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.datatypes.EString")); 
					break;
				// Unlike the ecore.* entries, PACKAGES, RESOURCES and TEMPINTANCEROOT resolve
				// directly under NAMESPACE, e.g. "nemf.packages".
				case EMFCoreEntConst.PACKAGES: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".packages")); 
					break;
				case EMFCoreEntConst.RESOURCES: 
					entities.put(element, manager.getEntityByName(NAMESPACE+".resources")); 
					break;
				case EMFCoreEntConst.TEMPINTANCEROOT: 					
					entities.put(element, manager.getEntityByName(NAMESPACE+".tempInstanceRoot")); 
					break;
				case EMFCoreEntConst.ECORE_EOBJECT: 					
					entities.put(element, manager.getEntityByName(NAMESPACE+".ecore.EObject")); 
					break;		
			}	
		}
		// An unknown code matches no case, so nothing is stored and null is returned. A known code
		// returns the cached entity, which is null if the manager found no entity with that name.
		return entities.get(element);
	}

	/**
	 * Relation counterpart of getIEntityForEcoreElement: it uses the same miss test and name
	 * building, but resolves through getRelationByName and returns null for codes not listed in
	 * the switch.
	 */
	public IRelation getIRelationForEcoreElement(int element) {
		if (relations.get(element)==null){
			switch (element){
				// Example: code 1 (ECORE_ECLASS_EATTRIBUTE) resolves the relation
				// "nemf.ecore.EClass.EAttribute".
				case EMFCoreRelConst.ECORE_ECLASS_EATTRIBUTE: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EClass.EAttribute")); 
					break;
				case EMFCoreRelConst.ECORE_ECLASS_EREFERENCE: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EClass.EReference"));
					break;
				// Nested relation names extend their parent relation's path, e.g. code 3 gives
				// "nemf.ecore.EClass.EReference.container".
				case EMFCoreRelConst.ECORE_ECLASS_EREFERENCE_CONTAINER: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EClass.EReference.container"));
					break;
				case EMFCoreRelConst.ECORE_ECLASS_EREFERENCE_CONTAINMENT: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EClass.EReference.containment"));
					break;
				case EMFCoreRelConst.ECORE_ECLASS_EREFERENCE_EOPPOSITE: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EClass.EReference.eOpposite"));
					break;
				case EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EClass.EStructuralFeature"));
					break;
				case EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_CHANGEABLE: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EClass.EStructuralFeature.changeable"));
					break;
				case EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_NAME: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EClass.EStructuralFeature.name"));
					break;
				case EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_TRANSIENT: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EClass.EStructuralFeature.transient"));
					break;
				case EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_UNSETTABLE: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EClass.EStructuralFeature.unsettable"));
					break;
				case EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_VOLATILE: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EClass.EStructuralFeature.volatile"));
					break;
				case EMFCoreRelConst.ECORE_ENAMEDELEMENT_NAME: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.ENamedElement.name"));
					break;
				case EMFCoreRelConst.ECORE_EPACKAGE_NSPREFIX: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EPackage.nsPrefix"));
					break;
				case EMFCoreRelConst.ECORE_EPACKAGE_NSURI: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EPackage.nsUri"));
					break;
				case EMFCoreRelConst.ECORE_ERESOURCE_URI: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EResource.uri"));
					break;	
				case EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_MANY: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EClass.EStructuralFeature.many"));
					break;
				case EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EObject.orderedRelation"));
					break;	
				case EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION_NEXT: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EObject.orderedRelation.next"));
					break;	
				case EMFCoreRelConst.ECORE_ECLASSIFIER_INSTANCECLASSNAME: 
					relations.put(element, manager.getRelationByName(NAMESPACE+".ecore.EClassifier.instanceClassName"));
					break;	
			}
		}
		// Null for any code outside 1 to 19, or for a name the manager could not resolve.
		return relations.get(element);
	}

	
}
