/*
 * Values come in groups by request: LOADING, EXPANDING and SAVING while one runs, each followed by
 * that request's outcomes.
 */
package com.daldavan.vitaalvia;

/**
 * What a playlist manager is doing or how its last request ended, as it stores it for readStatus.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
