/*
 * Records when a named data set was last synced for an account and a query hash. From that record
 * it derives the remaining wait time and whether the data is still valid.
 */
package no.fenreza.android.data.manager;

import no.fenreza.lib.dl.DataQuery;

public class SyncTimestamp {
	String name;
	long accountId;
	long timestamp;
	int queryHash;

	SyncTimestamp(String name, long accountId, long timestamp, int queryHash) {
		this.name = name;
		this.accountId = accountId;
		this.timestamp = timestamp;
		this.queryHash = queryHash;
	}

	/**
	 * Milliseconds left until syncTimeLimit elapses. For example, a limit of 60000 with a sync
	 * 15000 ms ago gives 45000, and the result is negative once overdue. It returns 0 when there
	 * was no sync or the hash differs, while a queryHash of 0 matches any query.
	 */
	long timeToSync(long syncTimeLimit, DataQuery<?> query) {
		long result = 0L;

		long syncAge = 0L;
		if ( timestamp > 0L
		     && (query.hashCode() == queryHash || queryHash == 0) )
			syncAge = System.currentTimeMillis() - timestamp;

		if ( syncAge > 0L )
			result = syncTimeLimit - syncAge;

		return result;
	}

	boolean isValid(long expirationTime, DataQuery<?> query) {
		boolean valid = true;

		// An expirationTime of 0 means the data never expires. Otherwise it is invalid if it was
		// never synced or is older than expirationTime.
		if ( expirationTime != 0L ) {
			if ( timestamp == 0L )
				valid = false;
			else if ( System.currentTimeMillis() - timestamp > expirationTime )
				valid = false;
		}

		return valid;
	}
}
