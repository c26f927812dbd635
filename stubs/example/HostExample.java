/*
 * Stand-in for the host that loads this plug-in: VIATRA2 opens the model and calls the importers,
 * Eclipse registers the resource factories, and the user's generated model supplies a package
 * whose factory makes ViatraObjectImpl objects. This example does that part and no more, and
 * prints what the plug-in's classes make of the files it is given.
 *
 * Usage: HostExample <model file> <metamodel .ecore> <instance file>
 */
package example;

import hu.sybenix.emf2viatra.core.eresource.impl.ViatraObjectImpl;
import hu.sybenix.emf2viatra.core.eresource.impl.ViatraResourceFactoryImpl;
import hu.sybenix.emf2viatra.core.importer.EcoreImporter;
import hu.sybenix.emf2viatra.core.importer.EcoreInstanceImporter;
import hu.sybenix.emf2viatra.core.importer.EcoreInstanceImporter_OLD;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFFrameworkManager;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFManagersFactory;
import hu.sybenix.emf2viatra.utils.AdaptingAdapter;
import hu.sybenix.emf2viatra.utils.TestAdapter;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IModelManager;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.framework.FrameworkManager;
import org.eclipse.viatra2.framework.IFramework;

public class HostExample {

	/** What Eclipse registers: .ecore files, instance files, and model files opened as ViatraResources. */
	public static void registerResourceFactories(String modelFileExtension) {
		Map<String, Object> factories = Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap();
		factories.put("ecore", new EcoreResourceFactoryImpl());
		factories.put(Resource.Factory.Registry.DEFAULT_EXTENSION, new XMIResourceFactoryImpl());
		factories.put(modelFileExtension, new ViatraResourceFactoryImpl());
	}

	/** What the user's generated model supplies: the packages of the metamodel (and the files it refers to), making ViatraObjectImpl objects. */
	public static void registerPackages(String ecorePath) {
		Resource metamodel = new ResourceSetImpl().getResource(URI.createFileURI(ecorePath), true);
		EcoreUtil.resolveAll(metamodel);
		for (Resource resource : metamodel.getResourceSet().getResources()) {
			EPackage ePackage = (EPackage) resource.getContents().get(0);
			ePackage.setEFactoryInstance(new EFactoryImpl() {
				@Override
				protected EObject basicCreate(EClass eClass) {
					ViatraObjectImpl object = new ViatraObjectImpl();
					object.eSetClass(eClass);
					return object;
				}
			});
			EPackage.Registry.INSTANCE.put(ePackage.getNsURI(), ePackage);
		}
	}

	public static void main(String[] args) throws Exception {
		// the host hands the importers absolute paths: references between files resolve against them
		String model = new File(args[0]).getAbsolutePath(), ecore = new File(args[1]).getAbsolutePath(), instances = new File(args[2]).getAbsolutePath();
		registerResourceFactories(URI.createFileURI(model).fileExtension());
		IFramework framework = FrameworkManager.openFramework(model);
		IModelManager manager = framework.getTopmodel().getModelManager();

		new EcoreImporter().processFile(ecore, framework);
		registerPackages(ecore);
		System.out.println("== Classes the metamodel import created");
		IModelElement eClass = manager.getEntityByName("nemf.ecore.EClass");
		for (IModelElement ePackage : manager.getEntityByName("nemf.packages").getContents()) {
			for (IModelElement element : ((IEntity) ePackage).getContents()) {
				if (element.isInstanceOf(eClass)) {
					System.out.println("  " + element.getFullyQualifiedName());
				}
			}
		}

		new EcoreInstanceImporter().processFile(instances, framework);
		IEntity rootEntity = (IEntity) manager.getEntityByName("nemf.resources").getContents().iterator().next();
		EObject root = (EObject) ViatraEMFManagersFactory.getInstance().getViatra2EMFSynchronizer(framework).getObjectForIEntity(rootEntity);
		Resource resource = root.eResource();
		System.out.println("== Objects of the EMF view " + resource.getURI());
		for (Iterator<EObject> objects = resource.getAllContents(); objects.hasNext();) {
			EObject object = objects.next();
			System.out.println("  " + object.eClass().getName() + " " + resource.getURIFragment(object));
			for (EAttribute attribute : object.eClass().getEAllAttributes()) {
				System.out.println("    " + attribute.getName() + " = " + object.eGet(attribute));
			}
		}

		EAttribute text = null;
		for (EAttribute attribute : root.eClass().getEAllAttributes()) {
			if (text == null && !attribute.isMany() && attribute.getEAttributeType() == EcorePackage.Literals.ESTRING) {
				text = attribute;
			}
		}
		if (text != null) {
			ViatraEMFFrameworkManager vManager = ViatraEMFManagersFactory.getInstance().getViatraEMFFrameworkManager(framework);
			IRelation relation = ViatraEMFManagersFactory.getInstance().getEMF2ViatraSynchronizer(framework).getIRelationForEStructuralFeature(text);
			root.eSet(text, root.eGet(text) + " (set through EMF)");
			IEntity value = vManager.vGet(rootEntity, relation, -1);
			System.out.println("== " + text.getName() + " set through EMF, read in the model space: " + value.getValue());

			root.eAdapters().add(new AdaptingAdapter());
			root.eAdapters().add(new TestAdapter());
			System.out.println("== " + text.getName() + " set in the model space:");
			manager.setValue(value, "set in the model space");
		}

		EcoreInstanceImporter_OLD oldImporter = new EcoreInstanceImporter_OLD();
		oldImporter.processFile(instances, framework);
		System.out.println("== What EcoreInstanceImporter_OLD mapped");
		for (Map.Entry<String, EObject> entry : oldImporter.getMapping().entrySet()) {
			System.out.println("  " + entry.getKey() + " -> " + entry.getValue().eClass().getName());
		}
	}
}
