/*
 * An EMF resource factory type that adds no members of its own.
 */
package hu.sybenix.emf2viatra.core.eresource;

import org.eclipse.emf.ecore.resource.Resource;

public interface ViatraResourceFactory extends Resource.Factory {

}
