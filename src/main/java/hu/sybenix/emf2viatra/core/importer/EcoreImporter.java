package hu.sybenix.emf2viatra.core.importer;

import hu.sybenix.emf2viatra.core.managers.EMF2ViatraSynchronizer;
import hu.sybenix.emf2viatra.core.managers.EMFCoreEntConst;
import hu.sybenix.emf2viatra.core.managers.EMFCoreMetamodelManager;
import hu.sybenix.emf2viatra.core.managers.EMFCoreRelConst;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFFrameworkManager;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFManagersFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.errors.VPMCoreException;
import org.eclipse.viatra2.errors.VPMRuntimeException;
import org.eclipse.viatra2.framework.IFramework;
import org.eclipse.viatra2.imports.NativeImporter;

/**
 * Imports an Ecore metamodel file into the VIATRA model space. Packages, classifiers and features
 * become entities and relations, each typed by instanceOf to the matching ecore metamodel element.
 * Cross-resource links are resolved in later passes.
 */
public class EcoreImporter implements NativeImporter {
	
	/**
	 *  Processing state variables: EMF Core manager and ViatraEMF Framework managers references
	 */
	//ViatraEMF Core manager
	private EMFCoreMetamodelManager emfCoreManager;
	private ViatraEMFFrameworkManager viatraEMFFrameworkManager = null;
	private EMF2ViatraSynchronizer emf2ViatraSync;
	
	/**
	 * Private members of the importer class 
	 */
	//List for storing references and attributes whose targets are not declared at the time of processing, treated later
	private List<EReference> eReferenceList = new ArrayList<EReference>();
	private List<EAttribute> eAttributeList = new ArrayList<EAttribute>();
	List<EClass> allClasses;
	ResourceSet resSet;
	
	
	public void process(InputStream inputStream, IFramework framework)
			throws VPMRuntimeException {
		// Stream input only prints a message and returns without importing or throwing.
		System.out.println("InputStream not supported.");
	}
	
	private List<Resource> processed = new ArrayList<Resource>();

	public void processFile(String filePath, IFramework framework)
			throws VPMRuntimeException {
	
		//Initialization: retrieve the EMF Ecore and Viatra EMF reference to the respective managers
		//allows to retrieve Viatra entities and relations representing EMF Ecore elements
		emfCoreManager = ViatraEMFManagersFactory.getInstance().getEMFcoreMetamodelManager(framework);
		//allows to make synchronization of VIATRA entities and relations with EMF Ecore elements
		emf2ViatraSync = ViatraEMFManagersFactory.getInstance().getEMF2ViatraSynchronizer(framework);
		//allows to create new Viatra entities and relations in the model
		viatraEMFFrameworkManager = ViatraEMFManagersFactory.getInstance().getViatraEMFFrameworkManager(framework);
	
		resSet = new ResourceSetImpl();
		Resource resource = resSet
				.createResource(URI.createFileURI(filePath));
		try {
			// A load failure is printed and ends the import with a VPMRuntimeException.
			resource.load(null);
		} catch (IOException e) {
			e.printStackTrace();
			throw new VPMRuntimeException(e.getMessage());
		}

		//processing the ecore model contained in the resource
		try {
			boolean processing = true;
			allClasses = new ArrayList<EClass>();
			// Fixed-point loop. Processing a package can pull more resources into resSet (see the
			// getEType call in processClass), so it repeats until a full pass finds no unprocessed
			// resource.
			while (processing){
				processing = false;
				List<Resource> tmp = new ArrayList<Resource>();
				// Iterate over a copy, because resolving references while processing adds
				// resources to resSet; iterating the live list could fail with
				// ConcurrentModificationException.
				tmp.addAll(resSet.getResources());
				for (Resource r : tmp){
					if (!processed.contains(r)){
						//process package
						processPackage((EPackage)r.getContents().get(0), emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.PACKAGES));
						processing = true;
						processed.add(r);
					}
				}
			}
			//process supertypes
			for (EClass cls: allClasses){
				// Runs only after every resource is imported, so supertypes from other packages or
				// files already have entities.
				processSuperTypes(cls);
			}
			//Process opposite PAIRs of references and finally complete the target entities of the references that were identified prior
			oppositePairs.clear();
			// Attributes deferred because their datatype entity did not exist yet. By now all
			// packages are done, so their types can be looked up.
			for (EAttribute eAttribute : eAttributeList) {
				processAttribute(eAttribute);
			}
			// Every reference is deferred to this point, so its target class has an entity
			// regardless of package or file order.
			for (EReference eReference :  eReferenceList) {
				processReference(eReference);
			}
			// Must follow the reference loop: it looks up the relations created there for both
			// ends of each pair.
			processOppositePairs();
	
		} catch (Throwable t) {
			t.printStackTrace();
			throw new VPMRuntimeException(t.getMessage());
		}	
		
	}
	
	private void processPackage(EPackage ePackage) throws VPMCoreException {
		//create entity for the package element
		//create instanceOf relation between the created entity and ecoreMetamodel.EPackage
		//create datatype entities for simple attributes of EPackage (String datatypes)
		//traverse contained EDataTypes, EEnums and EClasses (FIRST PHASE)
		//traverse the contained EPackages by recursively calling processPackage()
		
		processPackage(ePackage, emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.PACKAGES));
		
		//Process opposite PAIRs of references and finally complete the target entities of the references that were identified prior
		oppositePairs.clear();
		for (EAttribute eAttribute : eAttributeList) {
			processAttribute(eAttribute);
		}
		for (EReference eReference :  eReferenceList) {
			processReference(eReference);
		}
		processOppositePairs();
		
	}
	private void processPackage(EPackage ePackage, IEntity parent) throws VPMCoreException {
		//create entity for the package element
		IEntity viatraInstanceEPackage = viatraEMFFrameworkManager.newEntity(parent, ePackage.getName());
		
		//create instanceOf relation with the ecore.EPackage entity
		viatraEMFFrameworkManager.newInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_EPACKAGE), viatraInstanceEPackage);
		//create datatype entities for simple attributes of EPackage (String)
		setStringAttribute(viatraInstanceEPackage, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ENAMEDELEMENT_NAME), ePackage.getName());
	    setStringAttribute(viatraInstanceEPackage, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EPACKAGE_NSURI), ePackage.getNsURI());
	    setStringAttribute(viatraInstanceEPackage, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EPACKAGE_NSPREFIX), ePackage.getNsPrefix());
		//traverse contained EDataTypes, EEnums and EClasses
	    for ( EClassifier cls : ePackage.getEClassifiers()) { 
			// EEnum is a subtype of EDataType, so it is excluded here and handled in its own pass.
			if (cls instanceof EDataType && !(cls instanceof EEnum)){
				processEDataType(viatraInstanceEPackage, (EDataType)cls);
			}
		}
		for ( EClassifier cls : ePackage.getEClassifiers()) { 
			if (cls instanceof EEnum){
				processEEnum(viatraInstanceEPackage, (EEnum)cls);
			}
		}
		// Classes come after datatypes and enums, so attributes typed by this package's own
		// datatypes find their entity immediately instead of being deferred.
		for ( EClassifier cls : ePackage.getEClassifiers()) { 
			if (cls instanceof EClass){
				processClass(viatraInstanceEPackage, (EClass)cls);
				// Collected for the supertype pass in processFile, which needs classes from every
				// package and resource.
				allClasses.add((EClass)cls);
			}
		}
		//traverse the contained EPackages
		for ( EPackage pack : ePackage.getESubpackages()) { 
			processPackage(pack, viatraInstanceEPackage);
		}
	}


	private void processSuperTypes(EClass eClass) {
		/* Nem lehet olyat csinalni, hogy amikor megcsinaljuk az osztalyokat, akkor meg a superclass-okat ?
		 * Mert, lehet, hogy mas package-bol van a superclass (pl. ecore.EDataObject)
		 */
		if (eClass != null){
			//get source ENamedElement entity
			IEntity viatraInstanceSourceEClass = emf2ViatraSync.getIEntityForEClass(eClass);
			// iterate throught the supertypes
			for ( EClass supClass : eClass.getESuperTypes() ) { 
				IEntity viatraInstanceSuperEClass = emf2ViatraSync.getIEntityForEClass(supClass);
				viatraEMFFrameworkManager.newSupertypeOf(viatraInstanceSuperEClass, viatraInstanceSourceEClass);
			}	
		}
	}


	private void processClass(IEntity viatraInstancePackage, EClass eClass) throws VPMCoreException {
		
		if ((viatraInstancePackage != null) && (eClass != null)){
			//create entity for the class element
			IEntity viatraInstanceEClass = viatraEMFFrameworkManager.newEntity(viatraInstancePackage,eClass.getName());
			//create instanceOf rel with ecoreMetamodel.EClass entity
			viatraEMFFrameworkManager.newInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_ECLASS),viatraInstanceEClass);
			//create supertypeOf rel between the common base entity and the created entity for the class element
			viatraEMFFrameworkManager.newSupertypeOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_EOBJECT),viatraInstanceEClass);
			// create datatype entities for simple attributes of EClass
			setStringAttribute(viatraInstanceEClass, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ENAMEDELEMENT_NAME), eClass.getName());
			// create containment entities for contained EAttributes
			for ( EAttribute eAttribute : eClass.getEAttributes() ) { 
				processAttribute(eAttribute, viatraInstanceEClass);
			}
			// collect contained EReferences, they are processed after all classes exist
			for ( EReference eReference : eClass.getEReferences() ) { 
				// The result is discarded on purpose. getEType resolves a proxy target, which
				// demand-loads its resource into resSet so the outer loop imports it too.
				eReference.getEType();
				eReferenceList.add(eReference);
			}
		
		}
	}

	private void processAttribute(EAttribute eAttribute, IEntity container) throws VPMCoreException {	
		if ((eAttribute != null) && (container != null)){	
			// A datatype without an entity yet (e.g. declared in a package processed later) sends
			// the attribute to eAttributeList for processFile to finish.
			if (emf2ViatraSync.getIEntityForEDataType(eAttribute.getEAttributeType()) != null){
				//create an instance relation between the created entity for the attribute and the target type
				IRelation viatraInstanceEAttribute = viatraEMFFrameworkManager.newRelation(container, emf2ViatraSync.getIEntityForEDataType(eAttribute.getEAttributeType()), eAttribute.getName());
				//create instanceOf relation between the attribute relation and ecore.EAttribute
				viatraEMFFrameworkManager.newInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EATTRIBUTE), viatraInstanceEAttribute);
				//in case the feature is many type, a supertypeOf rel is created with ecore.EObject.orderedRelation
				if (eAttribute.isMany()){
					viatraEMFFrameworkManager.newSupertypeOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION), viatraInstanceEAttribute);
				}
				// The String value entity is placed under the class entity, while the name
				// relation starts from the attribute relation.
				setStringAttribute(container, viatraInstanceEAttribute, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_NAME), eAttribute.getName());
				setBooleanAttribute(viatraInstanceEAttribute, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_CHANGEABLE), eAttribute.isChangeable());
				setBooleanAttribute(viatraInstanceEAttribute, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_TRANSIENT), eAttribute.isTransient());
				setBooleanAttribute(viatraInstanceEAttribute, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_UNSETTABLE), eAttribute.isUnsettable());
				setBooleanAttribute(viatraInstanceEAttribute, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_VOLATILE), eAttribute.isVolatile());
				setBooleanAttribute(viatraInstanceEAttribute, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_MANY), eAttribute.isMany());
			}
			else{
				eAttributeList.add(eAttribute);
			}
		}
	}
	
	private void processReference(EReference eReference) throws VPMCoreException {	
		if (eReference != null){	
			//create a relation between the container entity for the references and the entity for the source class
			IEntity viatraInstanceSourceEClass = emf2ViatraSync.getIEntityForEClass(eReference.getEContainingClass());
			IRelation viatraInstanceEReference = viatraEMFFrameworkManager.newRelation(viatraInstanceSourceEClass, emf2ViatraSync.getIEntityForEClass(eReference.getEReferenceType()), eReference.getName());
			// instance of ecore.EReference for the rel
			viatraEMFFrameworkManager.newInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EREFERENCE), viatraInstanceEReference);
			//in case the feature is many type, a supertypeOf rel is created with ecore.EObject.orderedRelation
			if (eReference.isMany()){
				viatraEMFFrameworkManager.newSupertypeOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION), viatraInstanceEReference);
			}
			//attributes of EReference
			setBooleanAttribute(viatraInstanceEReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EREFERENCE_CONTAINER), eReference.isContainer());
			setBooleanAttribute(viatraInstanceEReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EREFERENCE_CONTAINMENT), eReference.isContainment());
			//attributes of EStructuralFeature
			setStringAttribute(viatraInstanceSourceEClass, viatraInstanceEReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_NAME), eReference.getName());
			setBooleanAttribute(viatraInstanceEReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_CHANGEABLE), eReference.isChangeable());
			setBooleanAttribute(viatraInstanceEReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_TRANSIENT), eReference.isTransient());
			setBooleanAttribute(viatraInstanceEReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_UNSETTABLE), eReference.isUnsettable());
			setBooleanAttribute(viatraInstanceEReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_VOLATILE), eReference.isVolatile());
			//attributes of ETypedElement
			setBooleanAttribute(viatraInstanceEReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_MANY), eReference.isMany());
			
			//PROCESSING opposite relations
			//Processing the opposite pairs
			//if an opposite relation is available, add it to the HashMap 
			EReference eOpposite = eReference.getEOpposite();
			// Records each opposite pair once. If A and B are opposites and A is processed first,
			// (A, B) is stored; B is skipped because A is already a key. Then processOppositePairs
			// builds the pair only once.
			if ((eOpposite != null) && (!(oppositePairs.containsKey(eOpposite)))){
				oppositePairs.put(eReference, eOpposite);
			}	
		}
		
	}

	private void processAttribute(EAttribute eAttribute) throws VPMCoreException {	
		if (eAttribute != null){	
			//create an entity between the container entity for the reference and the entity for the source class
			IEntity viatraInstanceSourceEClass = emf2ViatraSync.getIEntityForEClass(eAttribute.getEContainingClass());
			IRelation viatraInstanceEReference = viatraEMFFrameworkManager.newRelation(viatraInstanceSourceEClass, emf2ViatraSync.getIEntityForEDataType(eAttribute.getEAttributeType()), eAttribute.getName());
			// instance of ecore.EAttribute for the rel
			viatraEMFFrameworkManager.newInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EATTRIBUTE), viatraInstanceEReference);
			//in case the feature is many type, a supertypeOf rel is created with ecore.EObject.orderedRelation
			if (eAttribute.isMany()){
				viatraEMFFrameworkManager.newSupertypeOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION), viatraInstanceEReference);
			}
			//attributes of EStructuralFeature
			setStringAttribute(viatraInstanceSourceEClass, viatraInstanceEReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_NAME), eAttribute.getName());
			setBooleanAttribute(viatraInstanceEReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_CHANGEABLE), eAttribute.isChangeable());
			setBooleanAttribute(viatraInstanceEReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_TRANSIENT), eAttribute.isTransient());
			setBooleanAttribute(viatraInstanceEReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_UNSETTABLE), eAttribute.isUnsettable());
			setBooleanAttribute(viatraInstanceEReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_VOLATILE), eAttribute.isVolatile());
			//attributes of ETypedElement
			setBooleanAttribute(viatraInstanceEReference, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE_MANY), eAttribute.isMany());
		}
		
	}
	
	private void processOppositePairs() throws VPMCoreException {
		// Create new Relations for the element PAIRs in the oppositePairs HashMap
		for(EReference ref1 : oppositePairs.keySet()){	
			EReference ref2 = ref1.getEOpposite();
			IRelation viatraInstanceRef1 = emf2ViatraSync.getIRelationForEReferenceElement(ref1);
			IRelation viatraInstanceRef2 = emf2ViatraSync.getIRelationForEReferenceElement(ref2);
			//create actual relations between the source and the target of the PAIR
			IRelation viatraInstanceNew1To2 = viatraEMFFrameworkManager.newRelation(viatraInstanceRef1, viatraInstanceRef2);
			IRelation viatraInstanceNew2To1 = viatraEMFFrameworkManager.newRelation(viatraInstanceRef2, viatraInstanceRef1);
			//create instanceOf rel between the origin of the pair opposite rel and the ecore.EOpposite
			viatraEMFFrameworkManager.newInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EREFERENCE_EOPPOSITE), viatraInstanceNew1To2);
			viatraEMFFrameworkManager.newInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_EREFERENCE_EOPPOSITE), viatraInstanceNew2To1);
		}
	}
	
	//HashMap for processing opposite relation pairs
	private HashMap<EReference, EReference> oppositePairs = new HashMap<EReference, EReference>();
	
		

	private void processEEnum(IEntity viatraInstanceEPackage, EEnum eEnum) throws VPMCoreException{
		if (eEnum != null){
			//create entity for the EEnum element
			 IEntity viatraInstanceEEnum = viatraEMFFrameworkManager.newEntity(viatraInstanceEPackage, eEnum.getName());
			//create instanceOf rel between the created EEnum entity and ecoreMetamodel.EEnum
			 viatraEMFFrameworkManager.newInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_DATATYPES_EENUM), viatraInstanceEEnum);
			//create datatype entities for simple attributes of EEnum (String)
			 setStringAttribute(viatraInstanceEEnum, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ENAMEDELEMENT_NAME), eEnum.getName());
			//create enumliteral entities for contained EEnumLiterals
			for ( EEnumLiteral eEnumLiteral : eEnum.getELiterals() ) { 
				IEntity viatraInstanceEEnumLiteral = viatraEMFFrameworkManager.newEntity(viatraInstanceEEnum, eEnumLiteral.getName(), eEnumLiteral.getName());
				viatraEMFFrameworkManager.newInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_DATATYPES_EENUMLITERAL), viatraInstanceEEnumLiteral);
				// Each literal is an instance both of ecore EEnumLiteral and of its own enum
				// entity.
				viatraEMFFrameworkManager.newInstanceOf(viatraInstanceEEnum, viatraInstanceEEnumLiteral);
			}
		}
	}
	
	private void processEDataType(IEntity viatraInstanceEPackage, EDataType eDataType) throws VPMCoreException{
		if (eDataType != null){
			//create entity for the EDataType element
			IEntity viatraInstanceEDataType = viatraEMFFrameworkManager.newEntity(viatraInstanceEPackage, eDataType.getName());
			//create instanceOf rel to ecoreMetamodel.EDAtaType entity
			viatraEMFFrameworkManager.newInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_EDATATYPE), viatraInstanceEDataType);
			//create datatype entities for simple attributes of EDataType (String)
			setStringAttribute(viatraInstanceEDataType, emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ENAMEDELEMENT_NAME), eDataType.getName());
		}
	}
	
	/**
	 * Same entity acts as container of the value and source of the relation.
	 */
	private void setStringAttribute(IEntity sourceContainer, IRelation relationType, String value) throws VPMCoreException {
		setStringAttribute(sourceContainer, sourceContainer, relationType, value);
	}

	
	/**
	 * Any null argument, such as a package without nsPrefix, silently creates nothing.
	 */
	private void setStringAttribute(IEntity container, IModelElement source, IRelation relationType,
			String value) throws VPMCoreException {
		//  string datatype entity in datatypes entity for the name of the element
		if ((container != null) && (source != null) && (relationType!= null) && (value != null)){
			// A new String entity is created per call, even for equal values; values are not
			// shared.
			IEntity attribute = viatraEMFFrameworkManager.newEntity(container,null,value);
			viatraEMFFrameworkManager.newInstanceOf(viatraEMFFrameworkManager.getEntityByName("datatypes.String"), attribute);
			//  relation to this datatype entity for the name of the element
			IRelation atrel = viatraEMFFrameworkManager.newRelation(source,attribute);
			viatraEMFFrameworkManager.newInstanceOf(relationType, atrel);		
		}
	}

	/**
	 * Takes a boxed Boolean so a null value can be skipped rather than unboxed.
	 */
	private void setBooleanAttribute(IModelElement sourceContainer,
			IRelation relationType, Boolean value) throws VPMCoreException {
		//bool datatype value for the changeable, transient, container, containment attributes of structural features  

		if ((sourceContainer != null) && (relationType!= null) && (value != null)){
			IRelation atrel;
			// Booleans are not copied: each relation points to the shared datatypes.Boolean.true
			// or datatypes.Boolean.false entity.
			if (value){
				atrel = viatraEMFFrameworkManager.newRelation(sourceContainer, viatraEMFFrameworkManager.getEntityByName("datatypes.Boolean.true"));
			}
			else {
				atrel =  viatraEMFFrameworkManager.newRelation(sourceContainer, viatraEMFFrameworkManager.getEntityByName("datatypes.Boolean.false"));
			}
			viatraEMFFrameworkManager.newInstanceOf(relationType, atrel);		
		}
	}
}
