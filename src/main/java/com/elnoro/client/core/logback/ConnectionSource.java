package com.elnoro.client.core.logback;

import ch.qos.logback.core.spi.LifeCycle;

import com.elnoro.client.core.logback.dialect.SQLDialectCode;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * An abstraction for different mechanisms for obtaining a database
 * connection.
 */
public interface ConnectionSource extends LifeCycle {
	/**
	 * get  connection
	 * 
	 * @return Connection
	 * @throws SQLException
	 */
	Connection getConnection() throws SQLException;
	/**
	 * get  SQLDialectCode
	 * 
	 * @return SQLDialectCode
	 */

	public SQLDialectCode getSQLDialectCode();
	/**
     * Does the underlying driver support the getGeneratedKeys() ?.
     *  
     */
	public boolean supportsGetGeneratedKeys() ;
	/**
     * Does the underlying driver support batch updates?
     *  
     */
	public boolean supportsBatchUpdates() ;
	
}
