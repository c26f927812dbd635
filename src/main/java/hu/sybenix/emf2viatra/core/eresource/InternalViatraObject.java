/*
 * Extends EMF's internal object contract with a link to a related VIATRA entity and a persisted
 * flag.
 */
package hu.sybenix.emf2viatra.core.eresource;

import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.viatra2.core.IEntity;

public interface InternalViatraObject extends InternalEObject
{

	public IEntity getRelatedViatraEntity();
	public void setRelatedViatraEntity(IEntity e);

	public boolean isPersisted();
	public void setPersisted(boolean b);
	
}
