/*
 * Collects every relation of one type leaving one entity, wraps each in a SingleStructuralFeature,
 * and answers whether exactly one of them is valid. The list is built once, in the constructor.
 * Each get method counts valid features, can skip the feature whose relation instance equals an
 * excluded one, and can count one extra feature. It returns the single valid feature, or null when
 * the count is zero or more than one. Each is method returns true when its get counterpart returns
 * non-null.
 */
package hu.sybenix.emf2viatra.core.listener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IRelation;

/**
 * Models a set of valid and determined links under specific constraints from
 * various types of incident (and incidentally valid) links to a VIATRA instance
 * element.
 */
public class SingleStructuralFeatureSet {

	private IEntity mainEntityInstance;
	private IRelation relationType;

	private List<SingleStructuralFeature> singleStructuralFeatures = null;

	/**
	 * mainEntityInstance must be non-null. Relations whose ends are not entities are still listed,
	 * and they count as invalid.
	 */
	public SingleStructuralFeatureSet(final IEntity mainEntityInstance, final IRelation relationType) {
		this.mainEntityInstance = mainEntityInstance;
		this.relationType = relationType;

		singleStructuralFeatures = new ArrayList<SingleStructuralFeature>();
		singleStructuralFeatures.clear();
		for (final IRelation relationInstance : mainEntityInstance
				.getAllRelationFromByType(relationType)) {
			singleStructuralFeatures.add(new SingleStructuralFeature(relationInstance));
		}
	}

	public boolean isValid() {
		final SingleStructuralFeature result = getValid();
		if (result != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The last valid feature seen is kept, but it is returned only when the count is exactly one.
	 * For example, two valid features give a count of 2, so the result is null.
	 */
	public SingleStructuralFeature getValid() {
		int correctStructuralFeatureNumber = 0;
		SingleStructuralFeature validResult = null;
		for (final SingleStructuralFeature structuralFeature : singleStructuralFeatures) {
			if (structuralFeature.isValid()) {
				correctStructuralFeatureNumber++;
				validResult = structuralFeature;
			}
		}

		if (correctStructuralFeatureNumber == 1) {
			return validResult;
		}
		else {
			return null;
		}
	}

	public boolean isValidAllButOne(final SingleStructuralFeature exceptional) {
		final SingleStructuralFeature result = getValidAllButOne(exceptional);
		if (result != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * The exclusion compares relation instances with equals, so exceptional may be a different
	 * wrapper object; it must be non-null. For example, with X and Y both valid and exceptional
	 * wrapping Y, the count is 1 and X is returned.
	 */
	public SingleStructuralFeature getValidAllButOne(final SingleStructuralFeature exceptional) {
		int correctStructuralFeatureNumber = 0;
		SingleStructuralFeature validResult = null;
		for (final SingleStructuralFeature structuralFeature : singleStructuralFeatures) {
			if (!exceptional.getRelationInstance().equals(structuralFeature.getRelationInstance())) {
				if (structuralFeature.isValid()) {
					correctStructuralFeatureNumber++;
					validResult = structuralFeature;
				}
			}
		}

		if (correctStructuralFeatureNumber == 1) {
			return validResult;
		}
		else {
			return null;
		}
	}

	public boolean isValidAllAndOne(final SingleStructuralFeature additional) {
		final SingleStructuralFeature result = getValidAllAndOne(additional);
		if (result != null) {
			return true;
		}
		else {
			return false;
		}
	}

	public SingleStructuralFeature getValidAllAndOne(final SingleStructuralFeature additional) {
		int correctStructuralFeatureNumber = 0;
		SingleStructuralFeature validResult = null;
		for (final SingleStructuralFeature structuralFeature : singleStructuralFeatures) {
			if (structuralFeature.isValid()) {
				correctStructuralFeatureNumber++;
				validResult = structuralFeature;
			}
		}

		// additional is checked after the loop and is not compared with the listed features. If it
		// wraps the same relation as a valid listed feature, the count reaches 2 and the result is
		// null.
		if (additional.isValid()) {
			correctStructuralFeatureNumber++;
			validResult = additional;
		}

		if (correctStructuralFeatureNumber == 1) {
			return validResult;
		}
		else {
			return null;
		}
	}

	public boolean isValidAllButOneAndOne(final SingleStructuralFeature exceptional,
			final SingleStructuralFeature additional) {
		final SingleStructuralFeature result = getValidAllButOneAndOne(exceptional, additional);
		if (result != null) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * For example, with X and Y valid, exceptional wrapping Y and a valid additional Z, the count
	 * is 2 and the result is null. If Z is invalid, X is returned instead.
	 */
	public SingleStructuralFeature getValidAllButOneAndOne(final SingleStructuralFeature exceptional,
			final SingleStructuralFeature additional) {
		int correctStructuralFeatureNumber = 0;
		SingleStructuralFeature validResult = null;
		for (final SingleStructuralFeature structuralFeature : singleStructuralFeatures) {
			if (!exceptional.getRelationInstance().equals(structuralFeature.getRelationInstance())) {
				if (structuralFeature.isValid()) {
					correctStructuralFeatureNumber++;
					validResult = structuralFeature;
				}
			}
		}

		if (additional.isValid()) {
			correctStructuralFeatureNumber++;
			validResult = additional;
		}

		if (correctStructuralFeatureNumber == 1) {
			return validResult;
		}
		else {
			return null;
		}
	}

	public IEntity getMainEntityInstance() {
		return mainEntityInstance;
	}

	public IRelation getRelationType() {
		return relationType;
	}

	public List<SingleStructuralFeature> getStructuralFeatures() {
		return singleStructuralFeatures;
	}
}
