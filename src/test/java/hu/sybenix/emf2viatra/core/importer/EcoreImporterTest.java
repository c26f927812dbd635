/*
 * Tests the metamodel import. Before each test a framework is opened with library.ecore imported,
 * which pulls in common.ecore through its references, and both packages are registered with EMF.
 * Imported elements are looked up by fully qualified name under nemf.packages and checked for
 * their types, supertypes, targets and links, and the two synchronizers are checked to map EMF
 * elements to entities and relations and to convert stored strings back to values. ecore() writes
 * small metamodel files whose packages are not registered, for the cases that should give nothing
 * or fail.
 */
package hu.sybenix.emf2viatra.core.importer;

import static org.junit.jupiter.api.Assertions.*;

import hu.sybenix.emf2viatra.Host;
import hu.sybenix.emf2viatra.core.managers.EMF2ViatraSynchronizer;
import hu.sybenix.emf2viatra.core.managers.EMFCoreRelConst;
import hu.sybenix.emf2viatra.core.managers.ViatraEMFManagersFactory;
import hu.sybenix.emf2viatra.core.managers.Viatra2EMFSynchronizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.viatra2.core.IEntity;
import org.eclipse.viatra2.core.IModelElement;
import org.eclipse.viatra2.core.IModelManager;
import org.eclipse.viatra2.core.IRelation;
import org.eclipse.viatra2.errors.VPMRuntimeException;
import org.eclipse.viatra2.framework.IFramework;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EcoreImporterTest {
	@TempDir
	Path dir;
	IFramework framework;
	IModelManager manager;

	@BeforeEach
	void importLibrary() throws Exception {
		framework = Host.openLibrary(dir);
		manager = framework.getTopmodel().getModelManager();
	}

	/** Writes a metamodel file with the given classifiers; its package is registered nowhere. */
	private String ecore(String name, String classifiers) throws Exception {
		// The package name is used for the file name, the name attribute and the end of the nsURI;
		// the path of the written file is returned.
		return Files.writeString(dir.resolve(name + ".ecore"), "<ecore:EPackage xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ecore=\"http://www.eclipse.org/emf/2002/Ecore\""
				+ " name=\"" + name + "\" nsURI=\"http://example.org/" + name + "\">" + classifiers + "</ecore:EPackage>").toString();
	}

	private IModelElement get(String name) {
		IModelElement element = manager.getElementByName(name);
		// The name is the failure message, so a missing element shows which lookup failed.
		assertNotNull(element, name);
		return element;
	}

	@Test
	void importsClassesFeaturesAndSupertypes() {
		IEntity book = (IEntity) get("nemf.packages.library.Book");
		assertTrue(book.isInstanceOf(get("nemf.ecore.EClass")));
		IRelation keywords = (IRelation) get("nemf.packages.library.Book.keywords");
		assertTrue(keywords.isInstanceOf(get("nemf.ecore.EClass.EAttribute")));
		// The many-valued keywords relation is ordered, while the single-valued sequel is not.
		assertTrue(keywords.isSupertypeOf(get("nemf.ecore.EObject.orderedRelation")));
		assertFalse(((IRelation) get("nemf.packages.library.Book.sequel")).isSupertypeOf(get("nemf.ecore.EObject.orderedRelation")));
		// the supertype comes from common.ecore, pulled in by a reference
		assertTrue(get("nemf.packages.common.Item").isSubtypeOf(book));
		IRelation books = (IRelation) get("nemf.packages.library.Library.books");
		assertEquals(get("nemf.packages.library.Book"), books.getTo());
		// The containment flag is stored as one relation whose target is the boolean true entity.
		assertEquals(1, books.getAllRelationTargetByType(get("nemf.ecore.EClass.EReference.containment")).size());
		assertTrue(books.getAllRelationTargetByType(get("nemf.ecore.EClass.EReference.containment")).contains(get("datatypes.Boolean.true")));
	}

	@Test
	void deferredAttributesAndReferencesReachTheOtherFile() {
		IRelation price = (IRelation) get("nemf.packages.library.Book.price");
		// An attribute typed by a data type from the other file gets that type as its target.
		assertEquals(get("nemf.packages.common.Money"), price.getTo());
		assertTrue(price.isInstanceOf(get("nemf.ecore.EClass.EAttribute")));
		IRelation publisher = (IRelation) get("nemf.packages.library.Library.publisher");
		assertEquals(get("nemf.packages.common.Publisher"), publisher.getTo());
		assertTrue(publisher.isInstanceOf(get("nemf.ecore.EClass.EReference")));
	}

	@Test
	void oppositesAreLinkedOnceEachWay() {
		IModelElement eOpposite = get("nemf.ecore.EClass.EReference.eOpposite");
		IRelation authors = (IRelation) get("nemf.packages.library.Book.authors");
		IRelation books = (IRelation) get("nemf.packages.library.Writer.books");
		// Each side has exactly one eOpposite link in each direction, so linking the pair from
		// both ends does not duplicate it.
		assertEquals(1, authors.getAllRelationFromByType(eOpposite).size());
		assertEquals(books, authors.getAllRelationTargetByType(eOpposite).iterator().next());
		assertEquals(1, books.getAllRelationFromByType(eOpposite).size());
		assertEquals(authors, books.getAllRelationTargetByType(eOpposite).iterator().next());
	}

	@Test
	void enumLiteralsAreInstancesOfTheirEnum() {
		IEntity genre = (IEntity) get("nemf.packages.library.Genre");
		IEntity science = (IEntity) get("nemf.packages.library.Genre.SCIENCE");
		assertEquals("SCIENCE", science.getValue());
		assertTrue(science.isInstanceOf(genre));
		assertTrue(science.isInstanceOf(get("nemf.ecore.datatypes.EEnumLiteral")));
		EEnum eGenre = (EEnum) EPackage.Registry.INSTANCE.getEPackage("http://example.org/library").getEClassifier("Genre");
		EMF2ViatraSynchronizer emf2Viatra = ViatraEMFManagersFactory.getInstance().getEMF2ViatraSynchronizer(framework);
		// Looking up the EMF literal finds the entity the import made, not a new one.
		assertEquals(science, emf2Viatra.getIEntityForEEnumLiteral(eGenre, eGenre.getEEnumLiteral("SCIENCE")));
	}

	@Test
	void synchronizersFindAndConvertWhatWasImported() throws Exception {
		EPackage library = EPackage.Registry.INSTANCE.getEPackage("http://example.org/library");
		EClass book = (EClass) library.getEClassifier("Book");
		EMF2ViatraSynchronizer emf2Viatra = ViatraEMFManagersFactory.getInstance().getEMF2ViatraSynchronizer(framework);
		Viatra2EMFSynchronizer viatra2EMF = ViatraEMFManagersFactory.getInstance().getViatra2EMFSynchronizer(framework);
		assertEquals(get("nemf.packages.library.Book"), emf2Viatra.getIEntityForEClass(book));
		// an inherited feature is found on the class that declares it
		IRelation name = emf2Viatra.getIRelationForEStructuralFeature(book.getEStructuralFeature("name"));
		// The relation for an inherited feature starts at Item, the class that declares it, not at
		// Book.
		assertEquals(get("nemf.packages.common.Item"), name.getFrom());
		IRelation pages = emf2Viatra.getIRelationForEStructuralFeature(book.getEStructuralFeature("pages"));
		assertEquals(book.getEStructuralFeature("pages"), viatra2EMF.getEStructuralFeatureForIRelation(pages));
		// Strings are converted by the target type: "42" becomes an Integer for the int pages
		// type, Money gives a BigDecimal whose scale must match, since BigDecimal.equals compares
		// it, and ISBN stays a string.
		assertEquals(42, viatra2EMF.createObjectForValueWithType("42", (IEntity) pages.getTo()));
		assertEquals(new BigDecimal("9.50"), viatra2EMF.createObjectForValueWithType("9.50", (IEntity) get("nemf.packages.common.Money")));
		assertEquals("978-0", viatra2EMF.createObjectForValueWithType("978-0", (IEntity) get("nemf.packages.library.ISBN")));
		// A relation of the Ecore metamodel itself has no EMF feature to map to.
		assertNull(viatra2EMF.getEStructuralFeatureForIRelation((IRelation) get("nemf.ecore.EClass.EReference.containment")));
		assertNotNull(ViatraEMFManagersFactory.getInstance().getEMFcoreMetamodelManager(framework).getIRelationForEcoreElement(EMFCoreRelConst.ECORE_ECLASSIFIER_INSTANCECLASSNAME));
		// a package that EMF does not know converts to nothing
		new EcoreImporter().processFile(ecore("loose", "<eClassifiers xsi:type=\"ecore:EEnum\" name=\"Colour\"><eLiterals name=\"RED\"/></eClassifiers>"
				+ "<eClassifiers xsi:type=\"ecore:EClass\" name=\"Thing\"/>"), framework);
		assertNull(viatra2EMF.getObjectForIEntity((IEntity) get("nemf.packages.loose.Colour.RED")));
		assertNull(viatra2EMF.getEClassForIEntity((IEntity) get("nemf.packages.loose.Thing")));
	}

	@Test
	void streamsImportNothingAndFailedImportsThrow() throws Exception {
		// A separate framework with no package imported, so the check that nemf.packages is empty
		// below means something.
		IFramework fresh = Host.openModel(dir.resolve("fresh"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured because importing a stream prints a message instead of
		// throwing; the finally block puts it back even if process throws.
		System.setOut(new PrintStream(printed));
		try {
			new EcoreImporter().process(new ByteArrayInputStream(new byte[0]), fresh);
		} finally {
			System.setOut(out);
		}
		assertEquals("InputStream not supported.", printed.toString().trim());
		assertThrows(VPMRuntimeException.class, () -> new EcoreImporter().processFile(dir.resolve("missing.ecore").toString(), fresh));
		// Neither the stream nor the missing file left a package behind.
		assertTrue(fresh.getTopmodel().getModelManager().getEntityByName("nemf.packages").getContents().isEmpty());
		// a supertype in a file that is not there
		String broken = ecore("broken", "<eClassifiers xsi:type=\"ecore:EClass\" name=\"Orphan\" eSuperTypes=\"gone.ecore#//Item\"/>");
		// A supertype that points to a file that does not exist makes the import throw.
		assertThrows(VPMRuntimeException.class, () -> new EcoreImporter().processFile(broken, fresh));
	}
}
