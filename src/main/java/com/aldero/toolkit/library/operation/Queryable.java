/*
 * Looks up a stored item by its string ID; PersistenceUtils treats a null result as a missing
 * item.
 */
package com.aldero.toolkit.library.operation;

import java.sql.SQLException;

public interface Queryable<T>
{
	public T queryForId(String id) throws SQLException;
}
