/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.framework;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IModelManager;
import org.eclipse.viatra2.core.ModelSpace;
import org.eclipse.viatra2.errors.VPMCoreException;

/**
 * Opens frameworks on model files and finds the open one for a file path.
 *
 * A model file holds one statement a line; blank lines and lines starting with # are skipped:
 * <pre>
 * entity &lt;fqn&gt; [value]
 * relation &lt;fqn&gt; &lt;target-fqn&gt;       (the source is the fqn's prefix)
 * instanceOf &lt;instance-fqn&gt; &lt;type-fqn&gt;
 * supertypeOf &lt;super-fqn&gt; &lt;sub-fqn&gt;
 * </pre>
 */
public class FrameworkManager {
	private static final Map<String, IFramework> frameworks = new HashMap<String, IFramework>();

	/** Loads the model file into a new model space; the framework replaces any opened on that file. */
	public static IFramework openFramework(String path) throws IOException, VPMCoreException {
		final String fileName = key(path);
		final ModelSpace[] space = new ModelSpace[1];
		IFramework framework = new IFramework() {
			public ModelSpace getTopmodel() {
				return space[0];
			}

			public String getCurrentFilename() {
				return fileName;
			}
		};
		space[0] = new ModelSpace(framework);
		load(fileName, space[0].getModelManager());
		frameworks.put(fileName, framework);
		return framework;
	}

	/** The framework opened on the file at path, or null. */
	public static IFramework getFramework(String path) {
		return frameworks.get(key(path));
	}

	private static String key(String path) {
		return new File(path).getAbsoluteFile().toPath().normalize().toString();
	}

	private static void load(String fileName, IModelManager manager) throws IOException, VPMCoreException {
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			int number = 0;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				number++;
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] words = line.split("\\s+", 3);
				if (words.length < 2 || (words.length < 3 && !words[0].equals("entity"))) {
					throw new VPMCoreException(fileName + ":" + number + ": incomplete statement");
				}
				int dot = words[1].lastIndexOf('.');
				String prefix = dot < 0 ? null : words[1].substring(0, dot);
				String name = words[1].substring(dot + 1);
				if (words[0].equals("entity")) {
					IEntity entity = manager.newEntity(name, prefix == null ? null : (IEntity) element(manager, prefix, fileName, number));
					if (words.length == 3) {
						manager.setValue(entity, words[2]);
					}
				} else if (words[0].equals("relation")) {
					manager.setName(manager.newRelation(element(manager, prefix, fileName, number), element(manager, words[2], fileName, number)), name);
				} else if (words[0].equals("instanceOf")) {
					manager.newInstanceOf(element(manager, words[2], fileName, number), element(manager, words[1], fileName, number));
				} else if (words[0].equals("supertypeOf")) {
					manager.newSupertypeOf(element(manager, words[1], fileName, number), element(manager, words[2], fileName, number));
				} else {
					throw new VPMCoreException(fileName + ":" + number + ": unknown statement " + words[0]);
				}
			}
		} finally {
			reader.close();
		}
	}

	private static IModelElement element(IModelManager manager, String name, String fileName, int number) throws VPMCoreException {
		IModelElement element = manager.getElementByName(name);
		if (element == null) {
			throw new VPMCoreException(fileName + ":" + number + ": no element " + name);
		}
		return element;
	}
}
