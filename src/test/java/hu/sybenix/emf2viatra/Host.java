package hu.sybenix.emf2viatra;

import hu.sybenix.emf2viatra.core.importer.EcoreImporter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.viatra2.framework.FrameworkManager;
import org.eclipse.viatra2.framework.IFramework;

import example.HostExample;

/**
 * Does the host's part for the tests, as the example does: the resource factories, a framework
 * opened on a copy of the nemf model file, and the library metamodel imported and registered.
 */
public class Host {

	public static String resource(String name) throws Exception {
		return Paths.get(Host.class.getResource("/" + name).toURI()).toString();
	}

	public static IFramework openModel(Path dir) throws Exception {
		HostExample.registerResourceFactories("vpml");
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
		HostExample.registerPackages(resource("library.ecore"));
		return framework;
	}
}
