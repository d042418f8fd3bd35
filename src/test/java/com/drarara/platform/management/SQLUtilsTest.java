/*
 * Checks that SQLUtils.execute runs its callback in one transaction and rolls it back when the
 * callback fails. It also checks which exceptions reach the caller: IllegalStateException for a
 * second insert of the same preference, and IllegalArgumentException for a filter on a property
 * that does not exist. A lookup with no match returns null.
 */
package com.drarara.platform.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.drarara.commons.dao.impl.PropFilter;
import com.drarara.commons.dao.impl.SQLDao;
import com.drarara.commons.sql.SQLUtils;
import com.drarara.commons.sql.meta.DBMeta;
import com.drarara.platform.infra.metadata.dao.PreferenceDaoModelFactory;
import com.drarara.platform.infra.preferences.Preference;

import javax.sql.DataSource;

import org.junit.Test;

public class SQLUtilsTest {

	@Test
	public void failedTransactionIsRolledBack() throws Exception {
		DataSource dataSource = TestSupport.dataSource();
		SQLDao dao = new SQLDao(new PreferenceDaoModelFactory().createDaoModel(), DBMeta.getDialect(dataSource));
		Preference preference = new Preference();
		preference.setUserLogin("user");
		preference.setPrefKey("key");
		// The same user and key are inserted twice; the second insert fails, and execute reports
		// it as IllegalStateException.
		assertThrows(IllegalStateException.class, () -> SQLUtils.execute(dataSource, connection -> {
			dao.insert(connection, preference);
			return dao.insert(connection, preference);
		}));
		// No row left means the first insert was rolled back too.
		assertEquals(0, TestSupport.count(dataSource, "SELECT COUNT(*) FROM preferences"));

		assertThrows(IllegalArgumentException.class, () -> SQLUtils.execute(dataSource,
				connection -> dao.getObject(connection, Preference.class, PropFilter.eq("missing", "x"))));
		// The table is empty after the rollback, so the lookup returns null.
		assertNull(SQLUtils.execute(dataSource,
				connection -> dao.getObject(connection, Preference.class, PropFilter.eq("prefKey", "key"))));
	}
}
