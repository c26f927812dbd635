package hu.sybenix.emf2viatra.core.listener;

import hu.sybenix.emf2viatra.core.managers.ViatraEMFFrameworkManager;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFManagersFactory;

import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.framework.IFramework;

/**
 * This class represents a given link between its main and value instances but
 * with the indexing information from an ordered EMF or UML model.
 * 
 */
public class ManyStructuralFeature extends SingleStructuralFeature {

	private IRelation nextRelationInstance;
	private IRelation prevRelationInstance;
	/**
	 * Position within the owning ManyStructuralFeatureSet. ManyStructuralFeatureSet assigns it
	 * only when the whole chain orders consistently, so otherwise it keeps its default of 0.
	 */
	private int index;

	public int getIndex() {
		return index;
	}

	public void setIndex(final int index) {
		this.index = index;
	}

	public IRelation getNextRelationInstance() {
		return nextRelationInstance;
	}

	public IRelation getPrevRelationInstance() {
		return prevRelationInstance;
	}

	/**
	 * Neighbours are read from the framework manager of the relation's model space, so they
	 * reflect what the model currently links as next and previous.
	 */
	public ManyStructuralFeature(final IRelation relationInstance) {
		super(relationInstance);

		// init the next and prev relation instances

		if (relationInstance != null) {
			final IFramework fw = relationInstance.getModelSpace().getFramework();
			final ViatraEMFFrameworkManager viatraEMFFrameworkManager = ViatraEMFManagersFactory
					.getInstance().getViatraEMFFrameworkManager(fw);
			nextRelationInstance = viatraEMFFrameworkManager.getNext(relationInstance);
			prevRelationInstance = viatraEMFFrameworkManager.getPrev(relationInstance);
		}
	}

	/**
	 * Neighbours are taken as given without consulting the framework manager, so they may describe
	 * links the model does not hold.
	 */
	public ManyStructuralFeature(final IRelation relationInstance,
			final IRelation prevRelation, final IRelation nextRelation) {
		super(relationInstance);

		// init the next and prev relation instances

		prevRelationInstance = prevRelation;
		nextRelationInstance = nextRelation;
	}
}
