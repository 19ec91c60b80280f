/*
 * Gives synchronous access to the ad_history table: each method builds a one-shot Callable and
 * runs it at once on the calling thread. Writes reuse the three shared statement holders created
 * in the constructor, while reads acquire a fresh pooled query on every call.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import java.util.List;

public final class AdHistoryDao
{
    public final RoomDatabase database;

    public final AdHistoryInsertAdapter insertAdapter;

    public final UpdateAdResponseStatement updateResponseStatement;

    public final DeleteOldestAdHistoryStatement deleteOldestStatement;

    /**
     * The three statement holders are created once here and shared by every later write through
     * this Dao.
     */
    public AdHistoryDao(AdHistoryDB database)
    {
        this.database = database;
        this.insertAdapter = new AdHistoryInsertAdapter(database);
        this.updateResponseStatement = new UpdateAdResponseStatement(database);
        this.deleteOldestStatement = new DeleteOldestAdHistoryStatement(database);
    }

    public void insert(final AdHistoryRecord entry) throws Exception {
        new InsertAdHistoryCallable(this, entry).call();
    }

    public void updateResponse(final long requestId, final boolean filled, final Double ecpm,
                               final String adNetwork, final long responseTimestamp) throws Exception {
        new UpdateAdResponseCallable(this, filled, ecpm, adNetwork, responseTimestamp, requestId).call();
    }

    public void deleteOldest(final int limit) throws Exception {
        // Removes up to limit rows with the smallest ids. For example, with ids 1 to 5 and a limit
        // of 2, ids 1 and 2 are deleted.
        new DeleteOldestAdHistoryCallable(this, limit).call();
    }

    public int getCount() throws Exception {
        // Returns 0 when the table is empty.
        return new AdHistoryCountQuery(this, RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM ad_history", 0)).call();
    }

    public Long maxId() throws Exception {
        // Returns null rather than 0 when the table has no rows.
        return new AdHistoryLongQuery(this, RoomSQLiteQuery.acquire("SELECT MAX(id) FROM ad_history", 0)).call();
    }

    public List<AdHistoryRecord> getByAdType(final int adType) throws Exception {
        // Rows come back with the lowest id first; placeholder indexes start at 1.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ad_history WHERE adType = ? ORDER BY id ASC", 1);
        _statement.bindLong(1, adType);
        return new AdHistoryListQuery(this, _statement).call();
    }

    public List<AdHistoryRecord> getByAdTypeAndAdUnitKey(final int adType, final String adUnitKey) throws Exception {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ad_history WHERE adType = ? AND requestAdUnitKey = ? ORDER BY id ASC", 2);
        _statement.bindLong(1, adType);
        // The key is bound as text, and the list query releases the statement after reading.
        _statement.bindString(2, adUnitKey);
        return new AdHistoryListQuery(this, _statement).call();
    }
}
