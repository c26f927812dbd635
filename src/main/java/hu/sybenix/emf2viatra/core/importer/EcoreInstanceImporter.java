package hu.sybenix.emf2viatra.core.importer;

import hu.sybenix.emf2viatra.core.eresource.impl.ViatraResourceImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.viatra2.errors.VPMRuntimeException;
import org.eclipse.viatra2.framework.IFramework;
import org.eclipse.viatra2.imports.NativeImporter;

/**
 * Loads an EMF instance model file and moves its root objects into the resource of the VIATRA
 * model currently open in the framework.
 */
public class EcoreInstanceImporter implements NativeImporter {
	

	public void process(InputStream inputStream, IFramework framework) throws VPMRuntimeException {
		
		throw new VPMRuntimeException("Not supported operation!");
		
	}
	
	
	
	
	public void processFile(String filePath, IFramework framework) throws VPMRuntimeException {
		
		//Load the imported model to the resource
		ResourceSet resourceSet = new ResourceSetImpl();
		Resource resourceFromImport = resourceSet
				.createResource(URI.createFileURI(filePath));
		
		try {
			// On load failure the error is printed and the import ends with a VPMRuntimeException.
			resourceFromImport.load(null);
					
		} catch (IOException e) {
			e.printStackTrace();
			throw new VPMRuntimeException(e.getMessage());
		}

					
		//Get the model to which the content is imported:  
		String fileName = framework.getCurrentFilename();
		File file = new File(fileName);
		String absPath = file.getAbsolutePath();
		
		//Replace "\\" to "/" format in Windows
		absPath = absPath.replace("\\", "/");

		// Builds a file URI from the absolute path: "/home/m.vpml" gives "file:/home/m.vpml",
		// "C:/m/m.vpml" gives "file:/C:/m/m.vpml".
		URI viatraResourceURI = URI.createURI((absPath.startsWith("/") ? "file:" : "file:/") + absPath);	
					
		ResourceSet vResourceSet = new ResourceSetImpl();			
		// Loads the current model file on demand.
		Resource viatraResource = vResourceSet.getResource(viatraResourceURI, true);			
			
		//Put the content of the temporary resource to the actual model
		if(viatraResource instanceof ViatraResourceImpl){
			
			// Roots are added only when the target is a ViatraResourceImpl; otherwise the import
			// changes nothing.
			// a copy: adding a root to the model's resource takes it out of the imported one
			for(EObject root : new ArrayList<EObject>(resourceFromImport.getContents())){
				viatraResource.getContents().add(root);
			}

		}
		
	}

}
