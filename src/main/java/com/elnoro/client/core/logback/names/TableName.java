/*
 * Enumerates three table name constants; their ordinals follow this order.
 */
package com.elnoro.client.core.logback.names;

public enum TableName{


	LOGGING_EVENT,
	LOGGING_EVENT_PROPERTY,
	LOGGING_EVENT_EXCEPTION;
}
