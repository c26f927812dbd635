/*
 * Imports a library model into a fresh VIATRA2 framework before each test, takes the EMF objects
 * the importer's resource holds, and hangs a recording adapter on six of them. Each test then
 * changes the model space through IModelManager or ViatraEMFFrameworkManager and checks the EMF
 * notifications that arrive: event type, notifier, feature, old and new value, and position. The
 * helpers turn an EObject and a feature name into the entity and relation type that stand for them
 * in the model space. All adapters write into one shared list, which only() drains one entry at a
 * time, so each check covers just the changes made since the last drain.
 */
package hu.sybenix.emf2viatra.core.listener;

import static org.junit.jupiter.api.Assertions.*;

import hu.sybenix.emf2viatra.Host;
import hu.sybenix.emf2viatra.core.eresource.InternalViatraObject;
import hu.sybenix.emf2viatra.core.importer.EcoreInstanceImporter;
import hu.sybenix.emf2viatra.core.managers.EMF2ViatraSynchronizer;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFFrameworkManager;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFManagersFactory;
import hu.sybenix.emf2viatra.core.managers.Viatra2EMFSynchronizer;

import hu.sybenix.emf2viatra.utils.AdaptingAdapter;
import hu.sybenix.emf2viatra.utils.TestAdapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.viatra2.core.EDeleteSemantics;
import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelManager;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.framework.IFramework;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Changes the model space the way a transformation would and reads what reaches the adapters of
 * the objects that the imported resource holds.
 */
class ViatraListenerTest {
	/**
	 * JUnit supplies a new empty directory for each test, and importLibrary hands it to
	 * Host.openLibrary.
	 */
	@TempDir
	Path dir;
	IFramework framework;
	IModelManager manager;
	ViatraEMFFrameworkManager vManager;
	EMF2ViatraSynchronizer emf2Viatra;
	Viatra2EMFSynchronizer viatra2EMF;
	/**
	 * The library root, its first three books and its first two writers, taken by list position,
	 * so the tests depend on the order in library.xmi.
	 */
	EObject lib, dune, messiah, cosmos, herbert, sagan;
	/**
	 * Notifications from every watched adapter in arrival order. JUnit Jupiter makes a new test
	 * instance per test by default, so the list starts empty.
	 */
	final List<Notification> received = new ArrayList<Notification>();

	@BeforeEach
	void importLibrary() throws Exception {
		framework = Host.openLibrary(dir);
		// The instance import writes into the framework just opened. The three managers below are
		// looked up from the factory singleton by that framework.
		new EcoreInstanceImporter().processFile(Host.resource("library.xmi"), framework);
		manager = framework.getTopmodel().getModelManager();
		vManager = ViatraEMFManagersFactory.getInstance().getViatraEMFFrameworkManager(framework);
		emf2Viatra = ViatraEMFManagersFactory.getInstance().getEMF2ViatraSynchronizer(framework);
		viatra2EMF = ViatraEMFManagersFactory.getInstance().getViatra2EMFSynchronizer(framework);
		// the importer's resource is the one the root was stored through
		lib = (EObject) viatra2EMF.getObjectForIEntity((IEntity) manager.getEntityByName("nemf.resources").getContents().iterator().next());
		EList<EObject> books = objects(lib, "books");
		dune = books.get(0);
		messiah = books.get(1);
		cosmos = books.get(2);
		herbert = objects(lib, "writers").get(0);
		sagan = objects(lib, "writers").get(1);
		// Adapters are added only after the import, so nothing sent while loading reaches
		// received. Objects outside this array, such as the third writer, are not watched.
		for (EObject object : new EObject[] { lib, dune, messiah, cosmos, herbert, sagan }) {
			watch(object);
		}
	}

	/**
	 * Each call adds another recorder, so watching the same object twice would record each of its
	 * notifications twice.
	 */
	void watch(EObject object) {
		object.eAdapters().add(new AdapterImpl() {
			@Override
			public void notifyChanged(Notification notification) {
				received.add(notification);
			}
		});
	}

	/**
	 * The lookup is by name on the object's own EClass, and an unknown name gives null.
	 */
	static EStructuralFeature feature(EObject object, String name) {
		return object.eClass().getEStructuralFeature(name);
	}

	@SuppressWarnings("unchecked")
	static EList<EObject> objects(EObject object, String feature) {
		return (EList<EObject>) object.eGet(feature(object, feature));
	}

	IEntity entity(EObject object) {
		return ((InternalViatraObject) object).getRelatedViatraEntity();
	}

	IRelation type(EObject object, String feature) {
		return emf2Viatra.getIRelationForEStructuralFeature(feature(object, feature));
	}

	/**
	 * Scans the relations of the feature's type that leave the object's entity and returns the one
	 * whose target is the value vGet gives at index. For example, after vAdd at 2,
	 * relation(cosmos, "authors", 2) is the link to herbert's entity. Index -1 is used for
	 * single-valued features. Returns null when no relation points at that target.
	 */
	IRelation relation(EObject object, String feature, int index) {
		for (IRelation relation : entity(object).getAllRelationFromByType(type(object, feature))) {
			if (relation.getTo().equals(vManager.vGet(entity(object), type(object, feature), index))) {
				return relation;
			}
		}
		return null;
	}

	/**
	 * Fails, printing the whole list, unless exactly one notification has arrived. It then removes
	 * that one, so the next call sees only later changes.
	 */
	Notification only() {
		assertEquals(1, received.size(), received.toString());
		Notification notification = received.remove(0);
		return notification;
	}

	/**
	 * A position of -1 is Notification.NO_INDEX, the value EMF uses for single-valued features.
	 */
	void assertNotification(Notification notification, int type, EObject notifier, String feature, Object oldValue, Object newValue, int position) {
		assertEquals(type, notification.getEventType());
		assertSame(notifier, notification.getNotifier());
		assertEquals(feature(notifier, feature), notification.getFeature());
		assertEquals(oldValue, notification.getOldValue());
		assertEquals(newValue, notification.getNewValue());
		assertEquals(position, notification.getPosition());
	}

	@Test
	void modelSpaceChangesReachTheAdaptersAsNotifications() throws Exception {
		manager.setValue(vManager.vGet(entity(dune), type(dune, "name"), -1), "Dune Revised");
		assertNotification(only(), Notification.SET, dune, "name", "Dune", "Dune Revised", -1);

		// only() below checks that there is one notification after both calls, so the untyped
		// relation alone sends nothing. The SET comes when the relation is typed as sequel.
		IRelation sequel = manager.newRelation(entity(messiah), entity(cosmos));
		manager.newInstanceOf(type(messiah, "sequel"), sequel);
		assertNotification(only(), Notification.SET, messiah, "sequel", null, cosmos, -1);

		manager.deleteElement(sequel, EDeleteSemantics.DELETE_SEMANTICS_BRANCH_FORCE);
		assertNotification(only(), Notification.UNSET, messiah, "sequel", cosmos, null, -1);

		// The ADD keeps index 2. The next step finds the same relation by that index and expects
		// REMOVE at 2.
		vManager.vAdd(entity(cosmos), type(cosmos, "authors"), 2, entity(herbert));
		assertNotification(only(), Notification.ADD, cosmos, "authors", null, herbert, 2);

		manager.deleteElement(relation(cosmos, "authors", 2), EDeleteSemantics.DELETE_SEMANTICS_BRANCH_FORCE);
		assertNotification(only(), Notification.REMOVE, cosmos, "authors", herbert, null, 2);
		// After all these changes, the EMF view still reads the name set at the start.
		assertEquals("Dune Revised", dune.eGet(feature(dune, "name")));
	}

	@Test
	void valueSetInAListCarriesItsPosition() throws Exception {
		// Keywords[1] held "spice". A value change inside a many-valued attribute is a SET that
		// carries the list index.
		manager.setValue(vManager.vGet(entity(dune), type(dune, "keywords"), 1), "melange");
		assertNotification(only(), Notification.SET, dune, "keywords", "spice", "melange", 1);
	}

	@Test
	void retargetedAndMovedRelationsAreSets() throws Exception {
		manager.setRelationTo(relation(dune, "sequel", -1), entity(cosmos));
		assertNotification(only(), Notification.SET, dune, "sequel", messiah, cosmos, -1);

		// Retargeting one entry of a list keeps its position (1). Its old value is the third
		// writer, which was cosmos's second author.
		manager.setRelationTo(relation(cosmos, "authors", 1), entity(herbert));
		assertNotification(only(), Notification.SET, cosmos, "authors", objects(lib, "writers").get(2), herbert, 1);

		// Moving the relation's source gives two notifications in a checked order: first the new
		// owner's SET, then dune's UNSET.
		manager.setRelationFrom(relation(dune, "sequel", -1), entity(messiah));
		assertEquals(2, received.size(), received.toString());
		assertNotification(received.get(0), Notification.SET, messiah, "sequel", null, cosmos, -1);
		assertNotification(received.get(1), Notification.UNSET, dune, "sequel", cosmos, null, -1);
	}

	@Test
	void valueEntitiesTypedOrDeletedUnderAFeature() throws Exception {
		// The value entity sits under messiah and is linked by a typed isbn relation, yet nothing
		// is sent. The SET arrives only when the entity itself is typed as ISBN, so both typings
		// are needed.
		IEntity isbn = manager.newEntity("isbn", entity(messiah));
		manager.setValue(isbn, "978-0");
		manager.newInstanceOf(type(messiah, "isbn"), manager.newRelation(entity(messiah), isbn));
		assertTrue(received.isEmpty());
		manager.newInstanceOf(manager.getEntityByName("nemf.packages.library.ISBN"), isbn);
		assertNotification(only(), Notification.SET, messiah, "isbn", null, "978-0", -1);

		manager.deleteElement(vManager.vGet(entity(dune), type(dune, "isbn"), -1), EDeleteSemantics.DELETE_SEMANTICS_BRANCH_FORCE);
		assertNotification(only(), Notification.UNSET, dune, "isbn", "978-0441013593", null, -1);

		// Deleting keywords entry 2 is a REMOVE of "empire" at position 2. Deleting the single
		// isbn value above is an UNSET instead.
		manager.deleteElement(vManager.vGet(entity(dune), type(dune, "keywords"), 2), EDeleteSemantics.DELETE_SEMANTICS_BRANCH_FORCE);
		assertNotification(only(), Notification.REMOVE, dune, "keywords", "empire", null, 2);
	}

	@Test
	void ownChangesAndOtherElementsAreNotNotified() throws Exception {
		dune.eSet(feature(dune, "pages"), 500);
		objects(messiah, "authors").add(sagan);
		// only the notifications EMF itself sends: pages, then authors and its opposite
		assertEquals(3, received.size(), received.toString());
		// Only the pages notification is checked field by field. The count alone shows that the
		// model space sends nothing back for changes made through EMF.
		assertNotification(received.get(0), Notification.SET, dune, "pages", 412, 500, -1);

		received.clear();
		// The stray book is made in the model space but never added to lib's books, and it is
		// watched only after its name is set. The two later changes to it must produce no
		// notification.
		IEntity stray = vManager.createEObject(manager.getEntityByName("nemf.packages.library.Book"));
		vManager.vSet(stray, type(dune, "name"), -1, vManager.createData(manager.getEntityByName("nemf.ecore.datatypes.EString"), "Stray"));
		watch((EObject) viatra2EMF.getObjectForIEntity(stray));
		manager.setValue(vManager.vGet(stray, type(dune, "name"), -1), "Found");
		vManager.vAdd(stray, type(dune, "keywords"), 0, vManager.createData(manager.getEntityByName("nemf.ecore.datatypes.EString"), "lost"));
		assertTrue(received.isEmpty(), received.toString());
	}

	@Test
	void aSecondResourceOnTheModelNotifiesOnce() throws Exception {
		// Loads the model's current file again through a plain ResourceSetImpl. received is
		// cleared so that anything sent while loading is ignored.
		EObject opened = new ResourceSetImpl().getResource(URI.createFileURI(framework.getCurrentFilename()), true).getContents().get(0);
		// The test never watches book, so its notifications reach received only through an adapter
		// it already carries. Each change must arrive exactly once.
		EObject book = objects(opened, "books").get(0);
		received.clear();
		manager.setValue(vManager.vGet(entity(book), type(book, "name"), -1), "Dune Revised");
		assertNotification(only(), Notification.SET, book, "name", "Dune", "Dune Revised", -1);

		book.eSet(feature(book, "pages"), 500);
		assertNotification(only(), Notification.SET, book, "pages", 412, 500, -1);
	}

	@Test
	void tracingAdaptersPrintNotificationsAndFollowNewObjects() throws Exception {
		// The two tracing adapters print to System.out, which is swapped for a buffer. The finally
		// block restores it even if a step throws.
		lib.eAdapters().add(new AdaptingAdapter());
		lib.eAdapters().add(new TestAdapter());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		EObject contact;
		try {
			IEntity book = vManager.createEObject(manager.getEntityByName("nemf.packages.library.Book"));
			vManager.vAdd(entity(lib), type(lib, "books"), 3, book);
			// This is read right after vAdd, so the new entity already has its EMF object at
			// books[3].
			contact = objects(lib, "books").get(3);
			vManager.vSet(book, type(dune, "name"), -1, vManager.createData(manager.getEntityByName("nemf.ecore.datatypes.EString"), "Contact"));
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		assertTrue(text.contains("\tType: Add") && text.contains("\tPosition: 3"), text);
		assertTrue(text.contains("\tType: SET") && text.contains("\tNew Value: Contact"), text);
		// Counts the pieces of the split minus one, which gives the number of printed headers: one
		// for the add and one for the name SET.
		assertEquals(2, text.split("EMF Notification is occured!").length - 1, text);
		// The test never gave contact any adapters, so these two came with the new object. Both
		// must be present, in the same order as on lib.
		assertEquals(2, contact.eAdapters().size(), contact.eAdapters().toString());
		assertTrue(contact.eAdapters().get(0) instanceof AdaptingAdapter);
		assertTrue(contact.eAdapters().get(1) instanceof TestAdapter);
	}
}
