/*
 * Stores the log4j2 configuration text as a single preference row in the repository, with both
 * user login and key set to "LOG4J". loadPreference finds that row through SQLDao with an AND of
 * two equality filters, and loadConfiguration returns its value or null. saveConfiguration inserts
 * a new row when none was found and otherwise updates the found one. Each database call runs
 * through SQLUtils.execute on the repository data source.
 */
package com.drarara.platform.management.config;

import com.drarara.commons.dao.IFilterDefinition;
import com.drarara.commons.dao.impl.AndFilter;
import com.drarara.commons.dao.impl.PropFilter;
import com.drarara.commons.dao.impl.SQLDao;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.platform.infra.metadata.dao.PreferenceDaoModelFactory;
import com.drarara.platform.infra.preferences.Preference;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.sql.DataSource;

/**
 * DAO to load the log4j2 configuration from the repository.
 *
 */
public class Log4jConfigurationPreferenceDao {

    private static final String LOG4J_CONFIG_ID = "LOG4J";

    private final DataSource repositoryDataSource;
    private final SQLDao preferencesDao;

    public Log4jConfigurationPreferenceDao(DataSource repositoryDataSource) {
        this.repositoryDataSource = Objects.requireNonNull(repositoryDataSource);
        // The SQL dialect is taken from the data source once, here, and reused for every query.
        this.preferencesDao = new SQLDao(
                new PreferenceDaoModelFactory().createDaoModel(),
                DBMeta.getDialect(repositoryDataSource)
        );
    }

    @Nullable
    public String loadConfiguration() {
        final Preference preference = this.loadPreference();
        return preference == null ? null : preference.getPrefValue();
    }

    public void saveConfiguration(String configuration) {
        Preference preference = this.loadPreference();
        // The read and the write are separate execute calls, so the choice between insert and
        // update rests on the earlier read.
        final boolean insert;
        if (preference == null) {
            insert = true;
            preference = new Preference();
            preference.setUserLogin(LOG4J_CONFIG_ID);
            preference.setPrefKey(LOG4J_CONFIG_ID);
        } else {
            insert = false;
        }
        preference.setPrefValue(configuration);
        // The lambda needs an effectively final reference, and preference is reassigned above.
        final Preference finalPreference = preference;
        SQLUtils.execute(this.repositoryDataSource,
                connection -> insert ? this.preferencesDao.insert(connection, finalPreference) : this.preferencesDao.update(connection, finalPreference));
    }

    private Preference loadPreference() {
        return SQLUtils.execute(this.repositoryDataSource,
                connection -> this.preferencesDao.getObject(connection, Preference.class,
                        new AndFilter(new IFilterDefinition[]{
                        PropFilter.eq("userLogin", LOG4J_CONFIG_ID),
                        PropFilter.eq("prefKey", LOG4J_CONFIG_ID)})
                ));
    }

}
