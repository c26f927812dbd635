/*
 * Tests the older instance importer, which turns each object of library.xmi and of the file it
 * references into an entity under nemf.resources named after the object, with values and
 * references as relations of the feature types. values() rebuilds a feature's list by following
 * the next links between its relations, so the order the importer kept is checked and not only the
 * set of values. The importer's mapping from names to objects and its lookup from object to entity
 * are checked too, and the last test opens the imported model as a resource.
 */
package hu.sybenix.emf2viatra.core.importer;

import static org.junit.jupiter.api.Assertions.*;

import hu.sybenix.emf2viatra.Host;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IModelManager;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.framework.IFramework;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EcoreInstanceImporter_OLDTest {
	@TempDir
	Path dir;
	IFramework framework;
	IModelManager manager;
	/**
	 * One importer per test, kept so its mapping and resource set can be checked after the import
	 * in setup.
	 */
	EcoreInstanceImporter_OLD importer = new EcoreInstanceImporter_OLD();

	@BeforeEach
	void importInstances() throws Exception {
		framework = Host.openLibrary(dir);
		manager = framework.getTopmodel().getModelManager();
		importer.processFile(Host.resource("library.xmi"), framework);
	}

	IEntity entity(String name) {
		IEntity entity = manager.getEntityByName(name);
		assertNotNull(entity, name);
		return entity;
	}

	IModelElement type(String name) {
		return manager.getElementByName("nemf.packages." + name);
	}

	/** The values of a feature's relations, in the order their next links give. */
	List<String> values(IEntity owner, String feature) {
		// All relations of the feature type from the owner; at least one of them should have no
		// incoming next link and so start the chain.
		List<IRelation> relations = new ArrayList<IRelation>(owner.getAllRelationFromByType(type(feature)));
		IModelElement next = manager.getElementByName("nemf.ecore.EObject.orderedRelation.next");
		IRelation relation = null;
		for (IRelation candidate : relations) {
			if (candidate.getAllRelationToByType(next).isEmpty()) {
				relation = candidate;
			}
		}
		List<String> values = new ArrayList<String>();
		while (relation != null) {
			IEntity value = (IEntity) relation.getTo();
			// Data value entities have a value; reference targets are object entities, for which
			// the name is used, as with FrankHerbert.
			values.add(value.getValue() != null ? value.getValue() : value.getName());
			// Each relation has at most one next link; when it has none the walk ends.
			Object following = relation.getAllRelationTargetByType(next).isEmpty() ? null : relation.getAllRelationTargetByType(next).iterator().next();
			relation = (IRelation) following;
		}
		// The chain must reach every relation of the feature, so none lies outside the linked
		// order.
		assertEquals(relations.size(), values.size());
		return values;
	}

	@Test
	void everyObjectBecomesAnEntityWithItsValuesAndReferences() {
		IEntity library = entity("nemf.resources.CityLibrary");
		assertTrue(library.isInstanceOf(type("library.Library")));
		IEntity dune = entity("nemf.resources.CityLibrary.Dune");
		assertTrue(dune.isInstanceOf(type("library.Book")));
		assertEquals(Arrays.asList("Dune"), values(dune, "common.Item.name"));
		// The name value entity is contained by the book's entity.
		assertEquals(dune, ((IEntity) dune.getAllRelationTargetByType(type("common.Item.name")).iterator().next()).getParent());
		assertEquals(Arrays.asList("412"), values(dune, "library.Book.pages"));
		assertEquals(entity("nemf.packages.library.Genre.SCIENCE"), entity("nemf.resources.CityLibrary.Cosmos").getAllRelationTargetByType(type("library.Book.genre")).iterator().next());
		assertEquals(Arrays.asList("FrankHerbert"), values(dune, "library.Book.authors"));
		assertEquals(Arrays.asList("DuneMessiah"), values(dune, "library.Book.sequel"));

		// The mapping is keyed by the fully qualified entity name.
		EObject duneObject = importer.getMapping().get("nemf.resources.CityLibrary.Dune");
		assertEquals("Dune", duneObject.eGet(duneObject.eClass().getEStructuralFeature("name")));
		assertEquals(dune, importer.getIEntityForEObjectInstance(duneObject));
		// The instance file and the file with the publisher it references.
		assertEquals(2, importer.getResourceSet().getResources().size());
	}

	@Test
	void listsAreLinkedInOrder() {
		assertEquals(Arrays.asList("desert", "spice", "empire"), values(entity("nemf.resources.CityLibrary.Dune"), "library.Book.keywords"));
		assertEquals(Arrays.asList("Dune", "DuneMessiah", "Cosmos"), values(entity("nemf.resources.CityLibrary"), "library.Library.books"));
		assertEquals(Arrays.asList("Sagan", "AnnDruyan"), values(entity("nemf.resources.CityLibrary.Cosmos"), "library.Book.authors"));
	}

	@Test
	void shortNamesRenameAndUnnamedObjectsGetNames() {
		IEntity sagan = entity("nemf.resources.CityLibrary.Sagan");
		assertEquals(Arrays.asList("Carl Sagan"), values(sagan, "library.Writer.name"));
		// The writer is named after its shortName, and no entity carries the name made from the
		// full name.
		assertNull(manager.getEntityByName("nemf.resources.CityLibrary.CarlSagan"));
		// the mapping follows the rename
		assertNull(importer.getMapping().get("nemf.resources.CityLibrary.CarlSagan"));
		EObject carl = importer.getMapping().get("nemf.resources.CityLibrary.Sagan");
		assertEquals("Sagan", carl.eGet(carl.eClass().getEStructuralFeature("shortName")));
		List<String> writers = values(entity("nemf.resources.CityLibrary"), "library.Library.writers");
		// The fourth writer has no name of its own but still gets a name that is not empty.
		assertEquals(4, writers.size());
		assertFalse(writers.get(3).isEmpty());
	}

	@Test
	void aReferencedFileIsImportedWithItsRoot() {
		IEntity publisher = entity("nemf.resources.ChiltonBooks");
		assertTrue(publisher.isInstanceOf(type("common.Publisher")));
		assertEquals(Arrays.asList("ChiltonBooks"), values(entity("nemf.resources.CityLibrary"), "library.Library.publisher"));
		assertEquals("Chilton Books", importer.getMapping().get("nemf.resources.ChiltonBooks").eGet(((EClass) EPackage.Registry.INSTANCE.getEPackage("http://example.org/common").getEClassifier("Publisher")).getEStructuralFeature("name")));
	}

	@Test
	void objectsThatWereNotImportedAreLookedUpInTheMetamodel() {
		EPackage library = EPackage.Registry.INSTANCE.getEPackage("http://example.org/library");
		EClass book = (EClass) library.getEClassifier("Book");
		// An object that was not imported has no entity, while an EClass is found as its metamodel
		// entity.
		assertNull(importer.getIEntityForEObjectInstance(library.getEFactoryInstance().create(book)));
		assertEquals(entity("nemf.packages.library.Book"), importer.getIEntityForEObjectInstance(book));
	}

	@Test
	void theImportedModelOpensAsAViatraResource() {
		Resource resource = new ResourceSetImpl().getResource(URI.createFileURI(framework.getCurrentFilename()), true);
		// Two roots: the library and the publisher from the referenced file; the order is not
		// relied on, hence the swap below.
		assertEquals(2, resource.getContents().size());
		EObject library = resource.getContents().get(0);
		EObject publisher = resource.getContents().get(1);
		if (library.eClass().getName().equals("Publisher")) {
			publisher = library;
			library = resource.getContents().get(1);
		}
		assertEquals("City Library", library.eGet(library.eClass().getEStructuralFeature("name")));
		@SuppressWarnings("unchecked")
		List<EObject> books = (List<EObject>) library.eGet(library.eClass().getEStructuralFeature("books"));
		EObject dune = books.get(0);
		assertEquals(Arrays.asList("desert", "spice", "empire"), dune.eGet(dune.eClass().getEStructuralFeature("keywords")));
		assertEquals("SCIENCE", books.get(2).eGet(dune.eClass().getEStructuralFeature("genre")).toString());
		// The reference between the two roots resolves to the same publisher object that is in the
		// contents.
		assertSame(publisher, library.eGet(library.eClass().getEStructuralFeature("publisher")));
		assertSame(library, dune.eContainer());
	}
}
