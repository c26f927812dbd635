package hu.sybenix.emf2viatra.core.listener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IRelation;

/**
 * Models a set of valid and determined indexed links under specific constraints
 * from various types of incident links to a VIATRA instance element.
 */
public class ManyStructuralFeatureSet {

	private IEntity mainEntityInstance;
	private IRelation relationType;

	/**
	 * Both collections stay null when the main entity or relation type is null. The index getters
	 * guard against that, but getStructuralFeatures returns null.
	 */
	private ArrayList<ManyStructuralFeature> manyStructuralFeatures = null;
	private HashMap<IRelation, ManyStructuralFeature> relationInstance2ManyStrFeatures = null;

	public ManyStructuralFeatureSet(final IEntity mainEntityInstance, final IRelation relationType,
			final IRelation excludingRelInstance) {
		this(mainEntityInstance, relationType, excludingRelInstance, null);
	}

	public ManyStructuralFeatureSet(final IEntity mainEntityInstance, final IRelation relationType,
			final HashMap<IRelation, ManyStructuralFeature> explicitlyAddedStrFeatures) {
		this(mainEntityInstance, relationType, null, explicitlyAddedStrFeatures);
	}

	public ManyStructuralFeatureSet(final IEntity mainEntityInstance, final IRelation relationType) {
		this(mainEntityInstance, relationType, null, null);
	}

	private HashMap<IRelation, ManyStructuralFeature> explicitlyAddedStrFeatures = null;

	/**
	 * If there is a deleted relation it is passed to this constructor to be
	 * excluded from the set of potential relations. If there is a added
	 * relation, all above parameters are the same.
	 * 
	 */
	private ManyStructuralFeatureSet(final IEntity mainEntityInstance, final IRelation relationType,
			final IRelation excludingRelInstance,
			final HashMap<IRelation, ManyStructuralFeature> explicitlyAddedStrFeatures) {
		this.mainEntityInstance = mainEntityInstance;
		this.relationType = relationType;

		// check for added/deleted relationInstances
		this.explicitlyAddedStrFeatures = explicitlyAddedStrFeatures;

		if ((getMainEntityInstance() != null) && (getRelationType() != null)) {
			manyStructuralFeatures = new ArrayList<ManyStructuralFeature>();
			relationInstance2ManyStrFeatures = new HashMap<IRelation, ManyStructuralFeature>();
			final LinkedList<IRelation> orderedRelationList = new LinkedList<IRelation>();

			final Collection<IRelation> typeConformRelations = mainEntityInstance
					.getAllRelationFromByType(relationType);

			// exclude the deleted relation which has been already removed from
			// the model

			if ((excludingRelInstance != null) && typeConformRelations.contains(excludingRelInstance)) {
				typeConformRelations.remove(excludingRelInstance);
			}

			// adding additional relation elements from added iterated structural
			// features
			if (this.explicitlyAddedStrFeatures != null) {
				// Explicitly added relations are merged without duplicates. Their supplied feature
				// objects take priority over features rebuilt from the model.
				for (final IRelation rel : this.explicitlyAddedStrFeatures.keySet()) {
					if (!typeConformRelations.contains(rel)) {
						typeConformRelations.add(rel);
					}
				}
			}

			// fill the relationsInstance2StructuralFeatures map
			for (final IRelation rel : typeConformRelations) {
				ManyStructuralFeature feature = null;
				if ((this.explicitlyAddedStrFeatures != null)
						&& this.explicitlyAddedStrFeatures.keySet().contains(rel)) {
					feature = this.explicitlyAddedStrFeatures.get(rel);
				}
				else {
					feature = new ManyStructuralFeature(rel);
				}

				// Invalid features are dropped here, so they take no part in ordering or indexing.
				if ((feature != null) && feature.isValid()) {
					relationInstance2ManyStrFeatures.put(rel, feature);
				}
			}

			// With no valid features, the ordered list and the map are both empty and their sizes
			// match, so the result is an empty set rather than a null one.
			final int allRelSize = relationInstance2ManyStrFeatures.size();
			int i = 0;
			ManyStructuralFeature chosenElement = null;
			// The start is whichever key the HashMap yields first. For a consistent chain the
			// final order does not depend on this choice.
			if (allRelSize > 0) {
				chosenElement = relationInstance2ManyStrFeatures
						.get(relationInstance2ManyStrFeatures.keySet().toArray()[0]);
			}

			// evaluate the order of manyStructuralFeatures
			// based on the prev and next relation information
			// start from a "randomly" chosen (now first) element

			if (chosenElement != null) {
				orderedRelationList.clear();
				orderedRelationList.add(chosenElement.getRelationInstance());
				i++;
				// Neighbours are looked up only among the collected features. A next link pointing
				// outside the set ends the walk.
				ManyStructuralFeature nextElement = relationInstance2ManyStrFeatures.get(chosenElement
						.getNextRelationInstance());
				// The counter bounds both walks, so a cyclic chain cannot loop forever. For a
				// 3-element cycle the start adds 1 entry and this loop adds 3 more, so 4 entries
				// against 3 makes the set empty.
				while ((nextElement != null) && (i <= allRelSize)) {
					orderedRelationList.addLast(nextElement.getRelationInstance());
					i++;
					nextElement = relationInstance2ManyStrFeatures.get(nextElement
							.getNextRelationInstance());
				}
				// The counter is shared with the forward walk, so both walks together add at most
				// allRelSize + 1 entries.
				ManyStructuralFeature prevElement = relationInstance2ManyStrFeatures.get(chosenElement
						.getPrevRelationInstance());
				while ((prevElement != null) && (i <= allRelSize)) {
					orderedRelationList.addFirst(prevElement.getRelationInstance());
					i++;
					prevElement = relationInstance2ManyStrFeatures.get(prevElement
							.getPrevRelationInstance());
				}

			}

			// compare the size of the ordered relations list
			// an the all relation set: if it does not equals,
			// than the feature set is not valid and empty

			if (orderedRelationList.size() == relationInstance2ManyStrFeatures.size()) { // order is deterministic
				for (int index = 0; index < orderedRelationList.size(); index++) {
					final IRelation relation = orderedRelationList.get(index);
					final ManyStructuralFeature feature = relationInstance2ManyStrFeatures.get(relation);
					// The first element, the one with no previous in the set, gets index 0, and
					// the rest follow along next links.
					feature.setIndex(index);
					manyStructuralFeatures.add(relationInstance2ManyStrFeatures.get(relation));
				}
			}
			else {
				manyStructuralFeatures.clear();
				relationInstance2ManyStrFeatures.clear();
			}
		}
	}

	public IEntity getMainEntityInstance() {
		return mainEntityInstance;
	}

	public IRelation getRelationType() {
		return relationType;
	}

	public List<ManyStructuralFeature> getStructuralFeatures() {
		return manyStructuralFeatures;
	}

	public ManyStructuralFeature getStructuralFeature(final IRelation relationInstance) {
		if (relationInstance2ManyStrFeatures != null) {
			return relationInstance2ManyStrFeatures.get(relationInstance);
		}
		else {
			return null;
		}
	}

	public Set<IRelation> getRelationInstances() {
		if (relationInstance2ManyStrFeatures != null) {
			return relationInstance2ManyStrFeatures.keySet();
		}
		else {
			return null;
		}
	}
}
