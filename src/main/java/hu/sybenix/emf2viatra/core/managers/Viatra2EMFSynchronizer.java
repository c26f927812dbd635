package hu.sybenix.emf2viatra.core.managers;

import hu.sybenix.emf2viatra.core.eresource.InternalViatraObject;

import java.util.Collection;
import java.util.HashMap;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.framework.IFramework;

public class Viatra2EMFSynchronizer {

	//Manager to retrieve the entities related to the ecore metamodel
	private EMFCoreMetamodelManager emfCoreManager = null;
	//Manager that is to gather the entities and relation related to the non-core EMF artifacts
	private ViatraEMFFrameworkManager viatraEMFFrameworkManager = null;
	
	/**
	 * Keeps one EMF object per Viatra element, so repeated lookups of the same entity return the
	 * same instance. Filled by createObjectForIEntityAsEClass and addIEntityInternalViatraPair.
	 */
	private HashMap<IModelElement, InternalViatraObject> iEntity2Object = null;
	
	public Viatra2EMFSynchronizer(IFramework fw) {
		emfCoreManager = ViatraEMFManagersFactory.getInstance().getEMFcoreMetamodelManager(fw);
		viatraEMFFrameworkManager = ViatraEMFManagersFactory.getInstance().getViatraEMFFrameworkManager(fw);
		iEntity2Object = new HashMap<IModelElement, InternalViatraObject>();
		iEntity2Object.clear();
	}
	
	public Object getObjectForIEntity(IEntity viatraEntity){
		
		if (viatraEntity==null){
			return null;
		}
		
		Collection<IModelElement> types = viatraEntity.getTypes();
		IEntity typeOfEntity = null;
		// Only the first type in getTypes() iteration order is used, but an enum literal is read
		// through its enum rather than through EEnumLiteral. An untyped entity yields null.
		if (!types.isEmpty()){
			typeOfEntity = (IEntity)types.toArray()[0];
			if (types.size()==2 && typeOfEntity.equals(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_DATATYPES_EENUMLITERAL))){
				typeOfEntity = (IEntity)types.toArray()[1];
			}
		}
		if (typeOfEntity != null){
			return getObjectForIEntity(viatraEntity, typeOfEntity);
		}
		return null;
	}
	
	/**
	 * typeOfEntity must not be null. The resources entity is never converted. The EEnum
	 * test comes first, so a type matching it never reaches the EDataType or EClass branches. A
	 * type matching none of the three yields null.
	 */
	public Object getObjectForIEntity(IEntity viatraEntity, IEntity typeOfEntity) {

		
		if (viatraEntity==null){
			return null;
		}
		
		Object result = null;
		if (!viatraEntity.equals(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.RESOURCES))){
			if (typeOfEntity.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_DATATYPES_EENUM))){
				result = createObjectForIEntityAsEENumLiteral(viatraEntity);
			}else if (typeOfEntity.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_EDATATYPE))){
				result = createObjectForIEntityAsEDataType(viatraEntity, typeOfEntity);
			}else if (typeOfEntity.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_ECLASS))){
				result = createObjectForIEntityAsEClass(viatraEntity);
			}
		}
		return result;
	}
	
	/**
	 * Assumes that the input entity is an EEnumLiteral
	 */
	private Object createObjectForIEntityAsEENumLiteral(IEntity viatraEntity) {
		Enumerator result = null;
		Collection<IModelElement> types = viatraEntity.getTypes();
		String name = viatraEntity.getValue();
		if (types.size()==2){
			IModelElement type01 = (IModelElement) types.toArray()[0];
			IModelElement type02 = (IModelElement) types.toArray()[1];
			EEnum eenum = null;
			if (type01.equals(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_DATATYPES_EENUMLITERAL))){
				if (type02 instanceof IEntity){
					eenum = getEEnumForIEntity((IEntity)type02);
				}
			}else if (type02.equals(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_DATATYPES_EENUMLITERAL))){
				if (type02 instanceof IEntity){
					eenum = getEEnumForIEntity((IEntity)type01);
				}
			}
			if (eenum!=null){
				EEnumLiteral literal = eenum.getEEnumLiteral(name);
				result = literal.getInstance();
			}
		}
		return result;
	}

	/**
	 * Assumes that the input entity is an EClass object and creates an InternalViatraObject that represents it
	 */
	private InternalViatraObject createObjectForIEntityAsEClass(IEntity viatraInstanceEntity) {
		
		EObject eObject = null; 
		EClass eClass = null;
		InternalViatraObject ivo = null;
		if (iEntity2Object.get(viatraInstanceEntity)==null){
			if (viatraInstanceEntity.getTypes().size()==1){
				IEntity viatraMetaEntity = (IEntity)viatraInstanceEntity.getTypes().toArray()[0];	
				eClass = getEClassForIEntity(viatraMetaEntity);						
			}
			if (eClass!=null){
				EPackage ePackage = eClass.getEPackage();
				EFactory eFactory = ePackage.getEFactoryInstance();
				eObject = eFactory.create(eClass);
			}
			if (eObject!=null && eObject instanceof InternalViatraObject){
				ivo = (InternalViatraObject) eObject;
				ivo.setRelatedViatraEntity(viatraInstanceEntity);
				// Built from an existing Viatra entity, so the object is marked persisted and
				// linked back to that entity.
				ivo.setPersisted(true);			
				iEntity2Object.put(viatraInstanceEntity, ivo);
			}
		}
		return iEntity2Object.get(viatraInstanceEntity);
	}

	/**
	 * Assumes that the input entity is an EDataType element
	 */
	private Object createObjectForIEntityAsEDataType(IEntity viatraEntity) {
		// Single-typed entities only; any other type count yields null.
		if (viatraEntity.getTypes().size()==1){
			IEntity type = (IEntity)viatraEntity.getTypes().toArray()[0];
			return createObjectForIEntityAsEDataType(viatraEntity,type);
		}
		return null;
	}
	
	/**
	 * Assumes that the input entity is an EDataType element and the related type
	 * is given as the second parameter of the method.
	 */
	private Object createObjectForIEntityAsEDataType(IEntity viatraEntity, IEntity viatraType) {
		String value = viatraEntity.getValue();
		return createObjectForValueWithType(value, viatraType);
	}

	/**
	 * Assumes that the input is a text-representation of the value together with the Viatra-element
	 * that represents the datatype.
	 */
	public Object createObjectForValueWithType(String stringRep, IEntity viatraType) {
		Object result = null;
		if (viatraType.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_EDATATYPE))){
			String name= viatraEMFFrameworkManager.getNameForViatraNamedElement(viatraType);
			IEntity packageEntity = viatraType.getParent(); 
			if (packageEntity!=null){
				EPackage pack = getEPackageForIEntity(packageEntity);
				if (pack==null){
					// Unregistered packages fall back to Ecore itself. A type named EInt then
					// resolves to Ecore's EInt, and "42" becomes Integer 42.
					pack = EPackage.Registry.INSTANCE.getEPackage("http://www.eclipse.org/emf/2002/Ecore");
				}
				EClassifier type = pack.getEClassifier(name);
				if (type instanceof EDataType){
					result = EcoreUtil.createFromString((EDataType)type, stringRep);
				}
			}
		}
		return result;
	}
	
	
	/**
	 * The class is looked up by name in the EPackage of the entity's parent, so that parent must
	 * map to a registered package. A non-EClass entity, a parentless one or one whose package is
	 * not registered yields null.
	 */
	public EClass getEClassForIEntity(IEntity viatraEntity) {
		EClass eClass = null;
		if (viatraEntity.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_ECLASS))){
			String name = viatraEMFFrameworkManager.getNameForViatraNamedElement(viatraEntity);
			IEntity packageEntity = viatraEntity.getParent();
			if (packageEntity!=null){
				EPackage pack = getEPackageForIEntity(packageEntity);
				if (pack!=null){
					EClassifier classifier = pack.getEClassifier(name);
					eClass = (EClass)classifier;
				}
			}
		}
		return eClass;
	}
	
	public EStructuralFeature getEStructuralFeatureForIRelation(IRelation relation) {
		EStructuralFeature eStrFeature = null;
		// A null relation, one that is not a structural feature, or one whose class is not found
		// yields null. Otherwise the feature is found by name on the EClass of the relation's
		// source entity.
		if (relation!=null && relation.isInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE))){
			String name = viatraEMFFrameworkManager.getNameForViatraStructuralFeature(relation);
			IEntity parentEntity = (IEntity) relation.getFrom();
			EClass eClass = getEClassForIEntity(parentEntity);
			if (eClass!=null)
				eStrFeature = eClass.getEStructuralFeature(name);
		}
		return eStrFeature;
	}
	 

	public EPackage getEPackageForIEntity(IEntity packageEntity) {
		try{
			EPackage ePackage = null;
			// The package is found in the global EPackage registry by the nsURI stored on the
			// Viatra package entity. Any exception is printed and turned into a null result.
			String nsUri = viatraEMFFrameworkManager.getNsUriForViatraPackageElement(packageEntity);
			ePackage = EPackage.Registry.INSTANCE.getEPackage(nsUri);
			return ePackage;
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	
	public EEnum getEEnumForIEntity(IEntity viatraEntity) {
		EEnum result = null;
		// Same lookup as getEClassForIEntity, but for EEnum entities.
		if (viatraEntity.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_DATATYPES_EENUM))){
			String name = viatraEMFFrameworkManager.getNameForViatraNamedElement(viatraEntity);
			IEntity packageEntity = viatraEntity.getParent();
			if (packageEntity!=null){
				EPackage pack = getEPackageForIEntity(packageEntity);
				if (pack!=null){
					EClassifier eenum = pack.getEClassifier(name);
					result = (EEnum)eenum;
				}
			}
		}
		return result;
	}
	
	/**
	 * This is to add a pair of IModelElement and InternalViatraObject to the map of this
	 * Viatra2EMFSynchronizer
	 */
	public void addIEntityInternalViatraPair(IModelElement entity, InternalViatraObject object){
		iEntity2Object.put(entity, object);
	}

	
	

}
