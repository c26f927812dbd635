package hu.sybenix.emf2viatra.utils;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class NameUtility {
	/**
	 * @param obj
	 *            the object whose name is queried
	 * @return the name of EObject or null if it is only an anonymous object
	 */
	public static String getNameOfEObject(EObject obj) {
		// Stays null when the class has no "name" feature or its value is not a String, including
		// when it is unset.
		String name = null;
		EClass eClass = obj.eClass();
		EStructuralFeature nameFeature = eClass
				.getEStructuralFeature("name");

		if (nameFeature != null && obj.eGet(nameFeature) instanceof String)
			name = (String) (obj.eGet(nameFeature));
		
		return name;
	}
	
	public static String convertToValidViatraName(String name) {
		String ret;
		if (name == null)
			ret = "<null>";
		else {
			// Drops everything but ASCII letters and digits, so "my-Class_1" becomes "myClass1".
			// An all-symbol name yields an empty string.
			ret = name.replaceAll("[^a-zA-Z0-9]", "");
		}
		return ret;
	}
}
