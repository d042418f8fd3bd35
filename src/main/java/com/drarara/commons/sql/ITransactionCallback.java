package com.drarara.commons.sql;

import java.sql.Connection;

/**
 * Work done on one connection, in one transaction.
 */
public interface ITransactionCallback<T> {

	T doInTransaction(Connection pConnection);
}
