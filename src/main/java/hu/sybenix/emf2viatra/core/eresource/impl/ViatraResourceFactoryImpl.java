/*
 * Resource factory that builds a ViatraResourceImpl for whatever URI it is given.
 */
package hu.sybenix.emf2viatra.core.eresource.impl;

import hu.sybenix.emf2viatra.core.eresource.ViatraResourceFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * A resource factory
 */
public class ViatraResourceFactoryImpl implements ViatraResourceFactory
{

	@Override
	public Resource createResource(URI uri)
	{
		// Nothing is cached, so each call returns a new resource.
		return new ViatraResourceImpl(uri);
	}

}
