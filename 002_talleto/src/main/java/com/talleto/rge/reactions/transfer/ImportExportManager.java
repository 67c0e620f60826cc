/*
 * Exports the knowledge-base entities to a zip archive and restores them from one through a JPA
 * EntityManager. Export writes a version.txt signature entry and then one entry per entity, named
 * alias-counter.xml and holding that entity's pack() text, going through thirteen entity kinds in
 * a fixed order and paging each with named queries. Import reads the entries in archive order,
 * rebuilds each entity with expand(), and either persists it or merges an existing molecule with
 * the same hash in its place. It records old-to-new id mappings, in DanglingReference rows when
 * clearExisting is set and in an in-memory table otherwise. A second pass then links owning and
 * referenced entities through type-specific helpers, and progress and cancellation go through an
 * IProgressListener, with a logging-only listener used when none is given.
 */
package com.talleto.rge.reactions.transfer;

import com.talleto.craft.CraftCommons;
import com.talleto.craft.dialogs.DBLoginDialog;
import com.talleto.interfaces.IExportableImportable;
import com.talleto.interfaces.IProgressListener;
import com.talleto.rge.reactions.persistence.PersistentIgnorableMolecule;
import com.talleto.rge.reactions.persistence.PersistentLikelihoodCategory;
import com.talleto.rge.reactions.persistence.PersistentLikelihoodModel;
import com.talleto.rge.reactions.persistence.PersistentLiteratureReference;
import com.talleto.rge.reactions.persistence.PersistentMolecule;
import com.talleto.rge.reactions.persistence.PersistentReaction;
import com.talleto.rge.reactions.persistence.PersistentReactionBioticCondition;
import com.talleto.rge.reactions.persistence.PersistentReactionCompartment;
import com.talleto.rge.reactions.persistence.PersistentReactionComponent;
import com.talleto.rge.reactions.persistence.PersistentReactionOxygenCondition;
import com.talleto.rge.reactions.persistence.PersistentReactionRule;
import com.talleto.rge.reactions.persistence.PersistentReactionSpecies;
import com.talleto.rge.reactions.persistence.PersistentReactionType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.Base64;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Holds only static members; the abstract modifier and the private constructor keep it from being
 * instantiated.
 */
public abstract class ImportExportManager {

	private static final Logger log = Logger.getLogger(ImportExportManager.class);
	/**
	 * Written both as the zip comment and as the version.txt entry, and compared for exact
	 * equality on import, so changing this text makes every existing archive fail with a signature
	 * mismatch.
	 */
	private final static String signature = "CRAFT KnowledgeBase v.1.0 (c) Example Labs $Revision: 881 $";
	// entities with possible cross references between each other
	public final static Hashtable<String, Class<? extends IExportableImportable>> aliasLookup = new Hashtable<String, Class<? extends IExportableImportable>>();
	static {
		// Each key becomes the prefix of an entry name, and import recovers it by splitting the
		// name at the first "-", so a key must not contain "-". getAlias searches in reverse, so
		// each class should appear under one key only.
		aliasLookup.put("type", PersistentReactionType.class);
		aliasLookup.put("rule", PersistentReactionRule.class);
		aliasLookup.put("example", PersistentReaction.class);
		aliasLookup.put("component", PersistentReactionComponent.class);
		aliasLookup.put("model", PersistentLikelihoodModel.class);
		aliasLookup.put("category", PersistentLikelihoodCategory.class);
		aliasLookup.put("biotic", PersistentReactionBioticCondition.class);
		aliasLookup.put("oxygen", PersistentReactionOxygenCondition.class);
		aliasLookup.put("compartment", PersistentReactionCompartment.class);
		aliasLookup.put("species", PersistentReactionSpecies.class);
		aliasLookup.put("molecule", PersistentMolecule.class);
		aliasLookup.put("ignorable", PersistentIgnorableMolecule.class);
		aliasLookup.put("reference", PersistentLiteratureReference.class);
	}

	public final static String ID_ALIAS = "id";
	public final static String NAME_ALIAS = "name";
	public final static String COMMENT_ALIAS = "comment";
	public final static String CML_ALIAS = "cml";
	public final static String REACTION_EXAMPLES_ALIAS = "reaction-examples";
	public final static String REACTION_RULES_ALIAS = "reaction-rules";
	public final static String SPEC_REF_ALIAS = "spec-ref";
	public final static String COEFF_ALIAS = "coeff";

	public final static String HASH_CODE_ALIAS = "hashcode";
	public final static String VALUE_ALIAS = "value";
	public final static String REFERENCE_ALIAS = "reference";
	public final static String ROLE_ALIAS = "role";
	public final static String CDK_MOLECULE_ALIAS = "cdk-molecule";

	@SuppressWarnings("deprecation")
	public static final void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// we couldn't set the look and feel - unlikely but not critical
		}

		// Logging is configured from a resource on the classpath rather than from a file path.
		PropertyConfigurator
				.configure(ImportExportManager.class.getResource("/com/talleto/craft/resources/log4j.conf"));
		if (args.length == 1) {
			try {

				restoreDatabase(new ZipFile(args[0]), true, setupDefaultListener());
			} catch (Exception e) {
				// Failures, including a missing or unreadable archive, surface only as an error
				// dialog showing the root-cause message.
				JOptionPane.showMessageDialog(null, "Import failed:\n"
						+ CraftCommons.getInstance().getRootCauseExceptionMessage(e, ""), "Import database",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Does a linear scan over the keys and returns the first alias mapped to exactly this class,
	 * or null if none is.
	 */
	public final static String getAlias(Class<? extends IExportableImportable> clz) {
		for (Enumeration<String> aliases = aliasLookup.keys(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			if (aliasLookup.get(alias).equals(clz))
				return alias;
		}
		return null;
	}

	/**
	 * Returns null for an alias with no registered class.
	 */
	public final static Class<? extends IExportableImportable> getClass(String alias) {
		return aliasLookup.get(alias);
	}

	/**
	 * Java-serializes the container into memory with ObjectOutputStream and Base64-encodes the
	 * bytes. The container and everything it reaches must be Serializable, otherwise writeObject
	 * throws an IOException, which is logged and rethrown wrapped in a RuntimeException.
	 */
	public final static String molToString(IAtomContainer m) {
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		String error = "Error serializing the molecule";
		Exception ex = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(m);
			// Closing flushes the object stream's buffered block data into baos; reading
			// toByteArray before this could return an incomplete stream.
			oos.close();
			return Base64.encodeBytes(baos.toByteArray());
		} catch (IOException e) {
			log.error(error, e);
			ex = e;
		} finally {
			try {
				oos.close();
			} catch (IOException e) {
				log.error(error, e);
				ex = e;
			}
		}
		if (null != ex)
			throw new RuntimeException(error, ex);
		return null;
	}

	/**
	 * Inverse of molToString: Base64-decodes the text, deserializes one object and casts it to
	 * IAtomContainer. A ClassNotFoundException or IOException is logged and rethrown wrapped in a
	 * RuntimeException, and a stream holding some other type fails the cast.
	 */
	public final static IAtomContainer molFromString(String s) {
		IAtomContainer res = null;
		ObjectInputStream ois = null;
		String error = "Error serializing the molecule";
		Exception ex = null;
		try {
			IAtomContainer m = null;
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(s));
			ois = new ObjectInputStream(bais);
			m = (IAtomContainer) ois.readObject();
			ois.close();
			return m;
		} catch (ClassNotFoundException e) {
			log.error(error, e);
			ex = e;
		} catch (IOException e) {
			log.error(error, e);
			ex = e;
		} finally {
			try {
				if (null != ois)
					ois.close();
			} catch (IOException e) {
				log.error(error, e);
				ex = e;
			}
		}
		if (null != ex)
			throw new RuntimeException(error, ex);
		return res;
	}

	/**
	 * Fallback listener: sends each progress call to the debug log and logMessage to the error
	 * log, and never asks for termination, so an operation using it cannot be cancelled.
	 */
	private static IProgressListener setupDefaultListener() {
		return new IProgressListener() {

			@Override
			public void stepsToComplete(int steps) {
				log.debug("Total steps to complete: "+steps);
			}

			@Override
			public void currentStep(int value) {
				log.debug("Performing step "+value);
			}

			@Override
			public void currentStepDescription(String descr) {
				log.debug(descr);
			}

			@Override
			public void currentStepMaxValue(int maxValue) {
				log.debug("Current step max value: "+maxValue);
			}

			@Override
			public void currentStepProgress(int value) {
				log.debug("Current step progress: "+value);
			}

			@Override
			public void totalProgress(int value) {
				log.debug("Total progress: "+value);
			}

			@Override
			public void totalProgressMaxValue(int maxValue) {
				log.debug("Maximal total progress"+maxValue);
			}

			@Override
			public boolean shouldTerminate() {
				return false;
			}

			@Override
			public void logMessage(String msg) {
				log.error(msg);
			}
		};
	}

	/**
	 * Asks for a target file and returns false without writing anything if the dialog is not
	 * approved. Otherwise it streams all thirteen entity kinds into the archive and returns true
	 * only when every kind was written and the archive closed normally.
	 */
	public final static boolean dumpDatabase(IProgressListener listener) {
		boolean res = false;
		final IProgressListener realListener = null != listener ? listener : setupDefaultListener();
		final EntityManager em = DBLoginDialog.initEntityManager();
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Specify output file name");
		fc.setFileFilter(new DbDumpFileFilter());
		fc.setApproveButtonText("Export");
		int rc = fc.showSaveDialog(null);
		ZipOutputStream zos = null;
		if (rc == JFileChooser.APPROVE_OPTION) {
			realListener.stepsToComplete(12);
			// The total progress maximum is the sum of all thirteen COUNT queries, which matches
			// the one totalProgress call that dumpEntities makes per written entity.
			realListener.totalProgressMaxValue(countExportableRecords(em));
			// The counter is static so that successive dumpEntities calls keep adding to it; it is
			// reset here so a second export in the same JVM starts again from zero.
			totalExportProgress = 0;
			int current = 0;
			try {
				File selected = fc.getSelectedFile();
				// The check is case-insensitive, so "kb" becomes "kb.jex" while "KB.JEX" is kept
				// as it is.
				if (!selected.getName().toLowerCase().endsWith(".jex"))
					selected = new File(selected.getAbsolutePath() + ".jex");
				zos = new ZipOutputStream(new FileOutputStream(selected));
				Date now = new Date();
				// The zip comment carries the signature, the export time and the JDBC URL of the
				// current configuration for people reading the archive; import checks only the
				// version.txt entry.
				zos.setComment(signature + "\n\nExported on " + now.toString() + "\n\n" + "Database URL:\t"
						+ DBLoginDialog.getCurrentConfig().getProperty("hibernate.connection.url"));
				log.info("Export started:" + now.toString() + "\n" + "Database URL:\t"
						+ DBLoginDialog.getCurrentConfig().getProperty("hibernate.connection.url"));
				// Written before any data entry; ZipFile lists entries in write order, so on
				// import a signature mismatch stops the restore before any entity is stored.
				zos.putNextEntry(new ZipEntry("version.txt"));
				zos.write(signature.getBytes("utf-8"));
				zos.closeEntry();

				// Each block reports the step, checks for cancellation and then dumps one kind.
				// The first import pass accepts this order or any other, because a reference to a
				// not-yet-imported entity leaves a placeholder that the entity's own import later
				// overwrites.
				realListener.currentStep(current);
				realListener.currentStepDescription("Exporting ignorable product molecules");
				if (realListener.shouldTerminate()) {
					log.warn("Export cancelled");
					// InterruptedException serves here as the cancellation signal; it is caught
					// below and the method returns false, and the partly written archive stays on
					// disk once finally has closed it.
					throw new InterruptedException("Export cancelled");
				}
				dumpEntities(em, zos, realListener, PersistentIgnorableMolecule.class, "PersistentIgnorableMolecule.LOAD_ALL", "PersistentIgnorableMolecule.COUNT");
				current++;

				realListener.currentStep(current);
				realListener.currentStepDescription("Exporting molecules");
				if (realListener.shouldTerminate())
					throw new InterruptedException("Export cancelled");
				dumpEntities(em, zos, realListener, PersistentMolecule.class, "PersistentMolecule.LOAD_ALL", "PersistentMolecule.COUNT");
				current++;

				realListener.currentStep(current);
				realListener.currentStepDescription("Exporting likelihood categories");
				if (realListener.shouldTerminate())
					throw new InterruptedException("Export cancelled");
				dumpEntities(em, zos, realListener, PersistentLikelihoodCategory.class, "PersistentLikelihoodCategory.LOAD_ALL", "PersistentLikelihoodCategory.COUNT");
				current++;

				realListener.currentStep(current);
				realListener.currentStepDescription("Exporting likelihood models");
				if (realListener.shouldTerminate())
					throw new InterruptedException("Export cancelled");
				dumpEntities(em, zos, realListener, PersistentLikelihoodModel.class, "PersistentLikelihoodModel.LOAD_ALL", "PersistentLikelihoodModel.COUNT");
				current++;

				realListener.currentStep(current);
				realListener.currentStepDescription("Exporting example reaction components");
				if (realListener.shouldTerminate())
					throw new InterruptedException("Export cancelled");
				dumpEntities(em, zos, realListener, PersistentReactionComponent.class, "PersistentReactionComponent.LOAD_ALL", "PersistentReactionComponent.COUNT");
				current++;

				realListener.currentStep(current);
				realListener.currentStepDescription("Exporting example reactions");
				if (realListener.shouldTerminate())
					throw new InterruptedException("Export cancelled");
				dumpEntities(em, zos, realListener, PersistentReaction.class, "PersistentReaction.LOAD_ALL", "PersistentReaction.COUNT");
				current++;

				realListener.currentStep(current);
				realListener.currentStepDescription("Exporting biotic conditions");
				if (realListener.shouldTerminate())
					throw new InterruptedException("Export cancelled");
				dumpEntities(em, zos, realListener, PersistentReactionBioticCondition.class, "PersistentReactionBioticCondition.LOAD_ALL", "PersistentReactionBioticCondition.COUNT");
				current++;

				realListener.currentStep(current);
				realListener.currentStepDescription("Exporting oxygen conditions");
				if (realListener.shouldTerminate())
					throw new InterruptedException("Export cancelled");
				dumpEntities(em, zos, realListener, PersistentReactionOxygenCondition.class, "PersistentReactionOxygenCondition.LOAD_ALL", "PersistentReactionOxygenCondition.COUNT");
				current++;

				realListener.currentStep(current);
				realListener.currentStepDescription("Exporting compartments");
				if (realListener.shouldTerminate())
					throw new InterruptedException("Export cancelled");
				dumpEntities(em, zos, realListener, PersistentReactionCompartment.class, "PersistentReactionCompartment.LOAD_ALL", "PersistentReactionCompartment.COUNT");
				current++;

				realListener.currentStep(current);
				realListener.currentStepDescription("Exporting species");
				if (realListener.shouldTerminate())
					throw new InterruptedException("Export cancelled");
				dumpEntities(em, zos, realListener, PersistentReactionSpecies.class, "PersistentReactionSpecies.LOAD_ALL", "PersistentReactionSpecies.COUNT");
				current++;

				realListener.currentStep(current);
				realListener.currentStepDescription("Exporting reaction rules");
				if (realListener.shouldTerminate())
					throw new InterruptedException("Export cancelled");
				dumpEntities(em, zos, realListener, PersistentReactionRule.class, "PersistentReactionRule.LOAD_ALL", "PersistentReactionRule.COUNT");

				current++;

				realListener.currentStep(current);
				realListener.currentStepDescription("Exporting reaction types");
				if (realListener.shouldTerminate())
					throw new InterruptedException("Export cancelled");
				dumpEntities(em, zos, realListener, PersistentReactionType.class, "PersistentReactionType.LOAD_ALL", "PersistentReactionType.COUNT");
				current++;

				realListener.currentStep(current);
				realListener.currentStepDescription("Exporting references");
				if (realListener.shouldTerminate())
					throw new InterruptedException("Export cancelled");
				dumpEntities(em, zos, realListener, PersistentLiteratureReference.class, "PersistentLiteratureReference.LOAD_ALL", "PersistentLiteratureReference.COUNT");
				// Setting zos to null after closing keeps the finally block from closing it a
				// second time.
				zos.close();
				zos = null;
				res = true;
			} catch (InterruptedException e) {
				log.debug("Export terminated");
				realListener.logMessage("Export terminated");
				res = false;
			} catch (Exception e1) {
				log.error("Export failed", e1);
				JOptionPane.showMessageDialog(null, "Export error\n"
						+ CraftCommons.getInstance().getRootCauseExceptionMessage(e1, ""));
				res = false;
			} finally {
				if (null != zos)
					try {
						zos.close();
					} catch (IOException e) {
						log.error("Could not close export file", e);
					}
			}
		}
		// Logged on every path, including when the file dialog was cancelled and nothing was
		// exported.
		Date finished = new Date();
		log.info("Export finished:" + finished.toString());
		return res;
	}

	/**
	 * Opens a file dialog and delegates to the ZipFile overload; try-with-resources closes the
	 * archive afterwards. Every exception, including cancellation, is logged, passed to the
	 * listener's logMessage and turned into a false result, and a cancelled dialog also returns
	 * false.
	 */
	public final static boolean restoreDatabase(IProgressListener listener, boolean clearExisting) {
		boolean res = false;
		IProgressListener realListener = null != listener ? listener : setupDefaultListener();
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Specify input file name");
		fc.setFileFilter(new DbDumpFileFilter());
		fc.setApproveButtonText("Import");
		int rc = fc.showOpenDialog(null);
		String error = "Import error";
		if (rc == JFileChooser.APPROVE_OPTION) {
			try (ZipFile file = new ZipFile(fc.getSelectedFile())) {
				File selected = fc.getSelectedFile();
				// Provisional value only: the overload immediately replaces it with twice the
				// entry count.
				realListener.totalProgressMaxValue(file.size());

				realListener.stepsToComplete(2);
				realListener.currentStepDescription("Importing "+selected.getCanonicalPath());
				res = restoreDatabase(file, clearExisting, realListener);
			} catch (Exception e) {
				log.error(error, e);
				realListener.logMessage(CraftCommons.getInstance().getRootCauseExceptionMessage(e, error));
				res = false;
			}
		}
		return res;
	}

	/**
	 * Sums the same thirteen COUNT queries that the export dumps, clearing the context after each
	 * one. The Long sum is narrowed with intValue, which keeps only its low 32 bits if it ever
	 * exceeds Integer.MAX_VALUE.
	 */
	private static int countExportableRecords(EntityManager em) {
		Long countExportables = (Long) em.createNamedQuery("PersistentIgnorableMolecule.COUNT").getSingleResult();
		em.clear();
		countExportables += (Long) em.createNamedQuery("PersistentLikelihoodCategory.COUNT").getSingleResult();
		em.clear();
		countExportables += (Long) em.createNamedQuery("PersistentLikelihoodModel.COUNT").getSingleResult();
		em.clear();
		countExportables += (Long) em.createNamedQuery("PersistentMolecule.COUNT").getSingleResult();
		em.clear();
		countExportables += (Long) em.createNamedQuery("PersistentReaction.COUNT").getSingleResult();
		em.clear();
		countExportables += (Long) em.createNamedQuery("PersistentReactionBioticCondition.COUNT").getSingleResult();
		em.clear();
		countExportables += (Long) em.createNamedQuery("PersistentReactionCompartment.COUNT").getSingleResult();
		em.clear();
		countExportables += (Long) em.createNamedQuery("PersistentReactionComponent.COUNT").getSingleResult();
		em.clear();
		countExportables += (Long) em.createNamedQuery("PersistentReactionOxygenCondition.COUNT").getSingleResult();
		em.clear();
		countExportables += (Long) em.createNamedQuery("PersistentReactionRule.COUNT").getSingleResult();
		em.clear();
		countExportables += (Long) em.createNamedQuery("PersistentReactionSpecies.COUNT").getSingleResult();
		em.clear();
		countExportables += (Long) em.createNamedQuery("PersistentReactionType.COUNT").getSingleResult();
		em.clear();
		countExportables += (Long) em.createNamedQuery("PersistentLiteratureReference.COUNT").getSingleResult();
		em.clear();
		return countExportables.intValue();
	}

	/**
	 * Running index for totalProgress across every kind in one export; dumpDatabase resets it
	 * before the first kind.
	 */
	private static int totalExportProgress = 0;

	/**
	 * Writes one entry per entity of a kind, numbered from 1 within that kind, so the third
	 * molecule becomes "molecule-3.xml". Rows are fetched in pages of 100 through setFirstResult
	 * and setMaxResults.
	 */
	private static void dumpEntities(EntityManager em, ZipOutputStream os, IProgressListener listener, Class<? extends IExportableImportable> clazz, String namedQuery, String countQuery)
			throws IOException {
		Query query = em.createNamedQuery(namedQuery);
		long maxResults = (Long) em.createNamedQuery(countQuery).getSingleResult();
		int itemsPerPage = 100;
		int iterations = 0;
		query.setMaxResults(itemsPerPage);
		int current = 1;
		listener.currentStepMaxValue((int) maxResults);
		listener.currentStepProgress(0);
		// For a count of 250 the pages start at 0, 100 and 200, and at 300 the loop stops; for a
		// count of 200 a fourth query at offset 200 returns nothing. Cancellation is checked only
		// between pages, so up to 100 more entries can be written after it is requested.
		while (iterations * itemsPerPage <= maxResults & !listener.shouldTerminate()) {
			List<IExportableImportable> items = query.setFirstResult(iterations++ * itemsPerPage)
					.setMaxResults(itemsPerPage).getResultList();
			for (IExportableImportable ent : items) {
				os.putNextEntry(new ZipEntry(getAlias(clazz) + "-" + current + ".xml"));
				// pack() output is stored as UTF-8, which is the charset readEntry decodes with on
				// import.
				os.write(ent.pack().getBytes("utf-8"));
				os.closeEntry();
				listener.currentStepProgress(current++);
				// Post-increment: the first entity of an export reports total progress 0.
				listener.totalProgress(totalExportProgress++);
			}
		}
		// Detaches everything loaded for this kind before the next kind is queried, so the
		// persistence context does not keep growing over the whole export.
		em.clear();
	}

	/**
	 * Lists directories so the user can navigate, along with files ending in .jex in any letter
	 * case.
	 */
	private static class DbDumpFileFilter extends FileFilter {

		@Override
		public boolean accept(File f) {
			return f.isDirectory() || f.getName().toLowerCase().endsWith(".jex");
		}

		@Override
		public String getDescription() {
			return "CRAFT export file (*.jex)";
		}

	}

	/**
	 * Decodes the entry as UTF-8 and joins its lines with the line terminators dropped, so
	 * multi-line XML arrives as one line. Closing the reader also closes the entry stream passed
	 * in.
	 */
	private static String readEntry(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
		StringBuffer entry = new StringBuffer();
		String str;
		while ((str = br.readLine()) != null) {
			entry.append(str);
		}
		br.close();
		return entry.toString();
	}

	/**
	 * Two passes over one archive. The first rebuilds and stores every entity while recording id
	 * mappings and the references each entity carries; the second links the stored entities to
	 * their references. Cancellation surfaces as InterruptedException and a bad signature as
	 * RuntimeException, and entities already committed stay in the database.
	 */
	private static final boolean restoreDatabase(ZipFile file, boolean clearExisting, IProgressListener listener)
			throws InterruptedException, IOException {
		int totalUnresolved = 0;
		Hashtable<Class<? extends IExportableImportable>, Collection<UnresolvedReference>> unresolvedByClasses = new Hashtable<Class<? extends IExportableImportable>, Collection<UnresolvedReference>>();
		int resolved = 0;
		final String initMessage = "Parsing export file";
		listener.currentStep(1);
		listener.currentStepDescription(initMessage);
		listener.currentStepMaxValue(file.size());
		// Planned as one unit per entry for parsing plus one per entry for resolving; the second
		// pass replaces this once the reference count is known.
		listener.totalProgressMaxValue(file.size() * 2);
		listener.totalProgress(resolved);
		final EntityManager em = DBLoginDialog.initEntityManager();
		// A single query object is reused throughout; each lookup sets both parameters again
		// before calling getSingleResult.
		final Query findDangling = em.createNamedQuery("DanglingReference.REF_BY_OLD_ID");

		// Only the craft_dangling_ref mapping table is emptied here, in its own transaction;
		// entity tables are not deleted in this method.
		if (clearExisting) {
			em.getTransaction().begin();
			em.createNativeQuery("delete from craft_dangling_ref").executeUpdate();
			em.getTransaction().commit();
		}

		final Query findReferencedMolecule = em.createNamedQuery("PersistentMolecule.LOAD_BY_HASH");
		final Query findReferencedIgnorable = em.createNamedQuery("PersistentIgnorableMolecule.LOAD_BY_HASH");
		// Used only when clearExisting is false. The key is the canonical class name followed
		// directly by the old id, so old id 42 of a molecule gives "...PersistentMolecule42"; the
		// value is the new database id or a Long.MIN_VALUE placeholder.
		Hashtable<String, Long> importedItems = new Hashtable<String, Long>();

		// proceed with importing items
		IExportableImportable importedItem;
		// Starts as a name no data alias can equal, so the first data entry always updates the
		// step description.
		String currentAlias = "version.txt";
		ZipEntry zipEntry;
		InputStream is;
		Enumeration<? extends ZipEntry> entries;
		int totalRefcount = 0;
		int restoredRefcount = 0;
		IExportableImportable.UnresolvedReferences unresolved;

		entries = file.entries();
		while (entries.hasMoreElements()) {
			if (listener.shouldTerminate())
				throw new InterruptedException("Import cancelled");
			zipEntry = entries.nextElement();
			is = file.getInputStream(zipEntry);
			// The signature is checked only when this entry appears; an archive that has no
			// version.txt is not rejected on that ground.
			if (zipEntry.getName().equals("version.txt")) {
				String version = readEntry(is);
				if (!version.equals(signature)) {
					// the export file does not contain any valid data
					String error = "Invalid export file:" + file.getName() + " - version signature mismatch.";
					log.error(error);
					throw new RuntimeException(error);
				}
			} else {
				// The alias is the text before the first "-", so "example-17.xml" gives "example".
				String alias = zipEntry.getName().split("-")[0];
				if (!alias.equals(currentAlias)) {
					// new collection of items
					currentAlias = alias;
					String message = "Importing [" + currentAlias + "] entries";
					log.debug(message);
					listener.currentStepDescription(message);
				}
				String xml = readEntry(is);
				Class<? extends IExportableImportable> clazz = getClass(alias);

				importedItem = null;
				try {
					// Builds a blank instance through the class's no-argument constructor. An
					// instance that does not implement IExportableImportable is skipped with
					// continue, which also skips the progress update for that entry.
					Object emptyEntity = Class.forName(clazz.getCanonicalName()).newInstance();
					if (emptyEntity instanceof IExportableImportable) {
						importedItem = (IExportableImportable) emptyEntity;
					} else {
						log.error("Invalid entry in export file " + zipEntry.getName());
						continue;
					}
				} catch (ClassNotFoundException e) {
					throw new RuntimeException("Could not find entity class [" + clazz.getCanonicalName() + "]", e);
				} catch (InstantiationException e) {
					throw new RuntimeException("Could not create entity instance [" + clazz.getCanonicalName() + "]", e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException("Could not access entity class [" + clazz.getCanonicalName() + "]", e);
				}

				// expand fills the blank instance from the XML and returns the entity's old id
				// together with the old ids it refers to, grouped by class.
				unresolved = importedItem.expand(xml);

				// for all molecules in database we can not allow simply insert because hash is unique
				boolean inserted = false;
				// Molecule hashes are unique in the database. When exactly one stored row already
				// has this hash, that row takes the place of the parsed instance and is merged;
				// the parsed XML values are not copied onto it. With zero or several matches the
				// parsed instance is persisted.
				if (importedItem instanceof PersistentIgnorableMolecule) {
					List<?> items = findReferencedIgnorable.setParameter("hashCode",
							((PersistentIgnorableMolecule) importedItem).getHashCode()).getResultList();
					if (items.size() == 1) {
						importedItem = (IExportableImportable) items.get(0);
						inserted = true;
					}
				} else if (importedItem instanceof PersistentMolecule) {
					List<?> items = findReferencedMolecule.setParameter("hashCode",
							((PersistentMolecule) importedItem).getHashCode()).getResultList();
					if (items.size() == 1) {
						importedItem = (IExportableImportable) items.get(0);
						inserted = true;
					}
				}

				// persist and merge each commit and then clear the context, so importedItem is
				// detached afterwards; getId below reads the id assigned during that commit.
				if (inserted) { // simple update
					merge(em, importedItem, listener);
				} else { // import
					persist(em, importedItem, listener);
				}

				// totalRefcount grows by one for each imported entity and by one for each
				// reference it carries; the count after this loop subtracts the entities again.
				totalRefcount++;
				// Records old id to new id for this entity. A row may already exist as a
				// placeholder with a null new id, created when an earlier entry referred to this
				// one; in that case the row is updated.
				if (clearExisting) {
					DanglingReference ref = null;
					boolean newEntry = true;
					try {
						ref = (DanglingReference) findDangling.setParameter("className", clazz.getCanonicalName())
								.setParameter("oldId", unresolved.id).getSingleResult();
						newEntry = false;
					} catch (NoResultException e) {
						ref = new DanglingReference();
					}
					ref.setClassName(clazz.getCanonicalName());
					ref.setOldId(unresolved.id);
					ref.setNewId(importedItem.getId());
					if (newEntry) {
						ImportExportManager.persist(em, ref, listener);
					} else
						ImportExportManager.merge(em, ref, listener);
				} else {
					// Overwrites any Long.MIN_VALUE placeholder that an earlier reference to this
					// entity left under the same key.
					importedItems.put(importedItem.getClass().getCanonicalName() + unresolved.id, importedItem.getId());
				}

				// Entities that carry references are kept per class, together with their new id,
				// for the second pass.
				if (null != unresolved.references && unresolved.references.size() > 0) {
					Collection<UnresolvedReference> unresolvedColl = unresolvedByClasses.get(importedItem.getClass());
					if (null == unresolvedColl) {
						unresolvedColl = new HashSet<UnresolvedReference>();
						unresolvedByClasses.put(importedItem.getClass(), unresolvedColl);
					}
					UnresolvedReference unresolvedRef = new UnresolvedReference();
					unresolvedRef.newId = importedItem.getId();
					unresolvedRef.unresolved = unresolved;
					unresolvedColl.add(unresolvedRef);

					// Each referenced old id gets a mapping entry if none exists yet: a row with a
					// null new id, or a Long.MIN_VALUE value, to be overwritten if that entity is
					// imported later.
					for (Class<?> unresolvedClass : unresolved.references.keySet()) {
						Collection<Long> unresolvedIds = unresolved.references.get(unresolvedClass);

						for (Long oldId : unresolvedIds) {
							totalRefcount++;
							if (clearExisting) {
								DanglingReference danglingRef;
								try {
									danglingRef = (DanglingReference) findDangling.setParameter("className",
											unresolvedClass.getCanonicalName()).setParameter("oldId", oldId)
											.getSingleResult();
								} catch (NoResultException e) {
									danglingRef = new DanglingReference();
									danglingRef.setClassName(unresolvedClass.getCanonicalName());
									danglingRef.setOldId(oldId);
									danglingRef.setNewId(null);
									ImportExportManager.persist(em, danglingRef, listener);
								}
							} else {
								String key = unresolvedClass.getCanonicalName() + oldId;
								if (!importedItems.containsKey(key))
									importedItems.put(key, new Long(Long.MIN_VALUE));

							}
						}
					}
				}
			}
			// Counts every entry, version.txt included.
			resolved++;
			listener.currentStepProgress(resolved);
			listener.totalProgress(resolved);
		}
		// resolving references
		Long countUnresolved = 0L;
		// countUnresolved is the number of distinct class and old-id pairs, imported or only
		// referenced; the table holds just this import's rows because it was emptied at the start.
		// Example: three entities where A refers to B and C gives totalRefcount 3 + 2 = 5 and
		// three pairs, so totalUnresolved is 2.
		if (clearExisting) {
			countUnresolved = (Long) em.createNamedQuery("DanglingReference.COUNT").getSingleResult();
			countUnresolved = null != countUnresolved ? countUnresolved : 0;
		} else {
			countUnresolved = (long) importedItems.size();
		}
		totalUnresolved = totalRefcount - countUnresolved.intValue();
		log.debug("Total unresolved references count: " + totalUnresolved);
		int unrestoredCount = 0;
		// With no references the second step is only announced, and progress jumps to the full
		// planned value.
		if (totalUnresolved > 0) {
			listener.currentStep(2);
			listener.currentStepProgress(0);
			listener.currentStepMaxValue(totalUnresolved);
			listener.currentStepDescription("Resolving " + totalUnresolved + " dangling cross-references");
			listener.totalProgressMaxValue(resolved + totalUnresolved);
			listener.totalProgress(resolved);
			Set<Class<? extends IExportableImportable>> unresolvedClasses = Collections
					.unmodifiableSet(unresolvedByClasses.keySet());


			// isAssignableFrom makes the test true when cls is one of the five listed classes or a
			// supertype of one. References owned by these classes are counted as restored without
			// being linked here; the rule and likelihood-model helpers link those same pairs from
			// the other side.
			for (Class<? extends IExportableImportable> cls : unresolvedClasses) {
				if (cls.isAssignableFrom(PersistentReactionSpecies.class)
						|| cls.isAssignableFrom(PersistentReactionOxygenCondition.class)
						|| cls.isAssignableFrom(PersistentReactionCompartment.class)
						|| cls.isAssignableFrom(PersistentReactionBioticCondition.class)
						|| cls.isAssignableFrom(PersistentLikelihoodCategory.class)) {
					// references of these entities are not restored here, only counted as done
					Collection<UnresolvedReference> unres = unresolvedByClasses.get(cls);
					for (UnresolvedReference aRef : unres) {
						for (Class<? extends IExportableImportable> c : aRef.unresolved.references.keySet()) {
							restoredRefcount += aRef.unresolved.references.get(c).size();
						}
					}
					continue;
				}

				if (listener.shouldTerminate())
					throw new InterruptedException("Import cancelled");
				Collection<UnresolvedReference> unresolvedReferenceColl = unresolvedByClasses.get(cls);
				for (UnresolvedReference unrefObj : unresolvedReferenceColl) {
					if (listener.shouldTerminate())
						throw new InterruptedException("Import cancelled");
					for (Class<? extends IExportableImportable> referencedCls : unrefObj.unresolved.references.keySet()) {
						if (listener.shouldTerminate())
							throw new InterruptedException("Import cancelled");
						for (Long refId : unrefObj.unresolved.references.get(referencedCls)) {
							if (listener.shouldTerminate())
								throw new InterruptedException("Import cancelled");
							// A null new id (no row, or a placeholder row) is counted as
							// unrestored below. A Long.MIN_VALUE placeholder is non-null, so it
							// goes to restoreReference, which logs and returns false when no row
							// has that id.
							Long newId = null;
							if (clearExisting) {
								DanglingReference unresolvedRef = null;
								try {
									unresolvedRef = (DanglingReference) findDangling.setParameter(
										"className", referencedCls.getCanonicalName()).setParameter("oldId", refId)
										.getSingleResult();
								} catch (NoResultException e) {
									// never recorded: counted below as not restored
								}
								if (null != unresolvedRef)
									newId = unresolvedRef.getNewId();
							} else {
								newId = importedItems.get(referencedCls.getCanonicalName() + refId);
							}

							if (null != newId) {
								if (restoreReference(em, listener, cls, unrefObj.newId, referencedCls, newId)) {
									++restoredRefcount;
								}
							} else {
								unrestoredCount++;
								// Only the simple class names, taken as the last segment after
								// splitting on dots, appear in the message.
								String[] sourceName = cls.getCanonicalName().split("\\.");
								String[] referencedName = referencedCls.getCanonicalName().split("\\.");
								String error = "Could not restore reference " + sourceName[sourceName.length - 1] + "<"
										+ unrefObj.unresolved.id + "> --> " + referencedName[referencedName.length - 1]
										+ "<" + refId + ">, ignored\n";
								log.error(error);
								listener.logMessage(error);
							}

							listener.currentStepProgress(restoredRefcount);
							// resolved keeps growing by one per reference, continuing the total
							// progress from the first pass.
							listener.totalProgress(resolved++);
						}
					}
				}
			}
		} else {
			listener.currentStep(2);
			resolved = file.size() * 2;
		}

		listener.totalProgress(resolved);
		listener.currentStepProgress(resolved);
		Date finished = new Date();
		log.info("Import finished on "+finished.toString());
		// True when no reference was counted as unrestored, or when the restored count equals
		// totalUnresolved. A restoreReference call that returns false raises neither count, so
		// such failures alone do not make the result false.
		return !(unrestoredCount > 0) || restoredRefcount == totalUnresolved;
	}

	/**
	 * Loads both entities by their new ids into the freshly cleared context and dispatches on the
	 * owner's type. An owner type with no helper throws a RuntimeException, which ends the whole
	 * import. The result is true only when a helper linked the pair and committed.
	 */
	private static boolean restoreReference(EntityManager em, IProgressListener listener,
			Class<? extends IExportableImportable> owningClass, Long owningId,
			Class<? extends IExportableImportable> referencedClass, Long referencedId) {
		IExportableImportable owningObject = em.find(owningClass, owningId);
		IExportableImportable referencedObject = em.find(referencedClass, referencedId);
		boolean updated = false;
		if (null != owningObject && null != referencedObject) {
			if (owningObject instanceof PersistentReactionType) {
				updated = restoreReactionType(em, listener, (PersistentReactionType) owningObject, referencedObject);
			} else if (owningObject instanceof PersistentReactionRule) {
				updated = restoreReactionRule(em, listener, (PersistentReactionRule) owningObject, referencedObject);
			} else if (owningObject instanceof PersistentReaction) {
				updated = restoreReaction(em, listener, (PersistentReaction) owningObject, referencedObject);
			} else if (owningObject instanceof PersistentReactionComponent) {
				updated = restoreReactionComponent(em, listener, (PersistentReactionComponent) owningObject,
						referencedObject);
			} else if (owningObject instanceof PersistentMolecule) {
				updated = restoreMolecule(em, listener, (PersistentMolecule) owningObject, referencedObject);
			} else if (owningObject instanceof PersistentLikelihoodModel) {
				updated = restoreLikelihoodModel(em, listener, (PersistentLikelihoodModel) owningObject,
						referencedObject);
			} else
				throw new RuntimeException("Unexpected entry type " + owningObject.getClass().getCanonicalName());
		} else {
			// Either entity missing by id: the pair is logged as skipped and false is returned.
			String[] sourceName = owningClass.getCanonicalName().split("\\.");
			String[] referencedName = referencedClass.getCanonicalName().split("\\.");
			String error = "Unresolveable reference " + sourceName[sourceName.length - 1] + "<" + owningId + "> --> "
					+ referencedName[referencedName.length - 1] + "<" + referencedId + ">, skipped";
			listener.logMessage(error);
			log.error(error);
		}
		return updated;
	}

	/**
	 * Links both sides of rule and example-reaction relations and merges the pair in one
	 * transaction; any other referenced type returns false with nothing changed.
	 */
	private static boolean restoreReactionType(EntityManager em, IProgressListener listener,
			PersistentReactionType owner, IExportableImportable inserted) {
		boolean merged = false;
		if (inserted instanceof PersistentReactionRule) {
			owner.addReactionRule((PersistentReactionRule) inserted);
			((PersistentReactionRule) inserted).setReactionType(owner);
			merged = merge(em, listener, owner, inserted);
		} else if (inserted instanceof PersistentReaction) {
			owner.addReaction((PersistentReaction) inserted);
			((PersistentReaction) inserted).addReactionType(owner);
			merged = merge(em, listener, owner, inserted);
		}
		return merged;
	}

	/**
	 * Links a category to its model on both sides; other referenced types return false.
	 */
	private static boolean restoreLikelihoodModel(EntityManager em, IProgressListener listener,
			PersistentLikelihoodModel owner, IExportableImportable inserted) {
		boolean merged = false;
		if (inserted instanceof PersistentLikelihoodCategory) {
			owner.addCategory((PersistentLikelihoodCategory) inserted);
			((PersistentLikelihoodCategory) inserted).setLlhModel(owner);
			merged = merge(em, listener, owner, inserted);
		}
		return merged;
	}

	/**
	 * Links a reaction component to its molecule on both sides; other referenced types return
	 * false.
	 */
	private static boolean restoreMolecule(EntityManager em, IProgressListener listener, PersistentMolecule owner,
			IExportableImportable inserted) {
		boolean merged = false;
		if (inserted instanceof PersistentReactionComponent) {
			owner.addReactionComponent((PersistentReactionComponent) inserted);
			((PersistentReactionComponent) inserted).setMolecule(owner);
			merged = merge(em, listener, owner, inserted);
		}
		return merged;
	}

	/**
	 * For a referenced type the result is true without any change, because restoreReactionType
	 * links that pair from the type side. A literature reference is added on the reaction side
	 * only, so only the reaction is merged.
	 */
	private static boolean restoreReaction(EntityManager em, IProgressListener listener, PersistentReaction owner,
			IExportableImportable inserted) {
		boolean merged = false;
		if (inserted instanceof PersistentReactionComponent) {
			owner.addReactionComponent((PersistentReactionComponent) inserted);
			((PersistentReactionComponent) inserted).setReaction(owner);
			merged = merge(em, listener, owner, inserted);
		} else if (inserted instanceof PersistentReactionType) {
			merged = true;
		} else if (inserted instanceof PersistentLiteratureReference) {
			owner.addLitReference((PersistentLiteratureReference) inserted);
			merged = merge(em, owner, listener);
		}
		return merged;
	}

	/**
	 * For a referenced reaction the result is true without any change, because restoreReaction
	 * links that pair from the reaction side.
	 */
	private static boolean restoreReactionComponent(EntityManager em, IProgressListener listener,
			PersistentReactionComponent owner, IExportableImportable inserted) {
		boolean merged = false;
		if (inserted instanceof PersistentMolecule) {
			owner.setMolecule((PersistentMolecule) inserted);
			((PersistentMolecule) inserted).addReactionComponent(owner);
			merged = merge(em, listener, owner, inserted);
		} else if (inserted instanceof PersistentReaction) {
			merged = true;
		}
		return merged;
	}

	/**
	 * Model and category are set on the rule side only, so just the rule is merged. The biotic,
	 * oxygen, compartment and species links are set on both sides; this is the side that links the
	 * references the second pass counts but skips for those classes.
	 */
	private static boolean restoreReactionRule(EntityManager em, IProgressListener listener,
			PersistentReactionRule owner, IExportableImportable inserted) {
		boolean merged = false;
		if (inserted instanceof PersistentReactionType) {
			owner.setReactionType((PersistentReactionType) inserted);
			((PersistentReactionType) inserted).addReactionRule(owner);
			merged = merge(em, listener, owner, inserted);
		} else if (inserted instanceof PersistentLikelihoodModel) {
			owner.setLikelihoodModel((PersistentLikelihoodModel) inserted);
			merged = merge(em, owner, listener);
		} else if (inserted instanceof PersistentLikelihoodCategory) {
			owner.setLikelihoodCategory((PersistentLikelihoodCategory) inserted);
			merged = merge(em, owner, listener);

		} else if (inserted instanceof PersistentReactionBioticCondition) {
			owner.addBioticCondition((PersistentReactionBioticCondition) inserted);
			((PersistentReactionBioticCondition) inserted).addReactionRule(owner);
			merged = merge(em, listener, owner, inserted);

		} else if (inserted instanceof PersistentReactionOxygenCondition) {
			owner.addOxygenCondition((PersistentReactionOxygenCondition) inserted);
			((PersistentReactionOxygenCondition) inserted).addReactionRule(owner);
			merged = merge(em, listener, owner, inserted);
		} else if (inserted instanceof PersistentReactionCompartment) {
			owner.addCompartment((PersistentReactionCompartment) inserted);
			((PersistentReactionCompartment) inserted).addReactionRule(owner);
			merged = merge(em, listener, owner, inserted);
		} else if (inserted instanceof PersistentReactionSpecies) {
			owner.addSpecies((PersistentReactionSpecies) inserted);
			((PersistentReactionSpecies) inserted).addReactionRule(owner);
			merged = merge(em, listener, owner, inserted);
		}
		return merged;
	}

	/**
	 * Pairs the new id of an owning entity with the expand() result holding its old references.
	 * With no equals override, the HashSet keeps instances by identity.
	 */
	private static class UnresolvedReference {
		Long newId;
		IExportableImportable.UnresolvedReferences unresolved;
	}

	/**
	 * Joins an active transaction or starts one, then commits. On failure it logs, rolls back only
	 * when the transaction is marked rollback-only, and reports through the listener without
	 * rethrowing, so the import goes on with the next entry.
	 */
	private static void persist(EntityManager em, Object itm, IProgressListener listener) {
		if (!em.getTransaction().isActive())
			em.getTransaction().begin();
		try {
			em.persist(itm);
			em.getTransaction().commit();
		} catch (Exception e) {
			log.error("Database error storing " + itm.getClass().getSimpleName(), e);
			if (em.getTransaction().isActive() && em.getTransaction().getRollbackOnly())
				em.getTransaction().rollback();
			listener.logMessage("Database error importing " + itm.getClass().getSimpleName());
		}
		// Always clears, so itm is detached afterwards and later finds load fresh instances.
		em.clear();
	}

	/**
	 * Same transaction handling as persist. Returns true only when the commit succeeded, which is
	 * the value the restore helpers pass on.
	 */
	private static boolean merge(EntityManager em, Object itm, IProgressListener listener) {
		boolean merged = false;
		if (!em.getTransaction().isActive())
			em.getTransaction().begin();
		try {
			em.merge(itm);
			em.getTransaction().commit();
			merged = true;
		} catch (Exception e) {
			log.error("Database error merging " + itm.getClass().getSimpleName(), e);
			if (em.getTransaction().isActive() && em.getTransaction().getRollbackOnly())
				em.getTransaction().rollback();
			listener.logMessage("Database error merging " + itm.getClass().getSimpleName());
		}
		em.clear();
		return merged;
	}

	/**
	 * Both objects are merged and committed in one transaction, so the two sides of a link are
	 * stored together or not at all. A failure is logged with both objects' string forms and
	 * reported through the listener, and the method returns false.
	 */
	private static boolean merge(EntityManager em, IProgressListener listener, Object master, Object owned) {
		boolean merged = false;
		if (!em.getTransaction().isActive())
			em.getTransaction().begin();
		try {
			em.merge(owned);
			em.merge(master);
			em.getTransaction().commit();
			merged = true;
		} catch (Exception e) {
			String msg = "Database error merging object pair " + master + "-->" + owned;
			log.error(msg, e);
			if (em.getTransaction().isActive() && em.getTransaction().getRollbackOnly())
				em.getTransaction().rollback();
			listener.logMessage(msg);
		}
		em.clear();
		return merged;
	}

	private ImportExportManager() {

	}

}
