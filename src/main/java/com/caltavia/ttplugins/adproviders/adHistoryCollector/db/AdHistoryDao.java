package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import androidx.room.RoomDatabase;

/**
 * Holds the database and the prepared insert, update and delete helpers that the callable classes
 * use.
 */
public final class AdHistoryDao
{
    public final RoomDatabase database;

    public final AdHistoryInsertAdapter insertAdapter;

    public final UpdateAdResponseStatement updateResponseStatement;

    public final DeleteOldestAdHistoryStatement deleteOldestStatement;

    public AdHistoryDao(AdHistoryDB database)
    {
        this.database = database;
        // Each helper is bound to this one database, so these must be created from the same
        // instance passed in.
        this.insertAdapter = new AdHistoryInsertAdapter(database);
        this.updateResponseStatement = new UpdateAdResponseStatement(database);
        this.deleteOldestStatement = new DeleteOldestAdHistoryStatement(database);
    }
}
