/*
 * Interface with one method, getSelectInsertId, returning a String.
 */
package com.elnoro.client.core.logback.dialect;

public interface SQLDialect {
	public String getSelectInsertId();

	
}
