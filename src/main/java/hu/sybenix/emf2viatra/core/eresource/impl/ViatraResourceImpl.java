package hu.sybenix.emf2viatra.core.eresource.impl;

import hu.sybenix.emf2viatra.core.eresource.InternalViatraObject;
import hu.sybenix.emf2viatra.core.eresource.ViatraResource;
import hu.sybenix.emf2viatra.core.listener.ViatraListener;
import hu.sybenix.emf2viatra.core.managers.EMFCoreEntConst;
import hu.sybenix.emf2viatra.core.managers.Viatra2EMFSynchronizer;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFManagersFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.errors.VPMCoreException;
import org.eclipse.viatra2.framework.FrameworkManager;
import org.eclipse.viatra2.framework.IFramework;

/**
 * An EMF resource whose objects live in the model space of the framework that has the resource's
 * file open. Its contents are the objects of the entities under nemf.resources, and the URI
 * fragment of an object is the fully qualified name of its entity.
 */
public class ViatraResourceImpl extends ResourceImpl implements ViatraResource
{
	private IFramework framework;
	private ViatraListener viatraListener;

	public ViatraResourceImpl(URI uri)
	{
		super(uri);
		framework = FrameworkManager.getFramework(uri.isFile() ? uri.toFileString() : uri.toString());
		if (framework != null) {
			viatraListener = new ViatraListener(framework, this);
		}
	}

	@Override
	public ViatraListener getViatraListener()
	{
		return viatraListener;
	}

	/**
	 * The file itself is never read: the framework has already loaded it. The objects are put into
	 * the contents without EMF's inverse handling, which would take them from another resource on
	 * the same model.
	 */
	@Override
	public void load(Map<?, ?> options) throws IOException
	{
		if (isLoaded) {
			return;
		}
		if (framework == null) {
			throw new IOException("No framework has " + getURI() + " open");
		}
		isLoaded = true;
		Viatra2EMFSynchronizer viatra2EMFSync = ViatraEMFManagersFactory.getInstance().getViatra2EMFSynchronizer(framework);
		IEntity resources = ViatraEMFManagersFactory.getInstance().getEMFcoreMetamodelManager(framework).getIEntityForEcoreElement(EMFCoreEntConst.RESOURCES);
		for (IModelElement entity : resources.getContents()) {
			Object object = viatra2EMFSync.getObjectForIEntity((IEntity) entity);
			if (object instanceof InternalViatraObject) {
				InternalViatraObject root = (InternalViatraObject) object;
				((InternalEList<EObject>) getContents()).basicAdd(root, null);
				if (root.eDirectResource() == null) {
					root.eSetResource(this, null);
				}
			}
		}
	}

	/**
	 * An object added to the contents, or contained by one of its objects, is stored in the model
	 * space unless it is already there.
	 */
	@Override
	public void attached(EObject eObject)
	{
		super.attached(eObject);
		if (eObject instanceof InternalViatraObject && !((InternalViatraObject) eObject).isPersisted()) {
			InternalViatraObject object = (InternalViatraObject) eObject;
			try {
				boolean isRoot = object.eDirectResource() == this;
				IEntity entity = ViatraEMFManagersFactory.getInstance().getEMF2ViatraSynchronizer(framework).getIEntityForObject(null, object);
				if (isRoot) {
					ViatraEMFManagersFactory.getInstance().getViatraEMFFrameworkManager(framework).vAddToResource(entity);
				}
				store(object);
				if (isRoot) {
					// a persisted object reads its direct resource from its own field
					object.eSetResource(this, null);
				}
			} catch (VPMCoreException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Makes the object persisted and writes the values it held locally through its store. A
	 * contained object gets its entity and link, written by the store, before its own values.
	 */
	private void store(InternalViatraObject object)
	{
		Map<EStructuralFeature, List<Object>> localValues = new LinkedHashMap<EStructuralFeature, List<Object>>();
		for (EStructuralFeature feature : object.eClass().getEAllStructuralFeatures()) {
			if (object.eIsSet(feature)) {
				List<Object> values = new ArrayList<Object>();
				if (feature.isMany()) {
					values.addAll((List<?>) object.eGet(feature));
				} else {
					values.add(object.eGet(feature));
				}
				localValues.put(feature, values);
			}
		}
		object.setPersisted(true);
		for (Map.Entry<EStructuralFeature, List<Object>> entry : localValues.entrySet()) {
			EStructuralFeature feature = entry.getKey();
			boolean isContainment = feature instanceof EReference && ((EReference) feature).isContainment();
			for (int i = 0; i < entry.getValue().size(); i++) {
				Object value = entry.getValue().get(i);
				if (feature.isMany()) {
					object.eStore().add(object, feature, i, value);
				} else {
					object.eStore().set(object, feature, InternalEObject.EStore.NO_INDEX, value);
				}
				if (isContainment && value instanceof InternalViatraObject && !((InternalViatraObject) value).isPersisted()) {
					store((InternalViatraObject) value);
				}
			}
		}
	}

	/**
	 * A root taken out of the contents is deleted from the model space with everything inside it.
	 */
	@Override
	public void detached(EObject eObject)
	{
		super.detached(eObject);
		if (eObject instanceof InternalViatraObject && ((InternalViatraObject) eObject).getRelatedViatraEntity() != null) {
			try {
				ViatraEMFManagersFactory.getInstance().getViatraEMFFrameworkManager(framework).vRemoveFromResource(((InternalViatraObject) eObject).getRelatedViatraEntity());
			} catch (VPMCoreException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getURIFragment(EObject eObject)
	{
		if (eObject instanceof InternalViatraObject && ((InternalViatraObject) eObject).getRelatedViatraEntity() != null) {
			return ((InternalViatraObject) eObject).getRelatedViatraEntity().getFullyQualifiedName();
		}
		return super.getURIFragment(eObject);
	}

	@Override
	public EObject getEObject(String uriFragment)
	{
		if (framework != null) {
			IEntity entity = framework.getTopmodel().getModelManager().getEntityByName(uriFragment);
			Object object = ViatraEMFManagersFactory.getInstance().getViatra2EMFSynchronizer(framework).getObjectForIEntity(entity);
			if (object instanceof EObject) {
				return (EObject) object;
			}
		}
		return super.getEObject(uriFragment);
	}
}
