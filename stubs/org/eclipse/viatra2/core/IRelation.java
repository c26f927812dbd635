/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core;

public interface IRelation extends IModelElement {
	IModelElement getFrom();
	IModelElement getTo();
}
