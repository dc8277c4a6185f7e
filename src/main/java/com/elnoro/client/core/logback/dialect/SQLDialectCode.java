package com.elnoro.client.core.logback.dialect;

public enum SQLDialectCode {

	/**
	 * Inserting a constant before others shifts their ordinal values.
	 */
	UNKNOWN_DIALECT,
	POSTGRES_DIALECT,
	MYSQL_DIALECT,
	ORACLE_DIALECT,
	MSSQL_DIALECT,
	// embedded database engine
	HSQL_DIALECT,
	// embedded database engine
	H2_DIALECT,
	SYBASE_SQLANYWHERE_DIALECT,
	SQLITE_DIALECT;
}
