/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.imports;

import java.io.InputStream;

import org.eclipse.viatra2.errors.VPMRuntimeException;
import org.eclipse.viatra2.framework.IFramework;

/** An importer the framework calls with a file or a stream. */
public interface NativeImporter {
	void process(InputStream inputStream, IFramework framework) throws VPMRuntimeException;
	void processFile(String filePath, IFramework framework) throws VPMRuntimeException;
}
