/*
 * Prints each EMF change notification it receives to standard output for debugging: the event type
 * name, then the notifier, feature, old and new values and position.
 */
package hu.sybenix.emf2viatra.utils;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;

public class TestAdapter implements Adapter {

	public Notifier getTarget() {
		return null;
	}

	public boolean isAdapterForType(Object type) {
		return false;
	}

	/**
	 * Only the notification is read; no target is kept.
	 */
	public void notifyChanged(Notification notification) {

		try {
			System.out.println("EMF Notification is occured!");
			switch (notification.getEventType()) {
			case Notification.SET:
				System.out.println("\tType: SET");
				break;
			case Notification.UNSET:
				System.out.println("\tType: UNSET");
				break;
			case Notification.ADD:
				System.out.println("\tType: Add");
				break;
			case Notification.ADD_MANY:
				System.out.println("\tType: ADD MANY");
				break;
			case Notification.REMOVE:
				System.out.println("\tType: REMOVE");
				break;
			case Notification.REMOVE_MANY:
				System.out.println("\tType: REMOVE MANY");
				break;
			case Notification.RESOLVE:
				System.out.println("\tType: RESOLVE");
				break;
			case Notification.MOVE:
				System.out.println("\tType: MOVE");
				break;
			case Notification.REMOVING_ADAPTER:
				System.out.println("\tType: REMOVING ADAPTER");
				break;
			// Other event types, such as application-defined ones, fall here and are printed as
			// unknown.
			default:
				System.out.println("\tType: UNKNOWN!!!");
				break;
			}
			System.out.println("\tNotifier: " + notification.getNotifier());
			System.out.println("\tFeature: " + notification.getFeature());
			System.out.println("\tOld Value: " + notification.getOldValue());
			System.out.println("\tNew Value: " + notification.getNewValue());
			System.out.println("\tPosition: " + notification.getPosition());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTarget(Notifier newTarget) {
	}

}
