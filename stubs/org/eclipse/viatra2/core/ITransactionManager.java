/*
 * Stand-in for VIATRA2, the host framework, which no package registry serves: only the members
 * this plug-in calls, written from its callers.
 */
package org.eclipse.viatra2.core;

/** Transactions may nest; the stand-in keeps no undo log, so both calls do nothing. */
public interface ITransactionManager {
	void beginTransaction();
	void commitTransaction();
}
