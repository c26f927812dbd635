/*
 * An EMF resource that also exposes a VIATRA listener through its getter.
 */
package hu.sybenix.emf2viatra.core.eresource;

import hu.sybenix.emf2viatra.core.listener.ViatraListener;

import org.eclipse.emf.ecore.resource.Resource;

public interface ViatraResource extends Resource 
{
	ViatraListener getViatraListener();
}
