/*
 * Tests the EMF resource that sits on the model space. Before each test a framework is opened with
 * the library metamodel imported and registered, library.xmi is imported as instances, and the
 * model file is opened as a resource through a new resource set. Each test then changes or reads
 * objects through EMF and checks the model space directly: stored() maps a feature to its relation
 * and reads the targets through the framework manager, so the EMF view and what was written can be
 * compared. open() can be called at any point to see what a new resource set would load.
 */
package hu.sybenix.emf2viatra.core.eresource;

import static org.junit.jupiter.api.Assertions.*;

import hu.sybenix.emf2viatra.Host;
import hu.sybenix.emf2viatra.core.eresource.impl.ViatraObjectImpl;
import hu.sybenix.emf2viatra.core.importer.EcoreInstanceImporter;
import hu.sybenix.emf2viatra.core.managers.EMF2ViatraSynchronizer;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFFrameworkManager;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFManagersFactory;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.errors.VPMRuntimeException;
import org.eclipse.viatra2.framework.IFramework;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViatraResourceTest {
	@TempDir
	Path dir;
	/**
	 * Opened on a copy of the nemf model in the temporary directory, so each test starts from the
	 * same imported state.
	 */
	IFramework framework;
	EPackage library;
	/**
	 * The single root of the resource, the library object; the Dune book below is its first book.
	 */
	EObject lib;
	EObject dune;

	@BeforeEach
	void importInstances() throws Exception {
		// openLibrary registers the library package, which the registry lookup on the next line
		// depends on.
		framework = Host.openLibrary(dir);
		library = EPackage.Registry.INSTANCE.getEPackage("http://example.org/library");
		new EcoreInstanceImporter().processFile(Host.resource("library.xmi"), framework);
		// Contents index 0 is the only root, since the import puts exactly one entity under
		// nemf.resources (checked in the first test).
		lib = open().getContents().get(0);
		dune = objects(lib, "books").get(0);
	}

	/**
	 * Each call uses a new resource set, so nothing is cached between calls. The objects it
	 * returns are still the same instances for the same entities, as the assertSame on the first
	 * content shows.
	 */
	Resource open() {
		return new ResourceSetImpl().getResource(URI.createFileURI(framework.getCurrentFilename()), true);
	}

	static Object get(EObject object, String feature) {
		return object.eGet(object.eClass().getEStructuralFeature(feature));
	}

	static void set(EObject object, String feature, Object value) {
		object.eSet(object.eClass().getEStructuralFeature(feature), value);
	}

	@SuppressWarnings("unchecked")
	static EList<Object> list(EObject object, String feature) {
		return (EList<Object>) get(object, feature);
	}

	@SuppressWarnings("unchecked")
	static EList<EObject> objects(EObject object, String feature) {
		return (EList<EObject>) get(object, feature);
	}

	EObject create(String eClass) {
		return library.getEFactoryInstance().create((EClass) library.getEClassifier(eClass));
	}

	/**
	 * Null for an object that has never been attached to the resource, as the attach test checks
	 * before adding its branch.
	 */
	IEntity entity(EObject object) {
		return ((InternalViatraObject) object).getRelatedViatraEntity();
	}

	/** The values of a feature as the model space holds them, in list order. */
	List<IEntity> stored(EObject object, String feature) {
		// Goes around EMF: the feature is mapped to its relation type and the targets are read
		// from the owner's entity, so what EMF caches cannot hide what was written.
		EMF2ViatraSynchronizer emf2Viatra = ViatraEMFManagersFactory.getInstance().getEMF2ViatraSynchronizer(framework);
		ViatraEMFFrameworkManager manager = ViatraEMFManagersFactory.getInstance().getViatraEMFFrameworkManager(framework);
		IRelation type = emf2Viatra.getIRelationForEStructuralFeature(object.eClass().getEStructuralFeature(feature));
		return new ArrayList<IEntity>(manager.vGetAll(entity(object), type));
	}

	List<String> storedValues(EObject object, String feature) {
		List<String> values = new ArrayList<String>();
		for (IEntity value : stored(object, feature)) {
			// Data values come back as strings, so an int feature set to 500 reads back as "500"
			// here.
			values.add(value.getValue());
		}
		return values;
	}

	@Test
	void instanceImportStoresTheWholeTree() {
		IEntity resources = framework.getTopmodel().getModelManager().getEntityByName("nemf.resources");
		assertEquals(1, resources.getContents().size());
		// The only entity under nemf.resources is the library entity.
		IEntity libEntity = (IEntity) resources.getContents().iterator().next();
		IModelElement bookClass = framework.getTopmodel().getModelManager().getEntityByName("nemf.packages.library.Book");
		assertTrue(libEntity.isInstanceOf(framework.getTopmodel().getModelManager().getEntityByName("nemf.packages.library.Library")));
		assertEquals(Arrays.asList("City Library"), storedValues(lib, "name"));
		List<IEntity> books = stored(lib, "books");
		assertEquals(3, books.size());
		List<String> names = new ArrayList<String>();
		for (IEntity book : books) {
			assertTrue(book.isInstanceOf(bookClass));
			assertEquals(libEntity, book.getParent());
			// names.size() serves as the book index: on the first pass it is 0 and reads Dune's
			// name, and since each book has one name it grows by one per pass.
			names.addAll(storedValues(objects(lib, "books").get(names.size()), "name"));
		}
		assertEquals(Arrays.asList("Dune", "Dune Messiah", "Cosmos"), names);
		assertEquals(Arrays.asList("desert", "spice", "empire"), storedValues(dune, "keywords"));
		// Value entities of an attribute are contained by the entity of the object that owns them.
		assertEquals(books.get(0), stored(dune, "keywords").get(0).getParent());
		assertEquals(Arrays.asList("FICTION"), storedValues(dune, "genre"));
		List<IEntity> writers = stored(lib, "writers");
		// A reference holds the target object's own entity, not a copy, so it equals the writer
		// entity in the library's list.
		assertEquals(Arrays.asList(writers.get(0)), stored(dune, "authors"));
		// The opposite side is stored as well: the first writer holds the first two books.
		assertEquals(books.subList(0, 2), stored(objects(lib, "writers").get(0), "books"));
		assertEquals(Arrays.asList(books.get(1)), stored(dune, "sequel"));
	}

	@Test
	void freshResourceSetReadsEveryFeatureFromTheModelSpace() {
		Resource resource = open();
		// The new resource set hands back the very object set up earlier, so objects are found by
		// entity rather than made per resource set.
		assertSame(lib, resource.getContents().get(0));
		assertEquals(1, resource.getContents().size());
		assertEquals("City Library", get(lib, "name"));
		List<EObject> books = objects(lib, "books");
		List<EObject> writers = objects(lib, "writers");
		assertEquals(3, books.size());
		assertEquals("Dune", get(dune, "name"));
		// The stored string is converted back to an Integer by the attribute's type.
		assertEquals(412, get(dune, "pages"));
		// toString is used because the value is an enum literal object, not a string.
		assertEquals("SCIENCE", get(books.get(2), "genre").toString());
		assertEquals(Arrays.asList("desert", "spice", "empire"), list(dune, "keywords"));
		assertEquals("978-0441013593", get(dune, "isbn"));
		assertSame(books.get(1), get(dune, "sequel"));
		assertEquals(Arrays.asList(writers.get(0)), objects(dune, "authors"));
		assertEquals(Arrays.asList(writers.get(1), writers.get(2)), list(books.get(2), "authors"));
		assertEquals(Arrays.asList(books.get(2)), list(writers.get(1), "books"));
		assertEquals("Sagan", get(writers.get(1), "shortName"));
		assertSame(lib, dune.eContainer());
		assertSame(lib.eClass().getEStructuralFeature("books"), dune.eContainingFeature());
		assertNull(lib.eContainer());
		assertEquals(entity(dune).getFullyQualifiedName(), resource.getURIFragment(dune));
		// The fragment is the entity's fully qualified name, and resolving it through getEObject
		// finds the same object.
		assertSame(dune, resource.getEObject(resource.getURIFragment(dune)));
	}

	@Test
	void editsThroughEmfLandInTheModelSpace() {
		EObject messiah = objects(lib, "books").get(1);
		set(dune, "name", "Dune (1965)");
		set(dune, "sequel", objects(lib, "books").get(2));
		dune.eUnset(dune.eClass().getEStructuralFeature("isbn"));
		// desert, spice, empire becomes desert, sand, spice, empire; remove(2) then drops spice,
		// leaving the list checked below.
		list(dune, "keywords").add(1, "sand");
		list(dune, "keywords").remove(2);
		objects(messiah, "authors").clear();
		EObject contact = create("Book");
		set(contact, "name", "Contact");
		// Adding a new book to the persisted library's containment list attaches it, so its entity
		// and name are written at once, as the fourth book.
		objects(lib, "books").add(contact);
		EObject branch = create("Library");
		set(branch, "name", "Branch");
		Resource resource = open();
		// Adding to the contents makes the branch a second root under nemf.resources, which is why
		// the later open sees two roots.
		resource.getContents().add(branch);

		assertEquals(Arrays.asList("Dune (1965)"), storedValues(dune, "name"));
		assertEquals(stored(lib, "books").get(2), stored(dune, "sequel").get(0));
		assertTrue(stored(dune, "isbn").isEmpty());
		assertEquals(Arrays.asList("desert", "sand", "empire"), storedValues(dune, "keywords"));
		assertTrue(stored(messiah, "authors").isEmpty());
		assertEquals(entity(contact), stored(lib, "books").get(3));
		assertEquals(Arrays.asList("Contact"), storedValues(contact, "name"));
		assertEquals(2, open().getContents().size());

		resource.getContents().remove(branch);
		// Removing the root detaches it, which deletes its entity from the model space, so a
		// lookup by its former name finds nothing.
		assertNull(framework.getTopmodel().getModelManager().getEntityByName(entity(branch).getFullyQualifiedName()));
		// A further fresh resource set shows that the edits were kept and the removed branch is
		// gone.
		Resource reopened = open();
		assertEquals(Arrays.asList(lib), reopened.getContents());
		EObject reread = objects(reopened.getContents().get(0), "books").get(0);
		assertEquals("Dune (1965)", get(reread, "name"));
		assertEquals(Arrays.asList("desert", "sand", "empire"), list(reread, "keywords"));
		assertEquals(4, objects(lib, "books").size());
	}

	@Test
	void listsKeepTheirOrderWhenEditedAtAnIndex() {
		EList<Object> keywords = list(dune, "keywords");
		// Trace: sand, desert, spice, empire; then worm at 2 gives sand, desert, worm, spice,
		// empire; then spacing guild is appended at the end.
		keywords.add(0, "sand");
		keywords.add(2, "worm");
		keywords.add("spacing guild");
		assertEquals(Arrays.asList("sand", "desert", "worm", "spice", "empire", "spacing guild"), storedValues(dune, "keywords"));
		// Removing index 1 drops desert, and index 4 is then spacing guild.
		keywords.remove(1);
		keywords.remove(4);
		assertEquals(Arrays.asList("sand", "worm", "spice", "empire"), keywords);
		keywords.clear();
		assertTrue(stored(dune, "keywords").isEmpty());
		assertTrue(keywords.isEmpty());
	}

	@Test
	void movesRelinkTheOrderAndKeepTheValueEntities() {
		EList<EObject> books = objects(lib, "books");
		List<IEntity> entities = stored(lib, "books");
		EObject cosmos = books.get(2);
		// EList.move takes the new position first: Cosmos goes from 2 to 0, giving Cosmos, Dune,
		// Messiah.
		assertSame(cosmos, books.move(0, 2));
		// Dune goes from 1 to 2, giving Cosmos, Messiah, Dune; the next move puts Cosmos at 1,
		// giving Messiah, Cosmos, Dune.
		books.move(2, 1);
		books.move(1, 0);
		assertEquals(Arrays.asList(entities.get(1), entities.get(2), entities.get(0)), stored(lib, "books"));
		assertEquals(Arrays.asList(books.get(0), cosmos, dune), objects(open().getContents().get(0), "books"));
		// A move relinks the existing entities; Dune keeps the entity it had at index 0.
		assertEquals(entities.get(0), entity(dune));
		assertEquals(Arrays.asList("Dune"), storedValues(dune, "name"));

		List<IEntity> keywords = stored(dune, "keywords");
		// Moving spice from 1 to 0 swaps the first two keyword value entities without creating new
		// ones.
		list(dune, "keywords").move(0, 1);
		assertEquals(Arrays.asList(keywords.get(1), keywords.get(0), keywords.get(2)), stored(dune, "keywords"));
		assertEquals(Arrays.asList("spice", "desert", "empire"), list(dune, "keywords"));
	}

	@Test
	void localValuesAndContainedObjectsAreStoredOnAttach() {
		EObject branch = create("Library");
		set(branch, "name", "Branch");
		EObject contact = create("Book");
		set(contact, "name", "Contact");
		set(contact, "genre", library.getEFactoryInstance().createFromString((EDataType) library.getEClassifier("Genre"), "SCIENCE"));
		list(contact, "keywords").addAll(Arrays.asList("radio", "vega"));
		objects(branch, "books").add(contact);
		objects(contact, "authors").add(objects(lib, "writers").get(1));
		// Until attached, the branch and its book hold their values locally and have no entity.
		assertNull(entity(branch));

		// Attaching the root adds its entity under nemf.resources, then writes its local values
		// and, through the containment, the book's values.
		open().getContents().add(branch);
		IEntity branchEntity = entity(branch);
		assertEquals("nemf.resources", branchEntity.getParent().getFullyQualifiedName());
		assertEquals(branchEntity, entity(contact).getParent());
		assertEquals(Arrays.asList(entity(contact)), stored(branch, "books"));
		assertEquals(Arrays.asList("radio", "vega"), storedValues(contact, "keywords"));
		assertEquals(Arrays.asList("SCIENCE"), storedValues(contact, "genre"));
		// A reference to an object that is already persisted is written as that object's existing
		// entity.
		assertEquals(Arrays.asList(entity(objects(lib, "writers").get(1))), stored(contact, "authors"));
		assertSame(branch, contact.eContainer());
		// Once persisted, the name is read back through the store and not from a local field.
		assertEquals("Contact", get(contact, "name"));
	}

	@Test
	void settingADataValueDeletesTheOldValueEntity() throws Exception {
		// The value entity that held 412 before the set.
		IEntity oldPages = stored(dune, "pages").get(0);
		set(dune, "pages", 500);
		assertEquals(Arrays.asList("500"), storedValues(dune, "pages"));
		// setting the value entity the feature holds keeps it
		IRelation pages = ViatraEMFManagersFactory.getInstance().getEMF2ViatraSynchronizer(framework).getIRelationForEStructuralFeature(dune.eClass().getEStructuralFeature("pages"));
		ViatraEMFManagersFactory.getInstance().getViatraEMFFrameworkManager(framework).vSet(entity(dune), pages, -1, stored(dune, "pages").get(0));
		assertEquals(Arrays.asList("500"), storedValues(dune, "pages"));
		// The replaced value entity is removed from Dune's entity and from the model space as a
		// whole.
		assertFalse(entity(dune).getContents().contains(oldPages));
		assertNull(framework.getTopmodel().getModelManager().getEntityByName(oldPages.getFullyQualifiedName()));
		// an enum literal is shared, so it stays
		IEntity fiction = stored(dune, "genre").get(0);
		set(dune, "genre", get(objects(lib, "books").get(2), "genre"));
		assertEquals(Arrays.asList("SCIENCE"), storedValues(dune, "genre"));
		assertNotNull(framework.getTopmodel().getModelManager().getEntityByName(fiction.getFullyQualifiedName()));
	}

	@Test
	void objectsAreFoundByTheirEntity() {
		ViatraObjectImpl sameEntity = (ViatraObjectImpl) create("Book");
		sameEntity.setRelatedViatraEntity(entity(dune));
		// Equality and hashing follow the entity, so a different object given Dune's entity counts
		// as Dune in a hash set.
		assertTrue(new HashSet<EObject>(Arrays.asList(dune)).contains(sameEntity));
		EList<EObject> books = objects(lib, "books");
		// A new book has no entity, so it matches nothing in the list, and the remove leaves the
		// three stored books as they were.
		EObject stranger = create("Book");
		assertEquals(-1, books.indexOf(stranger));
		assertEquals(-1, books.lastIndexOf(stranger));
		assertFalse(books.remove(stranger));
		assertEquals(3, stored(lib, "books").size());
	}

	@Test
	void streamsAreRefusedAndObjectsWithoutEntitiesReadEmpty() {
		// The instance importer throws for a stream and for a file that does not exist.
		assertThrows(VPMRuntimeException.class, () -> new EcoreInstanceImporter().process(new ByteArrayInputStream(new byte[0]), framework));
		assertThrows(VPMRuntimeException.class, () -> new EcoreInstanceImporter().processFile(dir.resolve("missing.xmi").toString(), framework));
		ViatraObjectImpl detached = (ViatraObjectImpl) create("Book");
		// Marked persisted but with no entity, the object reads through the store and gets null,
		// empty lists and unset features instead of local values.
		detached.setPersisted(true);
		assertNull(get(detached, "name"));
		assertTrue(list(detached, "keywords").isEmpty());
		assertEquals(0, list(detached, "keywords").toArray(new String[0]).length);
		assertFalse(detached.eIsSet(detached.eClass().getEStructuralFeature("sequel")));
	}
}
