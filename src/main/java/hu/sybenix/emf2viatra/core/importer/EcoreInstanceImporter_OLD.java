package hu.sybenix.emf2viatra.core.importer;

import hu.sybenix.emf2viatra.core.managers.EMF2ViatraSynchronizer;
import hu.sybenix.emf2viatra.core.managers.EMFCoreEntConst;
import hu.sybenix.emf2viatra.core.managers.EMFCoreMetamodelManager;
import hu.sybenix.emf2viatra.core.managers.EMFCoreRelConst;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFFrameworkManager;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFManagersFactory;
import hu.sybenix.emf2viatra.utils.NameUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EGenericType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EOperation;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IModelManager;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.errors.VPMCoreException;
import org.eclipse.viatra2.errors.VPMRuntimeException;
import org.eclipse.viatra2.framework.IFramework;
import org.eclipse.viatra2.imports.NativeImporter;

public class EcoreInstanceImporter_OLD implements NativeImporter {

	private IModelManager modelmanager;	
	private EMFCoreMetamodelManager emfCoreManager;
	private ViatraEMFFrameworkManager viatraEMFFrameworkManager = null;
	private EMF2ViatraSynchronizer emf2ViatraSync;

	private static ResourceSet resourceSet;

	private void init(IFramework fw) {
		modelmanager = fw.getTopmodel().getModelManager();
		emfCoreManager = ViatraEMFManagersFactory.getInstance().getEMFcoreMetamodelManager(fw);
		emf2ViatraSync = ViatraEMFManagersFactory.getInstance().getEMF2ViatraSynchronizer(fw);
		viatraEMFFrameworkManager = ViatraEMFManagersFactory.getInstance().getViatraEMFFrameworkManager(fw);
		// A new map is created on every import. Callers keep whatever map getMapping returned
		// before, and that map is no longer updated.
		viatra2Emf=new HashMap<String, EObject>();
	}

	public void process(InputStream input, IFramework fw) throws VPMRuntimeException {
		System.out.println("a");
	}

	public void processFile(String file, IFramework fw) throws VPMRuntimeException {

		init(fw);

		// There are two passes. Every entity is created first, and references are linked
		// afterwards, because a reference target may come later in the tree or under another root
		// and would not have an entity yet.
		Collection<EObject> roots = doGetRoot(file, fw);

		try {
			// objects is refilled by processObject. Clearing it keeps processReferences from
			// relinking objects of an earlier file.
			objects.clear();
			for (EObject root : roots)
				processObject(root, emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.RESOURCES));
			processReferences();
		} catch (Throwable t) {
			t.printStackTrace();
			throw new VPMRuntimeException(t.getMessage());
		}
	}



	protected Collection<EObject> doGetRoot(String file, IFramework fw) {
		// A new ResourceSet is made per import and the static field is overwritten, so
		// getResourceSet reflects only the latest import.
		resourceSet = new ResourceSetImpl();
		Resource res = resourceSet.createResource(URI.createFileURI(file));
		HashSet<EObject> roots = new HashSet<EObject>();
		try { 
			// A load failure is printed and ends the import with a VPMRuntimeException.
			res.load(null);
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new VPMRuntimeException(e.getMessage());
		}
		
		// resolving cross and proxy references
		EcoreUtil.resolveAll(resourceSet);
		
		// Only the first top-level object of the file is imported directly.
		EObject result = res.getContents().get(0);
		List<EObject> rootElements = new ArrayList<EObject>();
		rootElements.add(result);
		
		// Objects referenced from the loaded content pull in the first root of their own resource,
		// so models referenced by the file are imported together with it. EFactory instances and
		// anything from the Ecore resource itself are skipped, and so are objects that report no
		// resource (a ViatraObjectImpl that is not persisted knows no container).
		Map<EObject, Collection<EStructuralFeature.Setting>> references = EcoreUtil.CrossReferencer.find(rootElements);
		for (EObject reference : references.keySet()) 
		{
			if (reference instanceof EFactory || reference.eResource() == null ||
					reference.eResource().getURI().toString().contentEquals("http://www.eclipse.org/emf/2002/Ecore"))
				continue;
			
			// roots is a set, so a resource referenced many times adds its root once. A
			// self-reference does not duplicate the file's own root.
			roots.add(reference.eResource().getContents().get(0));
		}
		
		roots.add(result);
		
		return roots;
	}
	
	ArrayList<EObject> objects = new ArrayList<EObject>();
	private Map<EObject, IEntity> emf2Viatra=new HashMap<EObject, IEntity>();
	private static Map<String, EObject> viatra2Emf;
	private static final boolean usingHashMap=true;
	
	private void processReferences() {
		
		try {
			for (EObject obj : objects) {
				IEntity viatraInstanceMain = getIEntityForEObjectInstance(obj);
				// getEAllReferences includes containment references, so a contained child gets a
				// relation here as well as its namespace placement.
				for(EReference eRefType: obj.eClass().getEAllReferences()) {
					Object referencedObj=obj.eGet(eRefType);
					if (referencedObj instanceof List) {
						List<Object> referencedObjList=(List<Object>)referencedObj;
						IRelation prevRelation=null;
						for(Object object: referencedObjList) {
							if (object instanceof EObject) {
								IEntity viatraInstanceReferenced = getIEntityForEObjectInstance((EObject)object);
								IRelation viatraMetaRefRelType = emf2ViatraSync.
  								getIRelationForEReferenceElement(eRefType);
								if (viatraInstanceReferenced != null && viatraMetaRefRelType != null) {
									IRelation viatraInstanceRefRel = modelmanager.newRelation
									(viatraInstanceMain,viatraInstanceReferenced);
									modelmanager.newInstanceOf(viatraMetaRefRelType,viatraInstanceRefRel);
								
									// Order of a many-valued reference is kept by linking
									// consecutive relations. For [a, b, c] this gives r_a, r_b,
									// r_c plus the links r_a→r_b and r_b→r_c. Skipped targets
									// don't advance prevRelation, so for [a, x, c] with x
									// unmapped, r_a links to r_c.
									if( prevRelation!=null  ) {
										IRelation nextRelation = modelmanager.newRelation(prevRelation, viatraInstanceRefRel);
										modelmanager.newInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION_NEXT), nextRelation);							
									}
									prevRelation = viatraInstanceRefRel;
								}
							}
						}
					} else if (referencedObj instanceof EObject) {
						IEntity viatraInstanceReferenced = getIEntityForEObjectInstance((EObject)referencedObj);
						IRelation viatraMetaRefRelType = emf2ViatraSync.getIRelationForEReferenceElement(eRefType);
						if (viatraInstanceReferenced != null && viatraMetaRefRelType!=null && viatraInstanceMain!=null) {
							IRelation viatraInstanceRefRel = modelmanager.newRelation(viatraInstanceMain,viatraInstanceReferenced);
							modelmanager.newInstanceOf(viatraMetaRefRelType,viatraInstanceRefRel);
						}
					}	
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new VPMRuntimeException(e.getMessage());
		}
	}

	/**
	 * Creates the entity for obj under root, records it in both maps, stores its attributes, and
	 * then recurses into contained objects. On VPMCoreException it returns null and the object's
	 * remaining children are not processed.
	 */
	private IEntity processObject(EObject obj, IEntity root) {
		try {

			// find the relevant EClass for the given object instance,
			// create a new IEntity for the EObject and its instanceOf relationship
			EClass eClass = obj.eClass();
				IEntity viatraMetaEClass = emf2ViatraSync.getIEntityForEClass(eClass);
				IEntity viatraInstanceEClass = null;
				String name=NameUtility.getNameOfEObject(obj);
				if (name != null)
					viatraInstanceEClass = modelmanager.
							newEntity(NameUtility.convertToValidViatraName(name),root);
				else
					viatraInstanceEClass = modelmanager.
							newEntity(root);
				modelmanager.newInstanceOf(viatraMetaEClass, viatraInstanceEClass);
				emf2Viatra.put(obj, viatraInstanceEClass);
				// The key is the qualified name; a rename through a shortname attribute moves it.
				viatra2Emf.put(viatraInstanceEClass.getFullyQualifiedName(), obj);

			// for each EAttribute type of the EClass...
			for (EAttribute metaAttr : eClass.getEAllAttributes()) {

				Object attrValue = obj.eGet(metaAttr);
				EDataType dataType = metaAttr.getEAttributeType();
				// if the attribute is of many type
				if (metaAttr.isMany()) {
					IRelation prevRelation=null;
					// Plain values become child entities of the object entity that hold
					// toString(). Enum values reuse the existing literal entity instead. Values
					// are chained in list order in the same way as references.
					for (Object elementValue : ((EList)attrValue)) {
						// here we have to check if the type of this attribute is
						// EEnum or EDataType
						// in case of EDataType we create a new value IEntity,
						// in case we got an EEnum we need to find the IEntity
						// of the appropriate literal!
						boolean isEnum = dataType instanceof EEnum;

						// creating metamodel connections
						IEntity viatraMetaAttributeData = emf2ViatraSync.getIEntityForEDataType
								(dataType);
						// all EAttributes are represented as IRealtions 
						// in the primitive.ecore metamodel
						IRelation viatraMetaAttribute = emf2ViatraSync.
								getIRelationForEAttributeElement(metaAttr);

						// Null elements and unmapped types are skipped without advancing
						// prevRelation.
						if ( elementValue != null &&
								viatraMetaAttributeData != null &&
								viatraMetaAttribute != null) {

							IEntity viatraInstanceAttributeData = null;
							if (isEnum) {
								viatraInstanceAttributeData = emf2ViatraSync.
										getIEntityForEEnumLiteral( (EEnum)dataType,
												(Enumerator)elementValue);
							} else {
								viatraInstanceAttributeData = modelmanager.
										newEntity(viatraInstanceEClass);
								modelmanager.setValue(viatraInstanceAttributeData,
										elementValue.toString());
								modelmanager.newInstanceOf
								(viatraMetaAttributeData, viatraInstanceAttributeData);
							}

							// connect the instance of EClass with the attribute value
							// via an instance of IRelation
							// and then create the appropriate instance connection as 
							// well for the added relation
							if (viatraInstanceAttributeData != null) {
								IRelation viatraInstanceAttribute = modelmanager.newRelation
										(viatraInstanceEClass,viatraInstanceAttributeData);
								modelmanager.newInstanceOf
								(viatraMetaAttribute, viatraInstanceAttribute);
								
								if( prevRelation!=null  ) {
									IRelation nextRelation = modelmanager.newRelation(prevRelation, viatraInstanceAttribute);
									modelmanager.newInstanceOf(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION_NEXT), nextRelation);
								}
								prevRelation=viatraInstanceAttribute;
							}

						}	
					}
				}
				else {
					boolean isEnum = dataType instanceof EEnum;

					// creating metamodel connections
					IEntity viatraMetaAttributeData = emf2ViatraSync.getIEntityForEDataType
							(dataType);
					// all EAttributes are represented as IRealtions in the 
					// primitive.ecore metamodel
					IRelation viatraMetaAttribute = emf2ViatraSync.
							getIRelationForEAttributeElement(metaAttr);

					if ( attrValue != null &&
							viatraMetaAttributeData != null &&
							viatraMetaAttribute != null) {

						IEntity viatraInstanceAttributeData = null;
						if (isEnum) {
							viatraInstanceAttributeData = emf2ViatraSync.
									getIEntityForEEnumLiteral( (EEnum)dataType,
											(Enumerator)attrValue);
						} else {
							viatraInstanceAttributeData = modelmanager.
									newEntity(viatraInstanceEClass);
							modelmanager.setValue(viatraInstanceAttributeData,
									attrValue.toString());
							modelmanager.newInstanceOf
							(viatraMetaAttributeData, viatraInstanceAttributeData);
						}

						// connect the instance of EClass with the attribute value
						// via an instance of IRelation
						// and then create the appropriate instance connection as 
						// well for the added relation
						if (viatraInstanceAttributeData != null) {
							IRelation viatraInstanceAttribute = modelmanager.newRelation
									(viatraInstanceEClass,viatraInstanceAttributeData);
							modelmanager.newInstanceOf
							(viatraMetaAttribute, viatraInstanceAttribute);
							// A single-valued attribute named shortname, in any case such as
							// "shortName", renames the object entity. This overrides the name
							// taken from NameUtility.
							if( metaAttr.getName().toLowerCase().
									equals("shortname")) {
								viatra2Emf.remove(viatraInstanceEClass.getFullyQualifiedName());
								modelmanager.setName(viatraInstanceEClass, attrValue.toString());
								viatra2Emf.put(viatraInstanceEClass.getFullyQualifiedName(), obj);
							}
						}
					}
				}
			}

			// for each contained object process it also with viatra
			// as a contained object under the main object instance!
			for (EObject containedObj : obj.eContents()) {
				processObject(containedObj, viatraInstanceEClass);
			}

			// The object is added after its children, so objects ends up in post-order.
			objects.add(obj);
			return viatraInstanceEClass;
		} catch (VPMCoreException e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * Returning the IEntity that represents the EObject in VIATRA instance model.
	 */
	public IEntity getIEntityForEObjectInstance(EObject eObject) {
		// Objects imported here are found in the map. Otherwise, for named objects, the lookup
		// searches the metamodel packages for one whose nsURI equals the container's nsURI
		// attribute. Unnamed objects and objects without a container return null.
		IEntity matchedEntity=null;
		matchedEntity=emf2Viatra.get(eObject);
		if (matchedEntity==null) {
			IEntity viatraPackagesRoot = emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.PACKAGES);
			String name = NameUtility.getNameOfEObject(eObject);
			if (name!=null) {
				String nsURIStringEMF=null;
				if (eObject.eContainer()!=null) {
					// getEAttributes only sees attributes declared directly on the container's
					// class, not inherited ones.
					for(EAttribute eAttribute: eObject.eContainer().eClass().getEAttributes()) {
						if (eAttribute.getName().equals("nsURI"))
							// ... get the nsURI value of the containing Package
							nsURIStringEMF=eObject.eContainer().eGet(eAttribute).toString();
					}
				}
				//check all of the existing metamodels in the model(s)
				for(IModelElement viatraMetaPackage: viatraPackagesRoot.getElementsInNamespace()) {
					// if the metamodel element is an entity
					if (viatraMetaPackage instanceof IEntity) {
						String nsUriStringViatra=null;
						// get all of its nsUri relation targets
						Collection<IModelElement> nsUriEntities = viatraMetaPackage.getAllRelationTargetByType(emfCoreManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EPACKAGE_NSURI));
						// Packages with zero or several nsUri targets never match.
						if (nsUriEntities.size()==1) {
							// if the nsUri entity is unique than get the nsUri String
							IEntity nsUriEnt = (IEntity)nsUriEntities.toArray()[0];
							nsUriStringViatra=nsUriEnt.getValue();
						}
						if (nsUriStringViatra!=null && nsURIStringEMF!= null
								&& nsUriStringViatra.equals(nsURIStringEMF) ) {

							// if the nsUri-s are matching, than check all the declaration
							// entities from within the metamodel
							for (IModelElement viatraInstanceModelElement: viatraMetaPackage.getElementsInNamespace()) {
								if (viatraInstanceModelElement instanceof IEntity &&
										viatraInstanceModelElement.isInstanceOf(emfCoreManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_ENAMEDELEMENT))) {
									// if any of the elements is an instance of EClassifier and 
									// if its "name" is the same as the name of the EObject
									if (viatraEMFFrameworkManager.getNameForViatraNamedElement((IEntity)viatraInstanceModelElement).equals(name))
										matchedEntity=(IEntity)viatraInstanceModelElement;
								}
							}



						}
					}
				}

				return matchedEntity;

			}
		}	
		return matchedEntity;
	}

	/**
	 * Candidates are the direct contents of rootEntity that are instances of the entity mapped to
	 * the EClass. They are narrowed by attribute values, and a result is returned only when
	 * exactly one remains. Otherwise the result is null.
	 */
	private IEntity findRelatedIEntityForEObjectInstanceInGivenRoot(EObject eObject,IEntity rootEntity) {
		IEntity matchedEntity = null;
		// find the corresponding IEntity for the already created, and 
		// alreay (hopefully) existing EMF Type
		try {
			// find EClass for the given EObject
			EClass eClass=eObject.eClass();
			IEntity viatraMetaObjectType = emf2ViatraSync.getIEntityForEClass(eClass);
			if (viatraMetaObjectType!=null) {
				// step 1: find the Entities that are instance of the given MetaObject
				List<IEntity> typeConfortViatraEntities = new ArrayList<IEntity>();
				typeConfortViatraEntities.clear();
				for (IModelElement contEnt: rootEntity.getContents()) {
					if (contEnt instanceof IEntity &&
							contEnt.isInstanceOf(viatraMetaObjectType)) {
						typeConfortViatraEntities.add((IEntity)contEnt);
					}
				}
				// step 2: delete all those Entities that do not have the same EAtribute values as the EObject instnace
				List<IEntity> typeConfortViatraEntitiesToDelete = new ArrayList<IEntity>();
				typeConfortViatraEntitiesToDelete.clear();
				for (EAttribute eAttrType : eClass.getEAllAttributes()) {
					// collect the EAttibute values
					Object emfAttrValue = eObject.eGet(eAttrType);
					IRelation viartaMetaAttributeRelation = emf2ViatraSync.getIRelationForEAttributeElement(eAttrType);
					for(IEntity ent: typeConfortViatraEntities) {
						if (viartaMetaAttributeRelation!=null) {
							// eliminating Entity-es with bad EAttribute values
							if (eAttrType.getName().equals("stringValue")) {
								// checking special case of stringValue attributes
								Collection<IModelElement> targets = ent.getAllRelationTargetByType(viartaMetaAttributeRelation);
								// A null EMF value, or a candidate without exactly one value
								// target, never eliminates that candidate.
								if (emfAttrValue!=null &&
										targets.size()==1) {
									IEntity target=(IEntity)targets.toArray()[0];
									String viatraAttrValue=target.getValue();
									// The EMF value is compared with its first and last characters
									// dropped, so "'abc'" matches "abc". Values shorter than two
									// characters make substring throw, and the catch below returns
									// null.
									if (!(viatraAttrValue.equals(emfAttrValue.toString().substring(1, emfAttrValue.toString().length()-1))) &&
											!typeConfortViatraEntitiesToDelete.contains(ent)) {
										typeConfortViatraEntitiesToDelete.add(ent);
									}
								}
							} else {
								// every other case
								Collection<IModelElement> targets = ent.getAllRelationTargetByType(viartaMetaAttributeRelation);
								if (emfAttrValue!=null &&
										targets.size()==1) {
									IEntity target=(IEntity)targets.toArray()[0];
									String viatraAttrValue=target.getValue();
									if (!(eAttrType instanceof EEnum) && 
											// checking special case of enumeration valued attribute 
											!(viatraAttrValue.equals(emfAttrValue.toString())) &&
											!typeConfortViatraEntitiesToDelete.contains(ent)) {
										typeConfortViatraEntitiesToDelete.add(ent);
									}
								}
							}

						}
					}
				}

				// step 2.1: remove type confort entities marked for deletion
				typeConfortViatraEntities.removeAll(typeConfortViatraEntitiesToDelete);
				typeConfortViatraEntitiesToDelete.clear();
				// step 2.2: if more than 1 element still left...
				if (typeConfortViatraEntities.size()>1) {
					// hack up the matching: based on internal EOperation properties
					if (eObject instanceof EOperation) {
						int pars = ((EOperation) eObject).getEParameters().size();
						// eliminate EOperations with wrong parameter count
						for(IEntity entity : typeConfortViatraEntities){
							int vpars = 0;
							for(IModelElement content : entity.getContents()){
								for(IModelElement type : content.getTypes()){
									if(type.getName().equals("EParameter"))
										vpars++;
								}
							}
							if(vpars != pars && !typeConfortViatraEntitiesToDelete.contains(entity))
								typeConfortViatraEntitiesToDelete.add(entity);
						}
					// hackup of matching EGenericType instances...
					} else if (eObject instanceof EGenericType) {
						System.err.println("this is an EGenericType");
					}
					typeConfortViatraEntities.removeAll(typeConfortViatraEntitiesToDelete);
				}



				if (typeConfortViatraEntities.size()==1) {
					matchedEntity = typeConfortViatraEntities.get(0);
				} else System.err.println("Houston, we have a problem!"+eObject.toString());
			}
			return matchedEntity;				
		} catch (Exception e) {
			e.printStackTrace();
			return matchedEntity;
		}

	}
	
	/**
	 * Returns the map built by the latest import.
	 */
	public Map<String, EObject> getMapping() {
		return viatra2Emf;
	}
	public ResourceSet getResourceSet() {
		return resourceSet;
	}
}
