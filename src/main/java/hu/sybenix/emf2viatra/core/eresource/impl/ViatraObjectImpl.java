package hu.sybenix.emf2viatra.core.eresource.impl;

import hu.sybenix.emf2viatra.core.eresource.InternalViatraObject;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EStoreEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.viatra2.core.IEntity;

/**
 * An implementation that keeps features in a local map until persisted is set to true,
 * after that the Viatra store is used
 */
public class ViatraObjectImpl extends EStoreEObjectImpl implements InternalViatraObject
{

	private IEntity relatedViatraEntityInstance;
	private boolean isPersisted;
	
	private boolean isContainerSet=false;
	/**
	 * Feature values keyed by dynamic feature ID before persisting; created lazily, so null means
	 * nothing was ever set.
	 */
	private Map<Integer,Object> localStore = null;
	
	// direct resource held here while the object is persisted
	private Resource.Internal localDirectResource = null; 
	
	@Override
	public Object dynamicGet(int dynamicFeatureID)
	{
		if (!isPersisted)
		{
			if (localStore == null)
			{
				// Nothing stored yet, so every feature reads as null.
				return null;
			}
			else
			{
				return localStore.get(dynamicFeatureID);
			}
		}
		return super.dynamicGet(dynamicFeatureID);
	}
	
	@Override
	public void dynamicSet(int dynamicFeatureID, Object value)
	{
		if (!isPersisted)
		{
			if (localStore == null) localStore = new HashMap<Integer, Object>();
			localStore.put(dynamicFeatureID, value);
		}
		else
		{
			super.dynamicSet(dynamicFeatureID, value);
		}
	}
	
	@Override
	public void dynamicUnset(int dynamicFeatureID)
	{
		if (!isPersisted)
		{
			if (localStore == null) localStore = new HashMap<Integer, Object>();
			localStore.remove(dynamicFeatureID);
		}
		else
		{
			super.dynamicUnset(dynamicFeatureID);
		}
	}
	
	@Override
	protected boolean eDynamicIsSet(int dynamicFeatureID, EStructuralFeature eFeature)
	{
		if (!isPersisted)
		{
			if (localStore == null) localStore = new HashMap<Integer, Object>();
			
			// Unset means the key is absent; a key mapped to null still counts as set.
			if (localStore.containsKey(dynamicFeatureID))
			{
				return true;	
			}
			else
			{
				return false;
			}
		}
		else
		{
			return super.eDynamicIsSet(dynamicFeatureID, eFeature);
		}
	}
	
	
	public boolean isPersisted() {
		return isPersisted;
	}

	/**
	 * Only flips the flag: values in localStore are not moved into the store, and they become
	 * visible again if the flag goes back to false.
	 */
	public void setPersisted(boolean isPersisted) {
		this.isPersisted = isPersisted;
	}

	public ViatraObjectImpl()
	{
		super();
		// Store used once persisted; with eIsCaching false, every persisted access goes through
		// it.
		eSetStore(new ViatraStoreImpl());
		eContainer = null; // a new instance starts without a container
		isPersisted = false;	
	}
	
	/**
	 * Caching is turned off, otherwise the non-persisted object would be cached as well
	 */
	@Override
	protected boolean eIsCaching()
	{
		return false;
	}

	
	@Override
	public IEntity getRelatedViatraEntity()
	{
		return relatedViatraEntityInstance;
	}

	@Override
	public void setRelatedViatraEntity(IEntity relatedViatraEntity)
	{
		this.relatedViatraEntityInstance = relatedViatraEntity;
	}
	
	
	@Override
	public boolean equals(Object obj)
	{
		// An object without an entity equals nothing, not even itself.
		if (getRelatedViatraEntity() == null)
			return false;
		if (obj instanceof ViatraObjectImpl)
		{
			if (((ViatraObjectImpl) obj).getRelatedViatraEntity() == null)
				return false;
			// Equality follows the related entity, so two instances for one entity are equal.
			return getRelatedViatraEntity().equals(((ViatraObjectImpl) obj).getRelatedViatraEntity());
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Follows equals: the related entity's hash, or the object's own while it has none.
		if (getRelatedViatraEntity() == null)
			return super.hashCode();
		return getRelatedViatraEntity().hashCode();
	}
	
	@Override
	public String toString()
	{
		String ret;
		if (getRelatedViatraEntity() != null)
			ret = super.toString()+"_"+getRelatedViatraEntity().getFullyQualifiedName();
		else
			ret = super.toString();
		return ret;	
	}

	
	/**
	 * If the Entity is not persisted, no container handling
	 */
	@Override
	public InternalEObject eInternalContainer()
	{
		// Until persisted, no container is reported, even if eContainer holds a value.
		if (isPersisted) {
			// The flag is raised before initialising, so initialisation runs once and is never
			// repeated.
			if (!isContainerSet)
			{
				isContainerSet = true;
				// the container is initialised lazily on first access
				eInitializeContainer(); 
			}
			return eContainer;
		}
		return null;
	}
	
	/**
	 * If the Entity is not persisted, no container handling
	 */
	@Override
	public int eContainerFeatureID()
	{
		if (isPersisted) {
			if (!isContainerSet)
			{
				isContainerSet = true;
				// the container is initialised lazily on first access
				eInitializeContainer(); 
			}
			return eContainerFeatureID;
		}
		return -1;
		
	}

	@Override
	public Resource.Internal eDirectResource()
	{
		// Once persisted, a resource set before persisting is no longer returned.
		if (isPersisted) {
			return localDirectResource;
		}
		return super.eDirectResource();
	}

	@Override
	public void eSetDirectResource(Resource.Internal resource)
	{
		if (isPersisted) {
			localDirectResource = resource; 
		}
		else super.eSetDirectResource(resource);
	}

	
	
}
