/*
 * Declares storage operations on wearer handover outbox entries: one insert returning a long, one
 * update taking a whole entry, a limited list, a count, and three deletes, each taking an
 * accountId.
 */
package com.bridatra.watch.storage;

import com.bridatra.watch.model.WearerHandoverOutboxEntry;

import java.util.List;

public interface WearerHandoverOutboxDao {
	long insertPending(WearerHandoverOutboxEntry entry);

	int updateEntry(WearerHandoverOutboxEntry entry);

	int deleteByAccountAndId(String accountId, long id);

	List<WearerHandoverOutboxEntry> selectPendingByAccount(String accountId, int limit);

	int countPendingByAccount(String accountId);

	int deleteSupersededPending(String accountId, String deviceId, long authoritativeVersion);

	int deleteSubmittedByAccount(String accountId);
}
