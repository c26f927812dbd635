/*
 * Spreads change listening through an EMF model: when a watched object reports a new EObject
 * value, that value gets this adapter and a logging TestAdapter, so its own later changes are
 * caught too.
 */
package hu.sybenix.emf2viatra.utils;

import java.util.Iterator;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;

public class AdaptingAdapter implements Adapter {

	public Notifier getTarget() {
		return null;
	}

	public boolean isAdapterForType(Object type) {
		return false;
	}

	public void notifyChanged(Notification notification) {
		if (notification.getNewValue() instanceof EObject) {
			EObject newValue = (EObject) notification.getNewValue();
			boolean isContains = false;
			Iterator iterator = newValue.eAdapters().iterator();
			Adapter ad;
			while (iterator.hasNext()) {
				ad = (Adapter) iterator.next();
				if (ad instanceof AdaptingAdapter) {
					isContains = true;
				}
			}
			// Skipping objects that already carry one keeps them from gaining duplicate adapter
			// pairs.
			if (!isContains) {
				newValue.eAdapters().add(new AdaptingAdapter());
				newValue.eAdapters().add(new TestAdapter());
			}
		}
	}

	public void setTarget(Notifier newTarget) {
	}

}
