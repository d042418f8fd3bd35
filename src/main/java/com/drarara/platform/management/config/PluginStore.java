/*
 * Keeps plugin jars in the repository database as PlatformPlugin rows keyed by symbolic name, and
 * keeps the local OSGi framework in line with them. The constructor builds the DAO, runs init() to
 * install or upgrade bundles from the stored rows, and then registers a cluster listener.
 * storePlugin and deletePlugin write to the repository and then notify the other nodes through the
 * event thrower. An empty event makes those nodes re-run init(), and an event carrying a key makes
 * them delete that plugin locally. Every repository access opens and closes its own connection.
 */
package com.drarara.platform.management.config;

import com.google.common.base.Preconditions;
import com.drarara.commons.dao.IFilterDefinition;
import com.drarara.commons.dao.IPropFilterDefinition;
import com.drarara.commons.dao.ISQLDao;
import com.drarara.commons.dao.impl.AndFilter;
import com.drarara.commons.dao.impl.PropFilter;
import com.drarara.commons.dao.impl.SQLDao;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.platform.infra.cluster.ClusterEventSupport;
import com.drarara.platform.infra.cluster.EventListener;
import com.drarara.platform.infra.cluster.EventThrower;
import com.drarara.platform.infra.datasource.RepositoryDataSourceProvider;
import com.drarara.platform.infra.metadata.dao.PluginDaoModelFactory;
import com.drarara.platform.infra.plugins.PlatformPlugin;
import com.drarara.platform.management.osgi.OsgiManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin Store to manage bundles fetched/stored to/from preferences
 *
 */
public class PluginStore {
    /**
     * Prefix of a location that defines a storage bundle location
     */
    public static final String INPUTSTREAM = "inputstream:";

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginStore.class);

    private final ISQLDao dao;

    private final OsgiManager osgiManager;
    private final RepositoryDataSourceProvider repositoryDataSourceProvider;

    /**
     * Assigned only after init() has run and the listener is registered; init() never uses it, so
     * the constructor can call init() before it is set.
     */
    private final EventThrower eventThrower;

    public PluginStore(OsgiManager osgiManager, final RepositoryDataSourceProvider repositoryDataSourceProvider,
            ClusterEventSupport clusterEventSupport) {

        // checkNotNull throws NullPointerException before any repository access is tried.
        this.osgiManager = Preconditions.checkNotNull(osgiManager);
        this.repositoryDataSourceProvider = Preconditions.checkNotNull(repositoryDataSourceProvider);
        try {
            // The dialect is read from the repository data source, so that source must resolve
            // during construction; a NamingException becomes an IllegalStateException and no
            // PluginStore is created.
            dao = new SQLDao(new PluginDaoModelFactory().createDaoModel(), DBMeta.getDialect(getRepositoryDataSource()));
        } catch (NamingException e1) {
            throw new IllegalStateException(e1);
        }

        // Installs or upgrades local bundles from the rows already stored, before this node starts
        // listening for cluster events.
        init();

        // Handles events from other nodes. A present value is the symbolic name of a deleted
        // plugin, and it is removed here through doDeletePlugin rather than deletePlugin, so it is
        // not broadcast again. An empty value re-runs init() to pick up added or newer jars.
        EventListener listener = (n) -> {
            if (n.isPresent()) {
                // A plugin was deleted
                doDeletePlugin(n.get());
            } else {
                // A Plugin was added
                init();
            }
        };
        // Registers under the "pluginStore" channel; deletePlugin and storePlugin use the returned
        // thrower to notify the other nodes.
        this.eventThrower = clusterEventSupport.addEventListener("pluginStore", listener);
    }

    private DataSource getRepositoryDataSource() throws NamingException {
        return repositoryDataSourceProvider.getRepositoryDataSource();
    }

    /**
     * Reads every stored plugin row. Any failure is logged and gives an empty list, so init() and
     * getPlugins() then do nothing instead of throwing.
     */
    private List<PlatformPlugin> loadPlugins() {

        Connection conn = null;
        try {
            conn = this.getRepositoryDataSource().getConnection();
            return dao.getObjects(conn, PlatformPlugin.class);
        } catch (SQLException e) {
            LOGGER.error(
                    "The repository data source cannot be accessed. Please make sure that the repository Data Source is configured correctly and that the repository database is accessible",
                    e);
        } catch (Exception e) {
            LOGGER.error("Error while loading plugin store ", e);
        } finally {
            // conn stays null when opening the connection failed, so only an opened connection is
            // closed; a failing close is only logged and does not change the result.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOGGER.warn("Error while closing connection to plugin store", e);
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * The cluster event is sent only when the local delete returned true, so a failed delete is
     * never propagated.
     */
    public void deletePlugin(String pPluginKey) {

        if (doDeletePlugin(pPluginKey)) {
            // Propagate to other nodes in cluster
            eventThrower.update(Optional.of(pPluginKey));
        }
    }

    /**
     * Deletes the row with this symbolic name, commits, and then uninstalls the bundle of that
     * name. The commit comes first, so if the uninstall throws, the row is already gone even
     * though false is returned. Any exception is logged and returns false rather than being
     * thrown.
     */
    private boolean doDeletePlugin(String pPluginKey) {

        Connection conn = null;
        try {
            conn = this.getRepositoryDataSource().getConnection();
            dao.delete(conn, PlatformPlugin.class, PropFilter.eq("symbolicName", pPluginKey));
            conn.commit();
            osgiManager.uninstallBundle(osgiManager.findBundle(pPluginKey));
        } catch (Exception e) {
            LOGGER.error("Error while deleting plugin storage " + pPluginKey, e);
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOGGER.warn("Error while closing connection to plugin store repository", e);
                }
            }
        }
        return true;
    }

    /**
     * Returns true when at least one row has this symbolic name. An error is logged and counts as
     * not stored, which makes storePlugin choose an insert.
     */
    private boolean isStored(String pPluginKey) {

        Connection conn = null;
        try {
            conn = this.getRepositoryDataSource().getConnection();
            long res = dao.countObjects(conn, PlatformPlugin.class, PropFilter.eq("symbolicName", pPluginKey));
            return (res > 0);
        } catch (Exception e) {
            LOGGER.error("Error while selecting plugin storage " + pPluginKey, e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOGGER.warn("Error while closing connection to plugin store repository", e);
                }
            }
        }
        return false;
    }

    /**
     * Errors are logged and rethrown as IOException, so the caller is told the save failed.
     */
    private void savePlugin(PlatformPlugin pPref, boolean pInsert) throws IOException {

        // pInsert chooses between inserting a new row and updating the existing one; either way
        // the change is committed explicitly before the connection is closed.
        Connection conn = null;
        try {
            conn = this.getRepositoryDataSource().getConnection();
            if (pInsert) {
                dao.insert(conn, pPref);
            } else {
                dao.update(conn, pPref);
            }
            conn.commit();
        } catch (Exception e) {
            LOGGER.error("Error while " + (pInsert ? "inserting " : "updating ") + " plugin " + pPref.getSymbolicName(), e);
            throw new IOException("Unable to store plugin " + pPref.getSymbolicName(), e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOGGER.warn("Error while closing connection to plugin store repository", e);
                }
            }
        }
    }

    /**
     * List all plugins
     * 
     * @return
     */
    public List<Bundle> getPlugins() {

        // Returns only plugins whose bundle the OSGi manager currently finds. A stored row without
        // a matching bundle, such as one whose install failed in init(), is left out.
        List<Bundle> bundles = new ArrayList<>();
        List<PlatformPlugin> plugins = loadPlugins();
        for (PlatformPlugin plug : plugins) {
            String prefKey = plug.getSymbolicName();
            Bundle bundle = osgiManager.findBundle(prefKey);
            if (bundle != null) {
                bundles.add(bundle);
            }
        }
        return bundles;
    }

    /**
     * Initialize Plugin Store by installing/starting non installed bundle and updating in case of mis versionned ones
     */
    public void init() {

        // Handles each stored row in turn. When there is no local bundle, it installs one from the
        // stored jar with location "inputstream:" plus the symbolic name and starts it. A local
        // bundle older than the stored version is updated in place. A failure for one plugin is
        // logged, and the loop goes on with the next.
        List<PlatformPlugin> plugins = loadPlugins();
        for (PlatformPlugin plug : plugins) {
            String prefKey = plug.getSymbolicName();
            Bundle bundle = osgiManager.findBundle(prefKey);
            if (bundle == null) {
                // Install the bundle
                try {
                    // startBundle receives the bundle that installBundle returned; if installation
                    // throws, nothing is started.
                    osgiManager.startBundle(osgiManager.installBundle(INPUTSTREAM + prefKey, plug.getJar()));
                } catch (IOException e) {
                    String errorMessage = "{Plugin = " + prefKey + "} could not be loaded.";

                    LOGGER.error(errorMessage, e);
                } catch (BundleException e) {
                    LOGGER.error("Could not reinstall plugin " + prefKey, e);
                }
            } else if (bundle.getVersion().compareTo(Version.parseVersion(plug.getVersion())) < 0) {
                // Only a strictly lower installed version triggers this update. For example,
                // installed 1.2.0 against stored 1.3.0 gives compareTo < 0 and updates, while an
                // installed 1.3.0 against stored 1.2.0, or equal versions, leave the bundle as it
                // is.
                try {
                    osgiManager.updateBundle(bundle, plug.getJar());
                } catch (IOException e) {

                    String errorMessage = "{Plugin = " + prefKey + "} could not be loaded.";

                    LOGGER.error(errorMessage, e);
                } catch (BundleException e) {
                    LOGGER.error("Could not reinstall plugin " + prefKey, e);
                }
            }
        }
    }

    /**
     * Store plugin, inserting it if not already in, updating it otherwise
     * 
     * @param pBundleName
     * @param pVersion
     * @param pBytes
     * @throws IOException
     */
    public void storePlugin(String pBundleName, String pVersion, byte[] pBytes) throws IOException {

        // The row is built afresh, so an update replaces the name, version and jar together.
        PlatformPlugin pref = new PlatformPlugin();
        pref.setSymbolicName(pBundleName);
        pref.setVersion(pVersion);
        pref.setJar(pBytes);
        // isStored picks the mode: a name with no row is inserted, and a name that already has a
        // row is overwritten by update.
        this.savePlugin(pref, !isStored(pBundleName));
        // An empty event makes other nodes re-run init(). It is sent only when the save succeeded.
        eventThrower.update(Optional.empty());
    }

    /**
     * Get the plugin Jar
     * 
     * @param bundleName
     * @param version
     * @return
     */
    public byte[] getPluginJar(String bundleName, String version) {
        // Matches the exact name and version pair and returns null when no row matches. The
        // connection is closed by try-with-resources, and repository errors are rethrown as an
        // unchecked RuntimeException.
        try (Connection conn = this.getRepositoryDataSource().getConnection()) {
            PlatformPlugin plugin = dao.getObject(conn, PlatformPlugin.class,
                    new AndFilter(new IFilterDefinition[] {
                            new PropFilter("symbolicName", IPropFilterDefinition.Operator.EQUALS, bundleName),
                            new PropFilter("version", IPropFilterDefinition.Operator.EQUALS, version) }));
            return plugin == null ? null : plugin.getJar();
        } catch (SQLException | NamingException e) {
            throw new RuntimeException("Unable to get plugin jar from repository", e);
        }
    }
}
