package hu.sybenix.emf2viatra;

import hu.sybenix.emf2viatra.core.eresource.impl.ViatraObjectImpl;
import hu.sybenix.emf2viatra.core.eresource.impl.ViatraResourceFactoryImpl;
import hu.sybenix.emf2viatra.core.importer.EcoreImporter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.viatra2.framework.FrameworkManager;
import org.eclipse.viatra2.framework.IFramework;

/**
 * Does the host's part for the tests: the resource factories Eclipse would register, a framework
 * opened on a copy of the nemf model file, and the library metamodel registered as a package whose
 * factory makes ViatraObjectImpl objects.
 */
public class Host {

	public static String resource(String name) throws Exception {
		return Paths.get(Host.class.getResource("/" + name).toURI()).toString();
	}

	public static IFramework openModel(Path dir) throws Exception {
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("ecore", new EcoreResourceFactoryImpl());
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("xmi", new XMIResourceFactoryImpl());
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("vpml", new ViatraResourceFactoryImpl());
		Path model = Files.createDirectories(dir).resolve("model.vpml");
		try (InputStream nemf = Host.class.getResourceAsStream("/nemf.vpml")) {
			Files.copy(nemf, model);
		}
		return FrameworkManager.openFramework(model.toString());
	}

	/** A framework that imported library.ecore (and common.ecore through it), with both registered. */
	public static IFramework openLibrary(Path dir) throws Exception {
		IFramework framework = openModel(dir);
		new EcoreImporter().processFile(resource("library.ecore"), framework);
		Resource library = new ResourceSetImpl().getResource(URI.createFileURI(resource("library.ecore")), true);
		EcoreUtil.resolveAll(library);
		for (Resource metamodel : library.getResourceSet().getResources()) {
			EPackage ePackage = (EPackage) metamodel.getContents().get(0);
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
		return framework;
	}
}
