/*
 * Inserts one AdHistoryRecord through the Dao's insertion adapter inside its own transaction and
 * returns Unit.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import androidx.annotation.NonNull;

import java.util.concurrent.Callable;

import kotlin.Unit;

@SuppressWarnings({"unchecked", "deprecation"})
public final class InsertAdHistoryCallable implements Callable<Unit> {
    public final AdHistoryDao dao;
    public final AdHistoryRecord entry;

    public InsertAdHistoryCallable(final AdHistoryDao dao, final AdHistoryRecord entry) {
        this.dao = dao;
        this.entry = entry;
    }

    @Override
    @NonNull
    public Unit call() throws Exception {
        dao.database.beginTransaction();
        try {
            // If the insert throws, the success mark is skipped, so endTransaction rolls back and
            // the exception reaches the caller.
            dao.insertAdapter.insert(entry);
            dao.database.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            dao.database.endTransaction();
        }
    }
}
