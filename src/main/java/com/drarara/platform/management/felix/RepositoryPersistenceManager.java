/*
 * Stores OSGi configuration dictionaries for the Felix configuration admin in the repository
 * database. Each dictionary is a Preference row owned by the CONFIG_STORE_USER login, keyed by the
 * pid plus ".pid", and holds the dictionary as Java-serialized, Base64-encoded text. Until
 * activate() is called, reads report nothing and store and delete do nothing. Single-pid reads go
 * through a per-pid cache of found or absent rows, which is bypassed for pids that
 * startClusterEventProcessing has marked; while a pid is marked, store() does not write it back.
 * Each repository access runs in its own transaction through SQLUtils.execute.
 */
package com.drarara.platform.management.felix;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.drarara.commons.dao.IFilterDefinition;
import com.drarara.commons.dao.ISQLDao;
import com.drarara.commons.dao.impl.AndFilter;
import com.drarara.commons.dao.impl.PropFilter;
import com.drarara.commons.dao.impl.SQLDao;
import com.drarara.commons.sql.ITransactionCallback;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.commons.util.collections.CollectionUtil;
import com.drarara.platform.infra.cluster.ClusterOsgiConfigEventProcessor;
import com.drarara.platform.infra.datasource.RepositoryDataSourceProvider;
import com.drarara.platform.infra.metadata.dao.PreferenceDaoModelFactory;
import com.drarara.platform.infra.preferences.Preference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.felix.cm.NotCachablePersistenceManager;
import org.eclipse.equinox.internal.cm.ConfigurationDictionary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PersistenceManager for storing felix configs for felix
 * 
 */
public class RepositoryPersistenceManager
		implements NotCachablePersistenceManager, ClusterOsgiConfigEventProcessor {

	/**
	 * The constructor puts this key in the cache as absent, and activate() removes it, so its
	 * first lookup after activation reads the repository.
	 */
	private static final String ORG_APACHE_FELIX_CM_IMPL_DYNAMIC_BINDINGS = "org_apache_felix_cm_impl_DynamicBindings";

	/**
	 * Login under which every configuration row is written and by which loginFilter selects them.
	 */
	public static final String CONFIG_STORE_USER = "53a3c980-7302-4188-be31-ee813f4c7443";

	private static final String PID_EXT = ".pid";

	private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryPersistenceManager.class);

	private ISQLDao sqlDao;

	private PropFilter loginFilter;

	private boolean active = false;

	private Set<String> inClusterEventPids = ConcurrentHashMap.newKeySet();

	/**
	 * Per-pid cache. A present Optional is a found row and an empty one records that no row
	 * exists, so repeated misses do not query again. A pid missing from the map has not been
	 * looked up yet.
	 */
	private final Map<String, Optional<Preference>> cache = new ConcurrentHashMap<>();

	private final RepositoryDataSourceProvider repositoryDataSourceProvider;

	public RepositoryPersistenceManager(RepositoryDataSourceProvider repositoryDataSourceProvider) {

	    this.repositoryDataSourceProvider=Preconditions.checkNotNull(repositoryDataSourceProvider);
		cache.put(ORG_APACHE_FELIX_CM_IMPL_DYNAMIC_BINDINGS, Optional.empty());
		// Limits every query to rows of the configuration user, which keeps them apart from other
		// preferences in the same table.
		this.loginFilter = PropFilter.eq("userLogin", CONFIG_STORE_USER);
	}
	
	private DataSource getRepositoryDataSource() throws NamingException {
		return repositoryDataSourceProvider.getRepositoryDataSource();
	}

	/**
	 * Built on first use rather than in the constructor, so the data source is looked up only when
	 * the repository is first accessed.
	 */
	private ISQLDao getDao() {
		if (sqlDao == null) {
			try {
				sqlDao = new SQLDao(new PreferenceDaoModelFactory().createDaoModel(), DBMeta.getDialect(getRepositoryDataSource()));
			} catch (NamingException e) {
				throw new IllegalStateException(e);
			}
		}
		return sqlDao;
	}

	@Override
	public boolean exists(String pPid) {
		// the condition is based on the assumption that pPid == pPid without extension
		// in storage
		try {
			if (loadPreference(pPid) != null) {
				return true;
			}
		} catch (IOException e) {
		    // A repository error is reported as existing rather than absent.
		    return true;
		}
		// Also reached while inactive, because loadPreference then returns null.
		return false;
	}

	/**
	 * Returns the row for the pid, or null when inactive or absent. The pid is looked up with the
	 * suffix added, so pid "a.b" is matched against prefKey "a.b.pid".
	 */
	private Preference loadPreference(final String pid) throws IOException {
		if (!this.active) {
			// Configuration not ready
			return null;
		}
		// The repository is read when the pid was never cached or is under cluster-event
		// processing. The result, absence included, then replaces the cache entry. A read error
		// becomes an IOException and leaves the cache as it was.
		if (!cache.containsKey(pid) || inClusterEventPids.contains(pid)) {
			try {
				Preference pref = SQLUtils.execute(getRepositoryDataSource(), new ITransactionCallback<Preference>() {
					public Preference doInTransaction(Connection pConnection) {
						return getDao()
								.getObject(pConnection, Preference.class,
										new AndFilter(new IFilterDefinition[] { loginFilter,
												PropFilter.eq("prefKey", pid + PID_EXT) }));
					}
				});
				cache.put(pid, Optional.ofNullable(pref));
				return pref;
			} catch (Exception e) {
				LOGGER.debug("Error while loading configration store ", e);
				throw new IOException(e);
			}
		}
		return cache.get(pid).orElse(null);
	}

	/**
	 * Load a dictionary value from a preference
	 * 
	 * @param pPref
	 * @return
	 * @throws IOException
	 */
	private Dictionary loadDictionary(final Preference pPref) throws IOException {
		// A null row from an absent pid or an inactive manager loads as an empty dictionary, so
		// load() never returns null.
		if (pPref == null) {
			return new Hashtable();
		}
		InputStream ris = null;
		ObjectInputStream ois = null;
		try {
			// Reverses storeDictionary: the stored text is Base64-decoded and the bytes are read
			// back with Java serialization.
			ris = new ByteArrayInputStream(
					Base64.decodeBase64(pPref.getPrefValue().getBytes("UTF-8")));
			ois = new ObjectInputStream(ris);
			Dictionary dict = (Dictionary) ois.readObject();

			// Clone OSGI DictionaryConfiguration in order to avoid fail to serialization
			if (dict instanceof ConfigurationDictionary) {
				Dictionary res = new Hashtable(dict.size());
				CollectionUtil.copy(dict, res);
				dict = res;
			}

			// Always remove bundle location
			dict.remove("service.bundleLocation");

			return dict;
		} catch (ClassNotFoundException e) {
			LOGGER.error("Could not find Persistent Store implementation", e);
			throw new IOException(e);
		} finally {
			// The streams are closed whether reading succeeded or threw.
			if (ois != null) {
				ois.close();
			}
			if (ris != null) {
				ris.close();
			}
		}
	}

	/**
	 * Store a dictionary value in a preference
	 * 
	 * @param pDictionary
	 * @param pPref
	 * @throws IOException
	 */
	private void storeDictionary(Dictionary pDictionary, Preference pPref) throws IOException {
		// Only fills prefValue on the given row; storePreference writes it to the repository.
		ByteArrayOutputStream ros = null;
		ObjectOutputStream oos = null;
		try {
			ros = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(ros);
			oos.writeObject(pDictionary);
			// The flush pushes buffered object data into the byte stream before toByteArray copies
			// it.
			oos.flush();
			pPref.setPrefValue(new String(Base64.encodeBase64(ros.toByteArray())));
		} finally {
			if (oos != null) {
				oos.close();
			}
			if (ros != null) {
				ros.close();
			}
		}
	}

	/**
	 * Reads all rows of the configuration user directly, without reading or filling the cache;
	 * while inactive it returns an empty list.
	 */
	private List<Preference> loadPreferences() throws IOException {
		if (!this.active) {
			// Configuration not ready
			return ImmutableList.of();
		}

		try {
			return SQLUtils.execute(getRepositoryDataSource(), new ITransactionCallback<List<Preference>>() {
				public List<Preference> doInTransaction(Connection pConnection) {
					return getDao().getObjects(pConnection, Preference.class, loginFilter);
				}
			});
		} catch (Exception e) {
			LOGGER.debug("Error while loading configration store ", e);
			throw new IOException(e);
		}
	}

	@Override
	public Dictionary load(String pPid) throws IOException {
		return loadDictionary(loadPreference(pPid));
	}

	@Override
	public Enumeration getDictionaries() throws IOException {

		// Only keys ending in ".pid" become dictionaries. All of them are decoded before the
		// enumeration is returned, so one decode error fails the whole call.
		List<Preference> prefs = loadPreferences();

		final List<Dictionary> configs = new ArrayList();
		for (Preference preference : prefs) {
			if (preference.getPrefKey().endsWith(PID_EXT)) {
				configs.add(loadDictionary(preference));
			}
		}

		return new Enumeration() {
			// Index of the last element returned, starting at -1. With two configs,
			// hasMoreElements checks 0<2, then 1<2, then 2<2, which is false. A nextElement call
			// past the end throws from List.get.
			private int mCurrent = -1;

			@Override
			public boolean hasMoreElements() {
				if (mCurrent + 1 < configs.size()) {
					return true;
				}
				return false;
			}

			@Override
			public Object nextElement() {
				mCurrent++;
				return configs.get(mCurrent);
			}
		};
	}

	/**
	 * Writes one row in its own transaction, with pInsert choosing insert or update; errors are
	 * rethrown as IOException.
	 */
	private void storePreference(final Preference pPref, final boolean pInsert) throws IOException {
		try {
			SQLUtils.execute(getRepositoryDataSource(), new ITransactionCallback<Void>() {
				public Void doInTransaction(Connection pConnection) {
					if (pInsert) {
						getDao().insert(pConnection, pPref);
					} else {
						getDao().update(pConnection, pPref);
					}
					return null;
				}
			});
		} catch (Exception e) {
			LOGGER.debug("Error while " + (pInsert ? "inserting " : "updating ") + " configuration parameter "
					+ pPref.getPrefKey(), e);
			throw new IOException(e);
		}
	}

	@Override
	public void startClusterEventProcessing(String pid) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Start cluster event processing for pid {}", pid);
		}
		// Until stopClusterEventProcessing removes it, store() skips this pid and loadPreference
		// re-reads it from the repository on every call.
		inClusterEventPids.add(pid);
	}

	@Override
	public void stopClusterEventProcessing(String pid) {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Stop cluster event processing for pid {}", pid);
		}
		inClusterEventPids.remove(pid);
	}

	/**
	 * Writes nothing while inactive or while the pid is marked by a cluster event. Otherwise it
	 * updates the existing row, or creates a row for the configuration user with key pid plus
	 * ".pid" and inserts it.
	 */
	@Override
	public void store(String pPid, Dictionary pProperties) throws IOException {

		if (!this.active) {
			// Configuration not ready
			return;
		}
		
		if (inClusterEventPids.contains(pPid)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("In cluster event processing, do not persist properties for pid {}", pPid);
			}
			return;
		}
		boolean insert = false;
		Preference pref = loadPreference(pPid);
		if (pref == null) {
			pref = new Preference();
			pref.setUserLogin(CONFIG_STORE_USER);
			pref.setPrefKey(pPid + PID_EXT);

			insert = true;
		}

		// Ensure the given Dictionary is serializable
		Dictionary toPersist = null;
		// A dictionary that is not Serializable is copied into a Hashtable so that
		// ObjectOutputStream can write it.
		if (pProperties instanceof Serializable) {
			toPersist = pProperties;
		} else {
			toPersist = new Hashtable();
			CollectionUtil.copy(pProperties, toPersist);
		}
		storeDictionary(toPersist, pref);
		storePreference(pref, insert);
		// The cache is refreshed only after the write succeeded; if storePreference throws, the
		// old entry stays.
		cache.put(pPid, Optional.ofNullable(pref));
	}

	private void deletePreference(final Preference pPref) throws IOException {
		try {
			SQLUtils.execute(getRepositoryDataSource(), new ITransactionCallback<Void>() {
				public Void doInTransaction(Connection pConnection) {
					getDao().delete(pConnection, pPref);
					return null;
				}
			});
		} catch (Exception e) {
			LOGGER.debug("Error while deleting configuration parameter " + pPref.getPrefKey(), e);
			throw new IOException(e);
		}
	}

	/**
	 * Does nothing while inactive or when no row exists. After deleting, the cache entry is
	 * removed rather than marked absent, so the next lookup reads the repository again.
	 */
	@Override
	public void delete(String pPid) throws IOException {
		if (!this.active) {
			// Configuration not ready
			return;
		}

		Preference pref = loadPreference(pPid);
		if (pref != null) {
			deletePreference(pref);
			cache.remove(pPid);
		}
	}

	/**
	 * Tell Persistence Manager that configuration storage is ready
	 */
	public void activate() {
		// The preloaded entry is dropped first, and setting active then lets loadPreference,
		// loadPreferences, store and delete reach the repository.
		cache.remove(ORG_APACHE_FELIX_CM_IMPL_DYNAMIC_BINDINGS);
		active = true;
	}

}
