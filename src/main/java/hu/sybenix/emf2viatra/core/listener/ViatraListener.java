/*
 * Turns change notifications from a VIATRA core model into EMF notifications on the objects of one
 * ViatraResource. actionPerformed filters each notification by the resource and the isLocalChange
 * flag, then sends it by action type to a handler for delete, create, set value, set relation to
 * or set relation from. Each handler rebuilds the prior state of the affected feature as
 * SingleStructuralFeature or ManyStructuralFeature objects, or sets of them, and hands it to a
 * checkAndFire method. That method compares the prior state with the current model to choose SET,
 * UNSET, ADD or REMOVE. The fire methods map VIATRA elements to EMF objects through the
 * synchronizer and deliver the notification through fireNotification, inside a write transaction
 * when the object's editing domain is transactional.
 */
package hu.sybenix.emf2viatra.core.listener;

import hu.sybenix.emf2viatra.core.eresource.InternalViatraObject;
import hu.sybenix.emf2viatra.core.eresource.ViatraResource;
import hu.sybenix.emf2viatra.core.managers.EMFCoreEntConst;
import hu.sybenix.emf2viatra.core.managers.EMFCoreMetamodelManager;
import hu.sybenix.emf2viatra.core.managers.EMFCoreRelConst;
import hu.sybenix.emf2viatra.core.managers.Viatra2EMFSynchronizer;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFFrameworkManager;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFManagersFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.Transaction;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.viatra2.core.ICoreNotificationListener;
import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.core.notification.ICoreNotificationObject;
import org.eclipse.viatra2.core.notification.ICoreNotificationObjectCreateInstanceOf;
import org.eclipse.viatra2.core.notification.ICoreNotificationObjectDeleteInstanceOf;
import org.eclipse.viatra2.core.notification.ICoreNotificationObjectSetRelationFrom;
import org.eclipse.viatra2.core.notification.ICoreNotificationObjectSetRelationTo;
import org.eclipse.viatra2.core.notification.ICoreNotificationObjectSetValue;
import org.eclipse.viatra2.framework.IFramework;

/**
 * Registered with the core notification manager when constructed. It keeps no per-notification
 * state except the isLocalChange flag, so each notification is handled from the current model plus
 * the old values the notification carries.
 */
public class ViatraListener implements ICoreNotificationListener {
	
	private final boolean printDebug = false;		// Enables the output of log(String).
	/**
	 * The resource whose root objects filter incoming notifications. fireNotification also gives
	 * EMF notifications only to objects whose eResource is this resource.
	 */
	private ViatraResource resource;
	/**
	 * Maps VIATRA relation types to EStructuralFeatures and entities to EMF objects, and turns
	 * string values into typed objects for set-value notifications.
	 */
	private Viatra2EMFSynchronizer viatra2EMFSync;
	/**
	 * Answers whether a feature relation type is multi-valued and walks the next and prev ordering
	 * links between relation instances of a multi-valued feature.
	 */
	private ViatraEMFFrameworkManager viatraEMFFrameworkManager;
	/**
	 * Looks up the VIATRA elements for the Ecore EDataType, EClassifier, EClass structural feature
	 * and ordered-relation next. The handlers test notification types against these elements to
	 * classify them.
	 */
	private EMFCoreMetamodelManager emfCoreMetamodelManager;

	private void log (String x) {
		if (printDebug) System.out.println(x);
	}

	/**
	 * Registers the listener with the top model's notification manager, then fetches all three
	 * managers from the factory for the same framework. The elements they return therefore belong
	 * to the model this listener hears.
	 */
	public ViatraListener(IFramework framework, ViatraResource inputResource) {
		this.resource = inputResource;
		framework.getTopmodel().getNotificationManager().addAllListener(this);
		this.viatra2EMFSync = ViatraEMFManagersFactory.getInstance().getViatra2EMFSynchronizer(framework);
		this.viatraEMFFrameworkManager = ViatraEMFManagersFactory.getInstance().getViatraEMFFrameworkManager(framework);
		this.emfCoreMetamodelManager = ViatraEMFManagersFactory.getInstance().getEMFcoreMetamodelManager(framework);
	}
	
	/**
	 * While true, actionPerformed drops every notification. It starts false and changes only
	 * through setLocalChange, so a caller that sets it must reset it for notifications to flow
	 * again.
	 */
	private boolean isLocalChange;
	public boolean isLocalChange() {
		return isLocalChange;
	}
	public void setLocalChange(boolean isLocalChange) {
		this.isLocalChange = isLocalChange;
	}
	
	/**
	 * Returns true if the notification affects the listener's resource
	 * @param notification
	 * @return true if the notification affects the resource of this listener
	 */
	private boolean isNotificationForResource(ICoreNotificationObject notification) {
		boolean isForUs = false;
		Collection<IModelElement> notifiedObjects = notification.getNotifiedObjects();
		if (!notifiedObjects.isEmpty()) {
			// Each root's URI fragment is used as a prefix test on the fully qualified names of
			// the notified elements. For example, root fragment "root" accepts element
			// "root.child". Null elements and null names are skipped. The break leaves only the
			// inner loop, but isForUs never goes back to false. A resource with no contents
			// rejects every notification that names elements.
			for (EObject obj : resource.getContents()) {
				String nameOfResourceRoot = resource.getURIFragment(obj);
				for (IModelElement viatraElement : notifiedObjects) {
					if (viatraElement != null) {
						String nameOfViatraElement = viatraElement.getFullyQualifiedName();
						if (nameOfViatraElement!=null && nameOfViatraElement.startsWith(nameOfResourceRoot)) {
							// we found at least one viatra element which belongs to the resource
							isForUs = true;
							break;
						}
					}
				}
			}
		} else {
			// The notification did not give us the elements, so we accept it
			isForUs = true;
		}
		return isForUs;
	}

	public int getListenerCategory() {
		return 0;
	}

	/**
	 * A notification must pass three gates in order: it concerns this resource, isLocalChange is
	 * false, and isEnabled holds. The action type string then selects one handler, and any other
	 * action type is ignored.
	 */
	public void actionPerformed(ICoreNotificationObject notification) {
		if (isNotificationForResource(notification)) {
			if (!isLocalChange()) {
				if (this.isEnabled()) {
					log("VIATRA Action Performed (in isNotificationForResource()): " + this);
					log("\ttype: " + notification.getActionType());
					log("\tnotified obj: " + notification.getNotifiedObjects());
					// Each branch casts the notification to the subtype that matches its action
					// type string, so the string and the object's class must agree.
					if (notification.getActionType() == "delete instanceof") {
						handleNotificationDeleteInstanceOf((ICoreNotificationObjectDeleteInstanceOf) notification);
					} else if (notification.getActionType() == "create instanceof") {
						handleNotificationCreateInstanceOf((ICoreNotificationObjectCreateInstanceOf) notification);
					} else if (notification.getActionType() == "set value") {
						handleNotificationSetValue((ICoreNotificationObjectSetValue) notification);
					} else if (notification.getActionType() == "set relation to") {
						handleNotificationSetRelationTo((ICoreNotificationObjectSetRelationTo) notification);
					} else if (notification.getActionType() == "set relation from") {
						handleNotificationSetRelationFrom((ICoreNotificationObjectSetRelationFrom) notification);
					}
				}
				
			}
		}
	}
	
	/**
	 * Whether the listener is enabled or not
	 * @return 	true - if we are interested in the changes we listen to
	 * 			false - if the listener must not be called 
	 */
	private boolean isEnabled() {
		// Returns true unconditionally, so the third gate in actionPerformed always passes.
		return true;
	}
	
	private void handleNotificationSetValue(ICoreNotificationObjectSetValue notification) {
		IEntity viatraEntityChanged = notification.getEntity();
		String oldValue = notification.getOldValue();
		String newValue = notification.getNewValue();
		// Only entities with exactly one type are handled, and that type must be an instance of
		// the EDataType element. The changed entity is treated as a data value, and the relations
		// pointing at it are the features of the owners that hold it.
		if (viatraEntityChanged.getTypes().size() == 1) {
			IEntity type = (IEntity) viatraEntityChanged.getTypes().toArray()[0];
			if (type.isInstanceOf(emfCoreMetamodelManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_EDATATYPE))) {
				// Each incoming relation with a single type is examined. One value entity reached
				// by several owners therefore gives one SET per valid owning feature.
				for (IRelation relationInstance : viatraEntityChanged.getRelationsTo()) {
					if (relationInstance.getTypes().size() == 1) {
						IRelation relationType = (IRelation) relationInstance.getTypes().toArray()[0];
						if (viatraEMFFrameworkManager.isManyForViatraEStructuralFeature(relationType)) {
							//this incoming relation belongs to a multi-valued EMF feature
							if (relationInstance.getFrom() instanceof IEntity) {
								IEntity mainInstance = (IEntity)relationInstance.getFrom();
								// The owner's whole feature set is built so that the changed
								// relation's feature carries its position in the list.
								// fireEMFNotificationSet(feature, old, new) reports that position
								// as the index. A relation whose source is not an entity is
								// ignored.
								ManyStructuralFeatureSet actualFeatureSet = new ManyStructuralFeatureSet(mainInstance, relationType);
								//actualFeature = the changed one
								ManyStructuralFeature actualFeature = actualFeatureSet.getStructuralFeature(relationInstance);
								if (actualFeature != null && actualFeature.isValid()) {
									fireEMFNotificationSet(actualFeature, oldValue, newValue);
								}
							}
						} else {
							//single-valued EMF feature
							SingleStructuralFeature actualFeature = new SingleStructuralFeature(relationInstance);
							// The single-valued feature is reported only when valid; the
							// multi-valued branch applies the same rule plus a null check.
							if (actualFeature.isValid())
								fireEMFNotificationSet(actualFeature, oldValue, newValue);
						}
					}
				}
			}
		}
	}
	
	private void handleNotificationCreateInstanceOf(ICoreNotificationObjectCreateInstanceOf notification) {
		IModelElement instance = notification.getInstance();
		IModelElement type = notification.getType();
		// Three kinds of new element are told apart: an instance of a structural feature relation,
		// a link of the ordered-relation next type, and an element whose type is an EClassifier
		// instance. Anything else is ignored.
		if (type.isInstanceOf(emfCoreMetamodelManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE))) {
			//instance = created relation instance
			//type = the structural feature relation it is an instance of
			if (viatraEMFFrameworkManager.isManyForViatraEStructuralFeature((IRelation)(type))) {	//multi-valued EMF features
				// For a multi-valued feature, the new relation is passed to the set constructor
				// together with its owner and type. The result serves as the prior state in the
				// add/remove comparison. A relation whose source is not an entity is skipped.
				if (((IRelation) instance).getFrom() instanceof IEntity) {
					IEntity mainEntity = (IEntity) ((IRelation) instance).getFrom();
					ManyStructuralFeatureSet oldFeatureSet = new ManyStructuralFeatureSet(mainEntity, (IRelation)(type), (IRelation) instance);
					checkAndFireEMFNotification_ManyGeneralAddRemoveCase(oldFeatureSet);
				}
			} 
			else {
				//single-valued EMF feature
				SingleStructuralFeature newFeature = new SingleStructuralFeature((IRelation) instance);
				checkAndFireEMFNotification_SingleCreate(newFeature);
			}
		} else if (type.equals(emfCoreMetamodelManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION_NEXT))) {
			//the relation instance links two relations of the same multi-valued feature
			if (((IRelation)(instance)).getFrom() instanceof IRelation && ((IRelation)(instance)).getTo() instanceof IRelation) {
				IRelation from = (IRelation) (((IRelation)(instance)).getFrom());
				IRelation to = (IRelation) (((IRelation)(instance)).getTo());
				if (from.getFrom() instanceof IEntity) {
					if (to.getFrom() instanceof IEntity) {
						if ((from.getFrom()).equals(to.getFrom())) { 
							// The new link is passed as the second argument of getNext and getPrev
							// here, while the delete branch passes the removed link as the third.
							// The results are recorded as the old neighbours of from and to.
							IRelation oldNextOfFrom = viatraEMFFrameworkManager.getNext(from, (IRelation) instance, null);
							IRelation oldPrevOfTo = viatraEMFFrameworkManager.getPrev(to, ((IRelation)instance), null);
							
							// from keeps its current previous neighbour, and to keeps its current
							// next neighbour. Only the two neighbours joined by the link are
							// replaced with their old values.
							ManyStructuralFeature oldFromFeature = new ManyStructuralFeature(from, viatraEMFFrameworkManager.getPrev(from), oldNextOfFrom);
							
							ManyStructuralFeature oldToFeature = new ManyStructuralFeature(to, oldPrevOfTo, viatraEMFFrameworkManager.getNext(to));
							
							HashMap<IRelation, ManyStructuralFeature> explicitlyAdded = new HashMap<IRelation, ManyStructuralFeature>();
							explicitlyAdded.put(from,  oldFromFeature);
							explicitlyAdded.put(to,  oldToFeature);
							// Both endpoints' prior-state features are keyed by their relation.
							// The set takes its owner and relation type from the from feature.
							ManyStructuralFeatureSet oldFeatureSet = new ManyStructuralFeatureSet(oldFromFeature.getMainInstance(), 
									oldFromFeature.getRelationType(), explicitlyAdded);
							checkAndFireEMFNotification_ManyGeneralAddRemoveCase(oldFeatureSet);
						}
					}
				}
			}
		} else if (type.isInstanceOf(emfCoreMetamodelManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_ECLASSIFIER))) {
			//entity created: all incoming relations are checked
			for (IRelation relationInstance : instance.getRelationsTo()) {
				if (relationInstance.getTypes().size() == 1) {
					IRelation relationType = (IRelation) relationInstance.getTypes().toArray()[0];
					if (viatraEMFFrameworkManager.isManyForViatraEStructuralFeature(relationType)) {
						// The relation's source must be an IEntity here, since it is cast without
						// a test.
						IEntity mainEntity = (IEntity)relationInstance.getFrom();
						ManyStructuralFeatureSet oldFeatureSet = new ManyStructuralFeatureSet(mainEntity, relationType, relationInstance);
						checkAndFireEMFNotification_ManyGeneralAddRemoveCase(oldFeatureSet);
					} else {
						SingleStructuralFeature newFeature = new SingleStructuralFeature(relationInstance);
						checkAndFireEMFNotification_SingleCreate(newFeature);
					}
				}
			}
		}
	}

	private void handleNotificationDeleteInstanceOf(ICoreNotificationObjectDeleteInstanceOf notification) {
		IModelElement instance = notification.getInstance();
		IModelElement type = notification.getType();
		if (type.isInstanceOf(emfCoreMetamodelManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE))) {
			if (viatraEMFFrameworkManager.isManyForViatraEStructuralFeature((IRelation)(type))) {
				if (((IRelation)(instance)).getFrom() instanceof IEntity) {
					IEntity mainEntity = (IEntity) ((IRelation) instance).getFrom(); //relation's from
					//the removed relation
					ManyStructuralFeature deletedFeature = new ManyStructuralFeature((IRelation) instance);
					deletedFeature.setRelationType((IRelation)(type));
					HashMap<IRelation, ManyStructuralFeature> explicitlyAdded = new HashMap<IRelation, ManyStructuralFeature>();
					explicitlyAdded.put((IRelation) instance,  deletedFeature);
					ManyStructuralFeatureSet oldFeatureSet = new ManyStructuralFeatureSet(mainEntity, (IRelation)(type), explicitlyAdded);
					checkAndFireEMFNotification_ManyGeneralAddRemoveCase(oldFeatureSet);
				}
			} else {
				//single-valued feature was unset
				SingleStructuralFeature deletedFeature = new SingleStructuralFeature((IRelation) instance);
				deletedFeature.setRelationType((IRelation)(type));
				checkAndFireEMFNotification_SingleDelete(deletedFeature);
			}
		} else if (type.equals(emfCoreMetamodelManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION_NEXT))) {
			//the relation instance links two relations of the same multi-valued feature
			if (((IRelation)(instance)).getFrom() instanceof IRelation && ((IRelation)(instance)).getTo() instanceof IRelation) {
				IRelation from = (IRelation) (((IRelation)(instance)).getFrom());
				IRelation to = (IRelation) (((IRelation)(instance)).getTo());
				if (from.getFrom() instanceof IEntity) {
					if (to.getFrom() instanceof IEntity) {
						if ((from.getFrom()).equals(to.getFrom())) { 
							// Here the removed link is passed as the third argument of getNext and
							// getPrev, mirroring the create branch, which passes the new link as
							// the second.
							IRelation oldNextOfFrom = viatraEMFFrameworkManager.getNext(from, null, (IRelation) instance);
							IRelation oldPrevOfTo = viatraEMFFrameworkManager.getPrev(to, null, (IRelation) instance);
							
							ManyStructuralFeature oldFromFeature = new ManyStructuralFeature(from, viatraEMFFrameworkManager.getPrev(from), oldNextOfFrom);
							
							ManyStructuralFeature oldToFeature = new ManyStructuralFeature(to, oldPrevOfTo, viatraEMFFrameworkManager.getNext(to));
							
							HashMap<IRelation, ManyStructuralFeature> explicitlyAdded = new HashMap<IRelation, ManyStructuralFeature>();
							explicitlyAdded.put(from,  oldFromFeature);
							explicitlyAdded.put(to,  oldToFeature);
							// The prior-state set keys both endpoints, as in the create branch, so
							// the comparison covers the relations joined by the removed link.
							ManyStructuralFeatureSet oldFeatureSet = new ManyStructuralFeatureSet(oldFromFeature.getMainInstance(), 
									oldFromFeature.getRelationType(), explicitlyAdded);
							checkAndFireEMFNotification_ManyGeneralAddRemoveCase(oldFeatureSet);
						}
					}
				}
			}
		} else if (type.isInstanceOf(emfCoreMetamodelManager.getIEntityForEcoreElement(EMFCoreEntConst.ECORE_ECLASSIFIER))) {
			//entity deleted: all incoming relations are checked
			for (IRelation relationInstance : instance.getRelationsTo()) {
				if (relationInstance.getTypes().size() == 1) {
					IRelation relationType = (IRelation) relationInstance.getTypes().toArray()[0];
					if (viatraEMFFrameworkManager.isManyForViatraEStructuralFeature(relationType)) {
						ManyStructuralFeature deletedFeature = new ManyStructuralFeature(relationInstance);
						// The notification's type must be an IEntity here, as it is cast without a
						// test.
						deletedFeature.setValueType((IEntity)(type));
						IEntity mainEntity = (IEntity)relationInstance.getFrom();
						HashMap<IRelation, ManyStructuralFeature> explicitlyAdded = new HashMap<IRelation, ManyStructuralFeature>();
						explicitlyAdded.put(relationInstance, deletedFeature);
						ManyStructuralFeatureSet oldFeatureSet = new ManyStructuralFeatureSet(mainEntity, relationType, explicitlyAdded);
						checkAndFireEMFNotification_ManyGeneralAddRemoveCase(oldFeatureSet);
					} else {
						SingleStructuralFeature deletedFeature = new SingleStructuralFeature(relationInstance);
						deletedFeature.setValueType((IEntity)(type));
						checkAndFireEMFNotification_SingleDelete(deletedFeature);
					}
				}
			}
		}
	}

	private void handleNotificationSetRelationTo(ICoreNotificationObjectSetRelationTo notification) {
		IRelation relationInstance = notification.getRelation();
		IModelElement oldTo = notification.getOldTo();		
		IModelElement newTo =  notification.getNewTo();
		
		// Only relations with exactly one type are handled. That type decides between a retargeted
		// feature relation and a retargeted ordering link.
		if (relationInstance.getTypes().size() == 1) {
			IRelation relationType = (IRelation) relationInstance.getTypes().toArray()[0];
			if (relationType.isInstanceOf(emfCoreMetamodelManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE))) {
				if (viatraEMFFrameworkManager.isManyForViatraEStructuralFeature(relationType)) {
					//multi-valued: rebuild the old state of the relation with its old target
					ManyStructuralFeature oldFeature = new ManyStructuralFeature(relationInstance);

					if (oldTo instanceof IEntity) {
						oldFeature.setValueInstance((IEntity)(oldTo));
					} else {
						oldFeature.setValueInstance(null);
					}
					HashMap<IRelation, ManyStructuralFeature> explicitlyAdded = new HashMap<IRelation, ManyStructuralFeature>();
					explicitlyAdded.put(relationInstance,  oldFeature);
					ManyStructuralFeatureSet oldFeatureSet = new ManyStructuralFeatureSet(oldFeature.getMainInstance(), relationType, explicitlyAdded);
					// The modified relation is passed as well, so that a SET can be fired for it
					// when the add/remove comparison finds no difference.
					checkAndFireEMFNotification_ManySetRelationTo(oldFeatureSet, relationInstance);
				} else {
					//single-valued: compare the old and the new target
					SingleStructuralFeature oldFeature = new SingleStructuralFeature(relationInstance);
					if (oldTo instanceof IEntity) {
						oldFeature.setValueInstance((IEntity)(oldTo));
					} else {
						oldFeature.setValueInstance(null);
					}
					SingleStructuralFeature newFeature = new SingleStructuralFeature(relationInstance);
					if (newTo instanceof IEntity) {
						newFeature.setValueInstance((IEntity)(newTo));
					} else {
						newFeature.setValueInstance(null);
					}
					checkAndFireEMFNotification_SingleSetRelationTo(oldFeature, newFeature);
				}
			} else if (relationType.equals(emfCoreMetamodelManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION_NEXT))
					&& relationInstance.getFrom() instanceof IRelation 
					&& oldTo instanceof IRelation
					&& newTo instanceof IRelation) {
					// A next link moved from oldToRel to newToRel. All three relations must start
					// at the same entity; otherwise nothing is fired.
					IRelation fromRel = (IRelation) (relationInstance.getFrom());
					IRelation oldToRel = (IRelation) (oldTo);
					IRelation newToRel = (IRelation) (newTo);
					if (fromRel.getFrom() instanceof IEntity && oldToRel.getFrom() instanceof IEntity && newToRel.getFrom() instanceof IEntity) {
						if ((fromRel.getFrom()).equals(oldToRel.getFrom()) && (oldToRel.getFrom()).equals(newToRel.getFrom())) {
							//all relations belong to the same main entity
							IRelation oldPrevOfOldToRel = viatraEMFFrameworkManager.getPrev(oldToRel, null, relationInstance);
							IRelation oldPrevOfNewToRel = viatraEMFFrameworkManager.getPrev(newToRel, relationInstance, null);
							// Before the move, fromRel's next was oldToRel, so oldToRel is used
							// whenever fromRel still has a next; otherwise the value stays null.
							// For example, if A→B becomes A→C, then fromRel is A, oldToRel is B,
							// and A's old next is recorded as B.
							IRelation oldNextOfFromRel = null;
							if (viatraEMFFrameworkManager.getNext(fromRel) != null) {
								oldNextOfFromRel = oldToRel;
							}
							ManyStructuralFeature oldFeatureOfFrom = new ManyStructuralFeature(fromRel, viatraEMFFrameworkManager.getPrev(fromRel), oldNextOfFromRel);
							
							ManyStructuralFeature oldFeatureOfOldTo = new ManyStructuralFeature(oldToRel, oldPrevOfOldToRel, viatraEMFFrameworkManager.getNext(oldToRel));
							
							ManyStructuralFeature oldFeatureOfNewTo = new ManyStructuralFeature(newToRel, oldPrevOfNewToRel, viatraEMFFrameworkManager.getNext(newToRel));
							
							// Prior-state features for the source and both targets are supplied
							// explicitly, each keyed by its relation. The set takes its owner and
							// type from fromRel's feature.
							HashMap<IRelation, ManyStructuralFeature> explicitlyAdded = new HashMap<IRelation, ManyStructuralFeature>();
							explicitlyAdded.put(fromRel, oldFeatureOfFrom);
							explicitlyAdded.put(oldToRel, oldFeatureOfOldTo);
							explicitlyAdded.put(newToRel, oldFeatureOfNewTo);
							ManyStructuralFeatureSet oldFeatureSet = new ManyStructuralFeatureSet(oldFeatureOfFrom.getMainInstance(),
									oldFeatureOfFrom.getRelationType(), explicitlyAdded);
							checkAndFireEMFNotification_ManyGeneralAddRemoveCase(oldFeatureSet);
						}
					}
			}
		}
	}

	private void handleNotificationSetRelationFrom(ICoreNotificationObjectSetRelationFrom notification) {
		IRelation relationInstance = notification.getRelation();
		IModelElement oldFrom = notification.getOldFrom();		
		IModelElement newFrom =  notification.getNewFrom();
		if (relationInstance.getTypes().size() == 1) {
			IRelation relationType = (IRelation) relationInstance.getTypes().toArray()[0];
			if (relationType.isInstanceOf(emfCoreMetamodelManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASS_ESTRUCTURALFEATURE))) {
				if (viatraEMFFrameworkManager.isManyForViatraEStructuralFeature(relationType)) {
					//multi-valued: the relation left the old main entity's feature set
					ManyStructuralFeature oldFeatureForOldEntity = new ManyStructuralFeature(relationInstance);
					if (oldFrom instanceof IEntity) {		
						oldFeatureForOldEntity.setMainInstance((IEntity)(oldFrom));
					} else {
						oldFeatureForOldEntity.setMainInstance(null);
					}
					
					HashMap<IRelation, ManyStructuralFeature> explicitlyAdded = new HashMap<IRelation, ManyStructuralFeature>();
					explicitlyAdded.put(relationInstance,  oldFeatureForOldEntity);
					ManyStructuralFeatureSet oldFeatureSetForOldEntity = new ManyStructuralFeatureSet(oldFeatureForOldEntity.getMainInstance(), 
							relationType, explicitlyAdded);
					checkAndFireEMFNotification_ManyGeneralAddRemoveCase(oldFeatureSetForOldEntity);
					
					//and joined the new main entity's feature set
					ManyStructuralFeatureSet oldFeatureSetForNewEntity = new ManyStructuralFeatureSet((IEntity)(newFrom), relationType, relationInstance);
					checkAndFireEMFNotification_ManyGeneralAddRemoveCase(oldFeatureSetForNewEntity);
				} else {
					//single-valued: compare the old and the new main entity
					SingleStructuralFeature oldFeature = new SingleStructuralFeature(relationInstance);
					if (oldFrom instanceof IEntity) {		
						oldFeature.setMainInstance((IEntity)(oldFrom));
					} else {
						oldFeature.setMainInstance(null);
					}
					
					SingleStructuralFeature newFeature = new SingleStructuralFeature(relationInstance);
					if (newFrom instanceof IEntity) {		
						newFeature.setMainInstance((IEntity)(newFrom));
					} else {
						newFeature.setMainInstance(null);
					}
					checkAndFireEMFNotification_SingleSetRelationFrom(oldFeature, newFeature);
				}
			} else if (relationType.equals(emfCoreMetamodelManager.getIRelationForEcoreElement(EMFCoreRelConst.ECORE_EOBJECT_ORDEREDRELATION_NEXT)) 
					&& relationInstance.getTo() instanceof IRelation 
					&& oldFrom instanceof IRelation
					&& newFrom instanceof IRelation) {
				
				// Mirrors the set-relation-to ordering branch: the link now starts at newFromRel
				// instead of oldFromRel. For example, if B→C becomes A→C, then toRel is C and its
				// old previous neighbour is recorded as B, but only if C still has a previous
				// neighbour.
				IRelation toRel = (IRelation) (relationInstance.getTo());
				IRelation oldFromRel = (IRelation) (oldFrom);
				IRelation newFromRel = (IRelation) (newFrom);
				if (toRel.getFrom() instanceof IEntity && oldFromRel.getFrom() instanceof IEntity && newFromRel.getFrom() instanceof IEntity) {
					if ((toRel.getFrom()).equals(oldFromRel.getFrom()) && (oldFromRel.getFrom()).equals(newFromRel.getFrom())) {
						//all relations belong to the same main entity
						IRelation oldNextOfOldFromRel = viatraEMFFrameworkManager.getNext(oldFromRel, null, relationInstance);
						IRelation oldNextOfNewFromRel = viatraEMFFrameworkManager.getNext(newFromRel, relationInstance, null);
						
						IRelation oldPrevOfToRel = null;
						if (viatraEMFFrameworkManager.getPrev(toRel) != null) {
							oldPrevOfToRel = oldFromRel;
						}
						ManyStructuralFeature oldFeatureOfTo = new ManyStructuralFeature(toRel, oldPrevOfToRel, viatraEMFFrameworkManager.getNext(toRel));
						
						ManyStructuralFeature oldFeatureOfOldFrom = new ManyStructuralFeature(oldFromRel, viatraEMFFrameworkManager.getPrev(oldFromRel), oldNextOfOldFromRel);
						
						ManyStructuralFeature oldFeatureOfNewFrom = new ManyStructuralFeature(newFromRel, viatraEMFFrameworkManager.getPrev(newFromRel), oldNextOfNewFromRel);
						
						HashMap<IRelation, ManyStructuralFeature> explicitlyAdded = new HashMap<IRelation, ManyStructuralFeature>();
						explicitlyAdded.put(toRel, oldFeatureOfTo);
						explicitlyAdded.put(oldFromRel, oldFeatureOfOldFrom);
						explicitlyAdded.put(newFromRel, oldFeatureOfNewFrom);
						// The prior-state set takes its owner and relation type from toRel's
						// feature, and all three relations' old features are supplied explicitly.
						ManyStructuralFeatureSet oldFeatureSet = new ManyStructuralFeatureSet(oldFeatureOfTo.getMainInstance(),
								oldFeatureOfTo.getRelationType(), explicitlyAdded);
						checkAndFireEMFNotification_ManyGeneralAddRemoveCase(oldFeatureSet);
					}
				}
			}
		}
	}

	
	/**
	 * @param newFeature is the EMF feature which has just become valid
	 * 
	 */
	private void checkAndFireEMFNotification_SingleCreate(SingleStructuralFeature newFeature) {
		// isValidAfter comes from the owner's current features of this type, and
		// isValidAllButOne(newFeature) is taken as the state before. When both agree, nothing is
		// fired. When the set stops being valid, the UNSET reports the feature that
		// getValidAllButOne returns, not newFeature.
		SingleStructuralFeatureSet actualFeatureSet = new SingleStructuralFeatureSet(newFeature.getMainInstance(), newFeature.getRelationType());
		boolean isValidBefore = actualFeatureSet.isValidAllButOne(newFeature);
		boolean isValidAfter = actualFeatureSet.isValid();
		if (!isValidBefore && isValidAfter) {
			//set
			fireEMFNotificationSet(newFeature);
		} else if (isValidBefore && !isValidAfter) {
			//unset
			fireEMFNotificationUnset(actualFeatureSet.getValidAllButOne(newFeature));
		}
	}
	
	/**
	 * @param deletedFeature is the EMF feature which has just become invalid
	 * 
	 */
	private void checkAndFireEMFNotification_SingleDelete(SingleStructuralFeature deletedFeature) {
		// isValidAllAndOne(deletedFeature) is taken as the state before the deletion. If the set
		// becomes valid, the SET reports the feature that getValid returns. If it stops being
		// valid, the UNSET reports the deleted feature, whose type fields the caller filled in.
		SingleStructuralFeatureSet actualFeatureSet = new SingleStructuralFeatureSet(deletedFeature.getMainInstance(), deletedFeature.getRelationType());
		boolean isValidBefore = actualFeatureSet.isValidAllAndOne(deletedFeature);
		boolean isValidAfter = actualFeatureSet.isValid();
		if (!isValidBefore && isValidAfter) {
			fireEMFNotificationSet(actualFeatureSet.getValid());
		} else if (isValidBefore && !isValidAfter) {
			fireEMFNotificationUnset(deletedFeature);
		}
	}
	
	private void checkAndFireEMFNotification_ManyGeneralAddRemoveCase(ManyStructuralFeatureSet oldFeatureSet) {
		// an ordering link to a relation that has no feature type yet gives no feature set
		if (oldFeatureSet.getRelationInstances() == null) return;
		// The current set is rebuilt from the same owner and relation type. Added relations are
		// those in the current set but not the old one; removed relations are the reverse. A
		// relation in both fires nothing, even if its position differs. For example, old {r1, r2}
		// and current {r1, r3} give one ADD for r3 and one REMOVE for r2.
		ManyStructuralFeatureSet actualFeatureSet = new ManyStructuralFeatureSet(oldFeatureSet.getMainEntityInstance(), oldFeatureSet.getRelationType());
		//RELATION ADDED
		List<IRelation> added = new ArrayList<IRelation>(actualFeatureSet.getRelationInstances());
		added.removeAll(oldFeatureSet.getRelationInstances());
		
		//RELATION REMOVED
		List<IRelation> removed = new ArrayList<IRelation>(oldFeatureSet.getRelationInstances());
		removed.removeAll(actualFeatureSet.getRelationInstances());
		
		//fire notifications
		for (IRelation rel : added) {
			fireEMFNotificationAdd(actualFeatureSet.getStructuralFeature(rel));
		}
		for (IRelation rel : removed) {
			fireEMFNotificationRemove(oldFeatureSet.getStructuralFeature(rel));
		}
	}	
	
	private void checkAndFireEMFNotification_ManySetRelationTo(ManyStructuralFeatureSet oldFeatureSet, IRelation modifiedRelation) {
		// Runs the same add/remove comparison as the general case, then handles the case where the
		// set of relations itself did not change.
		ManyStructuralFeatureSet actualFeatureSet = new ManyStructuralFeatureSet(oldFeatureSet.getMainEntityInstance(), oldFeatureSet.getRelationType());
		//RELATION ADDED
		List<IRelation> added = new ArrayList<IRelation>(actualFeatureSet.getRelationInstances());
		added.removeAll(oldFeatureSet.getRelationInstances());
		
		//RELATION REMOVED
		List<IRelation> removed = new ArrayList<IRelation>(oldFeatureSet.getRelationInstances());
		removed.removeAll(actualFeatureSet.getRelationInstances());
		
		for (IRelation rel : added) {
			fireEMFNotificationAdd(actualFeatureSet.getStructuralFeature(rel));
		}
		for (IRelation rel : removed) {
			fireEMFNotificationRemove(oldFeatureSet.getStructuralFeature(rel));
		}
		
		//the set of relations is unchanged, only the value of the modified one
		if (added.isEmpty() && removed.isEmpty()) {
			// The old and current features of the modified relation go to
			// fireEMFNotificationSet(old, new), which keeps the index only when both positions
			// match.
			fireEMFNotificationSet(oldFeatureSet.getStructuralFeature(modifiedRelation), actualFeatureSet.getStructuralFeature(modifiedRelation));
		}
	}
	
	private void checkAndFireEMFNotification_SingleSetRelationTo(SingleStructuralFeature oldFeature, SingleStructuralFeature newFeature) {
		// isValidAllButOneAndOne(newFeature, oldFeature) is taken as the state before the
		// retarget. Valid both times gives a SET with the old and new values. Becoming valid gives
		// a SET with no old value. Becoming invalid gives an UNSET of the old value. Invalid both
		// times fires nothing.
		SingleStructuralFeatureSet actualFeatureSet = new SingleStructuralFeatureSet(newFeature.getMainInstance(), newFeature.getRelationType());
		boolean isValidBefore = actualFeatureSet.isValidAllButOneAndOne(newFeature, oldFeature);
		boolean isValidAfter = actualFeatureSet.isValid();
		if (isValidBefore && isValidAfter) {
			//valid before, valid after -> value changed
			fireEMFNotificationSet(oldFeature, newFeature);
		} else if (!isValidBefore && isValidAfter) {
			//invalid before, valid after -> set
			fireEMFNotificationSet(newFeature);
		} else if (isValidBefore && !isValidAfter) {
			//valid before, invalid after -> unset
			fireEMFNotificationUnset(oldFeature);
		}
	}
	
	private void checkAndFireEMFNotification_SingleSetRelationFrom(SingleStructuralFeature oldFeature, SingleStructuralFeature newFeature) {
		// The new owner is checked first, so its SET or UNSET is fired before the old owner's.
		checkAndFireEMFNotification_SingleCreate(newFeature);
		checkAndFireEMFNotification_SingleDelete(oldFeature);
	}
	
	private void fireEMFNotificationAdd(ManyStructuralFeature feature) {
		// Maps the relation type, owner and value to EMF through the synchronizer. The ADD carries
		// no old value, the value object as new value, and the feature's index. An owner that does
		// not map to an InternalViatraObject gets no notification.
		EStructuralFeature strFeature = viatra2EMFSync.getEStructuralFeatureForIRelation(feature.getRelationType());
		Object mainObj = viatra2EMFSync.getObjectForIEntity(feature.getMainInstance());
		Object valueObj = viatra2EMFSync.getObjectForIEntity(feature.getValueInstance());
		int index = feature.getIndex();
		
		if (mainObj instanceof InternalViatraObject) {
			InternalViatraObject mainViatraInternalObj = (InternalViatraObject) mainObj;
			fireNotification(mainViatraInternalObj, new ENotificationImpl(mainViatraInternalObj, Notification.ADD, strFeature, null, valueObj, index));
		}
	}
	
	private void fireEMFNotificationRemove(ManyStructuralFeature feature) {
		EStructuralFeature strFeature = viatra2EMFSync.getEStructuralFeatureForIRelation(feature.getRelationType());
		Object mainObj = viatra2EMFSync.getObjectForIEntity(feature.getMainInstance());
		// The value lookup also passes the feature's value type, which the entity-deletion path
		// sets explicitly. The REMOVE carries the value as the old value and no new value.
		Object valueObj = viatra2EMFSync.getObjectForIEntity(feature.getValueInstance(), feature.getValueType());
		int index = feature.getIndex();
		
		if (mainObj instanceof InternalViatraObject) {
			InternalViatraObject mainViatraInternalObj = (InternalViatraObject) mainObj;
			fireNotification(mainViatraInternalObj, new ENotificationImpl(mainViatraInternalObj, Notification.REMOVE, strFeature, valueObj, null, index));
		}
	}
	
	/**
	 * Used for a feature that has just become valid. The SET carries a null old value and no
	 * index.
	 */
	private void fireEMFNotificationSet(SingleStructuralFeature singleStructuralFeature) {
		EStructuralFeature feature = viatra2EMFSync.getEStructuralFeatureForIRelation(singleStructuralFeature.getRelationType());
		Object mainObj = viatra2EMFSync.getObjectForIEntity(singleStructuralFeature.getMainInstance());
		Object newObj = viatra2EMFSync.getObjectForIEntity(singleStructuralFeature.getValueInstance());

		if (mainObj instanceof InternalViatraObject) {
			InternalViatraObject mainViatraInternalObj = (InternalViatraObject) mainObj;
			fireNotification(mainViatraInternalObj, new ENotificationImpl(mainViatraInternalObj, Notification.SET, feature, null, newObj));
		}
	}
	
	private void fireEMFNotificationSet(SingleStructuralFeature oldSingleStructuralFeature, SingleStructuralFeature newSingleStructuralFeature) {
		EStructuralFeature feature = viatra2EMFSync.getEStructuralFeatureForIRelation(newSingleStructuralFeature.getRelationType());
		Object mainObj = viatra2EMFSync.getObjectForIEntity(newSingleStructuralFeature.getMainInstance());
		Object newObj = viatra2EMFSync.getObjectForIEntity(newSingleStructuralFeature.getValueInstance());
		Object oldObj = viatra2EMFSync.getObjectForIEntity(oldSingleStructuralFeature.getValueInstance());
		
		//the position is only reported when it did not change
		int index = -1;
		// -1 is Notification.NO_INDEX. Both features must be ManyStructuralFeature instances to
		// report a position. For example, old index 2 and new index 2 give 2, while old 2 and new
		// 3 give -1.
		if (oldSingleStructuralFeature instanceof ManyStructuralFeature
				&& newSingleStructuralFeature instanceof ManyStructuralFeature) {
			int oldIndex = ((ManyStructuralFeature) oldSingleStructuralFeature).getIndex();
			int newIndex = ((ManyStructuralFeature) newSingleStructuralFeature).getIndex();
			if (oldIndex == newIndex) {
				index = oldIndex;
			}
		}

		if (mainObj instanceof InternalViatraObject) {
			InternalViatraObject mainViatraInternalObj = (InternalViatraObject) mainObj;
			fireNotification(mainViatraInternalObj, new ENotificationImpl(mainViatraInternalObj, Notification.SET, feature, oldObj, newObj, index));
		}
	}
	
	/**
	 * The old value is looked up together with the value type, as in the remove path. The UNSET
	 * carries no new value.
	 */
	private void fireEMFNotificationUnset(SingleStructuralFeature singleStructuralFeature) {
		EStructuralFeature feature = viatra2EMFSync.getEStructuralFeatureForIRelation(singleStructuralFeature.getRelationType());
		Object mainObj = viatra2EMFSync.getObjectForIEntity(singleStructuralFeature.getMainInstance());
		Object oldObj = viatra2EMFSync.getObjectForIEntity(singleStructuralFeature.getValueInstance(), singleStructuralFeature.getValueType());

		if (mainObj instanceof InternalViatraObject) {
			InternalViatraObject mainViatraInternalObj = (InternalViatraObject) mainObj;
			fireNotification(mainViatraInternalObj, new ENotificationImpl(mainViatraInternalObj, Notification.UNSET, feature, oldObj, null));
		}
	}
	
	/**
	 * Set-value path: both strings are converted into objects using the feature's value type
	 * through createObjectForValueWithType. A ManyStructuralFeature contributes its index; any
	 * other feature gives -1.
	 */
	private void fireEMFNotificationSet(SingleStructuralFeature structuralFeature, String oldValue, String newValue){
		EStructuralFeature feature = viatra2EMFSync.getEStructuralFeatureForIRelation(structuralFeature.getRelationType());
		Object mainObj = viatra2EMFSync.getObjectForIEntity(structuralFeature.getMainInstance());
		Object oldObj = viatra2EMFSync.createObjectForValueWithType(oldValue, structuralFeature.getValueType());
		Object newObj = viatra2EMFSync.createObjectForValueWithType(newValue, structuralFeature.getValueType());
		
		int index = -1;
		if (structuralFeature instanceof ManyStructuralFeature)
			index = ((ManyStructuralFeature) structuralFeature).getIndex();
			
		if (mainObj instanceof InternalViatraObject) {
			InternalViatraObject vObj = (InternalViatraObject) mainObj;
			ENotificationImpl notification = new ENotificationImpl(vObj, Notification.SET, feature, oldObj, newObj, index);
			fireNotification(vObj, notification);
		}
	}

	/**
	 * When the object's editing domain is transactional, the notification is delivered inside a
	 * transaction started with readOnly false. If starting it is interrupted, the notification is
	 * still delivered, just without a transaction. A rollback on commit is only printed, because
	 * the notification has already gone out by then. Objects are shared by every resource on the
	 * model, so only the listener of the resource the object reports notifies it.
	 */
	private void fireNotification(EObject mainObj, ENotificationImpl notification) {
		// Compares by identity, so an object with no resource, or one in another resource, returns
		// here without notifying.
		if (mainObj.eResource() != resource) {
			return;
		}
		Transaction transaction = null;
		EditingDomain domain = getEditingDomainFor(mainObj);
		if (domain instanceof InternalTransactionalEditingDomain) {
			InternalTransactionalEditingDomain transactionalEditingDomain = (InternalTransactionalEditingDomain) domain;
			try {
				transaction = transactionalEditingDomain.startTransaction(false, null);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// The notification is delivered between the transaction start and commit. Commit is
		// attempted only when a transaction was actually started.
		mainObj.eNotify(notification);
		if (transaction != null) {
			try {
				transaction.commit();
			} catch (RollbackException e) {
				e.printStackTrace();
			}
		}
	}
	
	private EditingDomain getEditingDomainFor(EObject object) {
		// look for an editing domain on the resource, then on its resource set
		Resource resource = object.eResource();
		if (resource != null) {
			IEditingDomainProvider editingDomainProvider = (IEditingDomainProvider) EcoreUtil.getExistingAdapter(resource,
					IEditingDomainProvider.class);
			if (editingDomainProvider != null) {
				return editingDomainProvider.getEditingDomain();
			} else {
				ResourceSet resourceSet = resource.getResourceSet();
				if (resourceSet instanceof IEditingDomainProvider) {
					return ((IEditingDomainProvider)resourceSet).getEditingDomain();
				}
				if (resourceSet != null) {
					editingDomainProvider = (IEditingDomainProvider) EcoreUtil.getExistingAdapter(resourceSet,
							IEditingDomainProvider.class);
					if (editingDomainProvider != null) {
						return editingDomainProvider.getEditingDomain();
					}
				}
			}
		}
		// Reached when the object has no resource or no provider is found. fireNotification then
		// delivers without a transaction.
		return null;
	}
	
}
