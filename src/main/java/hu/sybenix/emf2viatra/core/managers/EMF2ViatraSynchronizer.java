package hu.sybenix.emf2viatra.core.managers;

import hu.sybenix.emf2viatra.core.eresource.InternalViatraObject;

import java.util.Collection;
import java.util.HashMap;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.errors.VPMCoreException;
import org.eclipse.viatra2.framework.IFramework;

/**
 * Finds, and for model objects creates, the VIATRA entities and relations that correspond to EMF objects
 * and metamodel elements. Lookups of metamodel elements are cached.
 */

public class EMF2ViatraSynchronizer {
	
	private EMFCoreMetamodelManager emfCoreManager = null;
	private ViatraEMFFrameworkManager viatraEMFFrameworkManager = null;
	private Viatra2EMFSynchronizer viatra2EMFSynchronizer = null;
	
	/**
	 * All three collaborators come from the factory for the same framework, so this synchronizer
	 * only ever resolves against that framework's model.
	 */
	public EMF2ViatraSynchronizer(IFramework fw) {
		emfCoreManager = ViatraEMFManagersFactory.getInstance().getEMFcoreMetamodelManager(fw);
		viatraEMFFrameworkManager = ViatraEMFManagersFactory.getInstance().getViatraEMFFrameworkManager(fw);
		viatra2EMFSynchronizer = ViatraEMFManagersFactory.getInstance().getViatra2EMFSynchronizer(fw);
	}
	
	
	/**
	 * Returns the related IEntity in the VIATRA-EMF metamodel for the given object
	 * 
	 * In case of an EENum the IEntity corresponding to the EEnumLiteral is returned.
	 * 
	 * In case of an InternalViatraObject its related IEntity is returned; if it has none yet, a new one
	 * typed by the IEntity of its EClass is created and registered.
	 * 
	 * In case of other data types a new data IEntity holding the string form of the value is created.
	 * 
	 * @param feature the feature the object is the value of
	 * @param object the value
	 */
	public IEntity getIEntityForObject(EStructuralFeature feature, Object object) {
		String value = null;
		IEntity ret = null, type = null;
		
		// InternalViatraObject values are handled before the feature is read, so feature may be
		// null for them; every other value needs a non-null feature.
		if (object instanceof InternalViatraObject) {
			InternalViatraObject internalVObj = (InternalViatraObject) object;
			if (internalVObj.getRelatedViatraEntity() != null) {
				return internalVObj.getRelatedViatraEntity();
			} else {
				EClass eClass = internalVObj.eClass();
				try {
					IEntity typeEnt = getIEntityForEClass(eClass);
					// The new entity is stored on the object before it is paired, so a later call
					// returns it instead of creating a second one.
					IEntity newEntity = viatraEMFFrameworkManager.createEObject(typeEnt);
					internalVObj.setRelatedViatraEntity(newEntity);
					viatra2EMFSynchronizer.addIEntityInternalViatraPair(newEntity, internalVObj);
					return newEntity;
				} catch (VPMCoreException e) {
					// On failure nothing is stored and the method falls through to return null.
					e.printStackTrace();
				}
			}
		} else if (feature != null && feature.getEType() instanceof EEnum) {
			// Enum values must be Enumerator instances or this cast fails. EEnum is tested before
			// EDataType because every EEnum is also an EDataType.
			Enumerator enumerator = (Enumerator) object;
			EEnum eEnum =  (EEnum) feature.getEType();
			ret = getIEntityForEEnumLiteral(eEnum, enumerator);
		} else if (feature.getEType() instanceof EDataType) {
			
			EDataType dataType = (EDataType) feature.getEType();
			// A null value converts to null, and then no entity is created and null is returned.
			value = EcoreUtil.convertToString(dataType, object);
			
			type = getIEntityForEDataType(dataType);
			if (value != null && type != null) {
				try {
					// Data entities are created anew on every call, never looked up or cached.
					return viatraEMFFrameworkManager.createData(type, value);
				} catch (VPMCoreException e) {
					e.printStackTrace();
				}
			}
		}  
		return ret;
	}


	/**
	 * Only successful lookups are cached, so a class that is not found is searched again on every
	 * call. Entries are never removed here.
	 */
	HashMap<EClass, IEntity> classMap = new HashMap<EClass, IEntity>();
	
    /**
    * Returns the related IEntity in the VIATRA-EMF metamodel for the given {@link EClass}.
    * For classes of the Ecore metamodel itself the name of the {@link EClass} is used to identify the IEntity.
    */
	public IEntity getIEntityForEClass(EClass eClass) {
		
		IEntity matchedClass = classMap.get(eClass);
		if (matchedClass != null) {
			return matchedClass;
		} 
		
		
		String className = eClass.getName();

		IEntity matchedPackage = getIEntityForEPackage(eClass.getEPackage());
		
		if (matchedPackage != null) {
			// A class matches when it is an EClass instance among the package's contents with the
			// same name; the first match is cached.
			for (IModelElement ent : matchedPackage.getContents()) {
				if (ent.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_ECLASS)) &&
						viatraEMFFrameworkManager.getNameForViatraNamedElement((IEntity) ent).equals(className)) {
					matchedClass = (IEntity) ent;
					classMap.put(eClass, matchedClass);
					break;
				}
			}
		}
		
		//special case for the Ecore metamodel itself
		if (matchedPackage == null &&
				eClass.getEPackage().getNsURI().equals("http://www.eclipse.org/emf/2002/Ecore")) {
			// Fallback for Ecore's own classes when no package entity matches their nsURI: the
			// Ecore root namespace is searched by plain entity name.
			IEntity viatraEcoreRoot = emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE);
			for (IModelElement viatraInstanceModelElement : viatraEcoreRoot.getElementsInNamespace()) {
				if (viatraInstanceModelElement instanceof IEntity) {
					if (((IEntity) viatraInstanceModelElement).getName().equals(eClass.getName())) {
						matchedClass = (IEntity) viatraInstanceModelElement;
						classMap.put(eClass, matchedClass);
						break;
					}
				}
			}
		}
		
		return matchedClass;
	}
	
	
	private HashMap<EPackage, IEntity> packageMap = new HashMap<EPackage, IEntity>();

    /**
    * Returns the related IEntity in the VIATRA-EMF metamodel for the given {@link EPackage}. The {@link EPackage}.nsURI is used to identify the matching 
    * {@link IEntity}.
    */	
	public IEntity getIEntityForEPackage(EPackage ePackage) {
		
		IEntity matchedPackage = packageMap.get(ePackage);
		if (matchedPackage != null) {
			return matchedPackage;
		}
		
		String packageUri = ePackage.getNsURI();
		
		// Scans every EPackage instance; the first whose single relation target has a value equal
		// to the nsURI wins and is cached. A null nsURI never matches.
		for (IModelElement packageEntity : emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_EPACKAGE).getInstances() ) {
			if (!(packageEntity instanceof IEntity)) {
				continue;
			}
			
			Collection<IModelElement> nsUriEntities = 
				packageEntity.getAllRelationTargetByType(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EPACKAGE_NSURI));
			// Packages with zero or several targets of this relation are skipped rather than
			// guessed.
			if (nsUriEntities.size() != 1) {
				continue;
			}
			IEntity nsUriEnt = (IEntity) nsUriEntities.toArray()[0];
			String nsUriValue = nsUriEnt.getValue();
			
			if (nsUriValue.equals(packageUri)) {
				matchedPackage = (IEntity) packageEntity;
				packageMap.put(ePackage, matchedPackage);
				break;
			}
			
		}
		return matchedPackage;
	}


	
	public IRelation getIRelationForEStructuralFeature(EStructuralFeature eStructuralFeature) {
		// getEContainingClass is the declaring class, so an inherited feature is looked up on the
		// supertype that declares it.
		IEntity rootEntity = getIEntityForEClass(eStructuralFeature.getEContainingClass());
		
		if (eStructuralFeature instanceof EAttribute) {
			return getIRelationForEAttributeElement((EAttribute) eStructuralFeature, rootEntity);
		} else if (eStructuralFeature instanceof EReference) {
			return getIRelationForEReferenceElement((EReference) eStructuralFeature, rootEntity);
		}
		// Features that are neither attributes nor references yield null.
		return null;
	}
	
	private HashMap<EAttribute, IRelation> attrMap = new HashMap<EAttribute, IRelation>();
	
	private IRelation getIRelationForEAttributeElement(EAttribute eAttribute, IEntity containerEntity) {
		
		// The cache is keyed by the attribute alone and ignores containerEntity; both callers pass
		// the entity of the containing class, which keeps hits consistent.
		IRelation matchedRelation = attrMap.get(eAttribute);		
		if (matchedRelation != null) {
			return matchedRelation;
		}
		
		String attrName = eAttribute.getName();
		
		for (IRelation rel : 
			containerEntity.getAllRelationFromByType(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EATTRIBUTE))) {
			if (viatraEMFFrameworkManager.getNameForViatraStructuralFeature(rel).equals(attrName)) {
				matchedRelation = rel;
				attrMap.put(eAttribute, matchedRelation);
				break;
			}
		}
		
		return matchedRelation;
	}
	
	/**
	 * Finds the {@link IRelation} entity in the VIATRA-EMF metamodel which corresponds to the {@link EAttribute}, searching
	 * the relations of the {@link IEntity} of its containing {@link EClass}.
	 * 
	 * @param eAttribute
	 */
	public IRelation getIRelationForEAttributeElement(EAttribute eAttribute) {
		IEntity rootEntity = getIEntityForEClass(eAttribute.getEContainingClass());
		return getIRelationForEAttributeElement(eAttribute, rootEntity);
	}
	
	private HashMap<EReference, IRelation> relMap = new HashMap<EReference, IRelation>();
	
	private IRelation getIRelationForEReferenceElement(EReference eReference, IEntity containerEntity) {
		
		// Same caching and first-match-by-name rule as for attributes, over relations of the
		// reference type.
		IRelation matchedRelation = relMap.get(eReference);
		if (matchedRelation != null) {
			return matchedRelation;
		}
		
		String refName = eReference.getName();
		
		
		for (IRelation rel : 
			containerEntity.getAllRelationFromByType(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EREFERENCE))) {
			if (viatraEMFFrameworkManager.getNameForViatraStructuralFeature(rel).equals(refName)) {
				matchedRelation = rel;
				relMap.put(eReference, matchedRelation);
				break;
			}
			
		}
		
		return matchedRelation;
	}
	
	/**
	 * Finds the {@link IRelation} entity in the VIATRA-EMF metamodel which corresponds to the {@link EReference}, searching
	 * the relations of the {@link IEntity} of its containing {@link EClass}.
	 * 
	 * @param eReference
	 */
	public IRelation getIRelationForEReferenceElement(EReference eReference) {
		IEntity rootEntity = getIEntityForEClass(eReference.getEContainingClass());
		return getIRelationForEReferenceElement(eReference, rootEntity);
	}

	/**
	 * Returns the {@link IEntity} for the given {@link EDataType} object if found in the VIATRA models. In case of {@link EEnum} datatypes it finds the 
	 * matching {@link IEntity} depending on the {@link EPackage} the enum belongs to, and its name. In other cases it depends on the name.
	 * @param eDataType
	 * 
	 */
	public IEntity getIEntityForEDataType(EDataType eDataType) {
		
		// Not cached, so each call rescans. Unlike the class and package lookups these loops do
		// not break, so when several entities share the name the last one iterated is returned.
		IEntity matchedEntity = null;
		String emfName = eDataType.getName();

		if (!(eDataType instanceof EEnum)) {
			
			//basic data types are supposed to be in the EDataTypes container Entity

			Collection<IModelElement> datatypes = emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_DATATYPES).getContents();
			for (IModelElement el : datatypes) {
				if (el.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_EDATATYPE))
						&& el.getName().equals(emfName)) {				
					matchedEntity = (IEntity) el;
				}
			}
			
			//not found as a predefined type -> try to find in all eDataType instances
			if (matchedEntity == null) {
				// Only reached when the EDataTypes container holds no entity of that name.
				for (IModelElement el : emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_EDATATYPE).getInstances()) {
					if (el.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_EDATATYPE))
							&& el.getName().equals(emfName)) {				
						matchedEntity = (IEntity) el;
					}
				}
			}
		} else {
			//EEnum is supposed to be in the package it was declared in
			EPackage ePackage = eDataType.getEPackage();
			// Returns null when the enum's package has no entity.
			IEntity viatraPackageEntity = getIEntityForEPackage(ePackage);
			if (viatraPackageEntity != null) {

				for (IModelElement ent : viatraPackageEntity.getContents()) {
					if (ent.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_DATATYPES_EENUM)) && 
							viatraEMFFrameworkManager.getNameForViatraNamedElement((IEntity) ent).equals(emfName)) {
						matchedEntity = (IEntity) ent;
					}
				}
			}			
		}
		
		return matchedEntity;
	}
	/**
	 * Returns the {@link IEntity} for the given {@link EEnum} and {@link Enumerator}
	 * @param eEnum
	 * @param enumerator
	 */
	public IEntity getIEntityForEEnumLiteral(EEnum eEnum, Enumerator enumerator) {
		// The enum must resolve to an entity, since its contents are read directly.
		IEntity viatraEnumRoot = getIEntityForEDataType(eEnum);
		
		IEntity matchedEntity = null;
		String enumName = enumerator.getName();
		
		for (IModelElement ent : viatraEnumRoot.getContents()) {
			// A literal must be both an EEnumLiteral and an instance of this enum, and is matched
			// by its value against the enumerator's name, not its literal string; the last match
			// wins.
			if (ent.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_DATATYPES_EENUMLITERAL)) &&
					ent.isInstanceOf(viatraEnumRoot) &&
					((IEntity)ent).getValue().equals(enumName)) {
				matchedEntity = (IEntity) ent;
			}
		}
		
		return matchedEntity;
	}
}
