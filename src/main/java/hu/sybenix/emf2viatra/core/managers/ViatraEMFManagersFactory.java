package hu.sybenix.emf2viatra.core.managers;

import java.util.HashMap;

import org.eclipse.viatra2.framework.IFramework;

public class ViatraEMFManagersFactory {
	private static ViatraEMFManagersFactory instance = null;

	/**
	 * Each map holds at most one manager per framework. Entries are never removed in this class,
	 * so a manager lives as long as the factory.
	 */
	private HashMap<IFramework, EMFCoreMetamodelManager> emfCoreManagers = new HashMap<IFramework, EMFCoreMetamodelManager>();
	private HashMap<IFramework, Viatra2EMFSynchronizer> viatra2EMFSynchronizers = new HashMap<IFramework, Viatra2EMFSynchronizer>();
	private HashMap<IFramework, EMF2ViatraSynchronizer> emf2ViatraSynchronizers = new HashMap<IFramework, EMF2ViatraSynchronizer>();
	private HashMap<IFramework, ViatraEMFFrameworkManager> viatraEMFFrameworkManagers = new HashMap<IFramework, ViatraEMFFrameworkManager>();

	private ViatraEMFManagersFactory() {

	}

	/**
	 * Created lazily on the first call and shared by every caller afterwards; there is no way to
	 * replace or reset it.
	 */
	public static ViatraEMFManagersFactory getInstance() {
		if (instance == null) {
			instance = new ViatraEMFManagersFactory();
		}

		return instance;
	}

	/**
	 * returns with the initialized Ecore <-> VIATRA2 model converter manager
	 * 
	 * @param framework
	 * @return the EMFCoreMetamodelManager
	 */
	public EMFCoreMetamodelManager getEMFcoreMetamodelManager(
			IFramework framework) {
		// A constructed manager is never null. The first call for a framework builds and stores
		// it, and every later call returns that same object.
		if (emfCoreManagers.get(framework) == null) {
			EMFCoreMetamodelManager manager = new EMFCoreMetamodelManager(
					framework);
			emfCoreManagers.put(framework, manager);
		}

		return emfCoreManagers.get(framework);
	}

	/**
	 * returns with the initialized Synchronizer from VIATRA2 instance model to
	 * the synchronized EMF instance model
	 * 
	 * @param framework
	 * @return the Viatra2EMFSynchronizer
	 */
	public Viatra2EMFSynchronizer getViatra2EMFSynchronizer(
			IFramework framework) {
		if (viatra2EMFSynchronizers.get(framework) == null) {
			Viatra2EMFSynchronizer manager = new Viatra2EMFSynchronizer(
					framework);
			viatra2EMFSynchronizers.put(framework, manager);
		}

		return viatra2EMFSynchronizers.get(framework);
	}

	/**
	 * returns with the initialized Synchronizer from the synchronized EMF
	 * instance model to the VIATRA2 instance model
	 * 
	 * @param framework
	 * @return the EMF2ViatraSynchronizer
	 */
	public EMF2ViatraSynchronizer getEMF2ViatraSynchronizer(
			IFramework framework) {
		if (emf2ViatraSynchronizers.get(framework) == null) {
			EMF2ViatraSynchronizer manager = new EMF2ViatraSynchronizer(
					framework);
			emf2ViatraSynchronizers.put(framework, manager);
		}

		return emf2ViatraSynchronizers.get(framework);
	}

	/**
	 * Same lookup-or-create rule as the other getters: at most one ViatraEMFFrameworkManager per
	 * framework.
	 */
	public ViatraEMFFrameworkManager getViatraEMFFrameworkManager(
			IFramework framework) {
		if (viatraEMFFrameworkManagers.get(framework) == null) {
			ViatraEMFFrameworkManager manager = new ViatraEMFFrameworkManager(
					framework);
			viatraEMFFrameworkManagers.put(framework, manager);
		}

		return viatraEMFFrameworkManagers.get(framework);
	}
}
