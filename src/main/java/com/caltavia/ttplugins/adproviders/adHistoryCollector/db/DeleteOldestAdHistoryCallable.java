/*
 * Deletes the oldest ad_history rows by running the shared limited DELETE inside a transaction,
 * borrowing the compiled statement and handing it back afterwards.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeleteOldestAdHistoryCallable implements Callable<Unit> {
    public final AdHistoryDao dao;
    public final int limit;

    public DeleteOldestAdHistoryCallable(final AdHistoryDao dao, final int limit) {
        this.dao = dao;
        this.limit = limit;
    }

    @Override
    @NonNull
    public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = dao.deleteOldestStatement.acquire();
        int _argIndex = 1;
        // The only placeholder is the row count in the LIMIT clause.
        _stmt.bindLong(_argIndex, limit);
        try {
            dao.database.beginTransaction();
            try {
                // The number of deleted rows is not reported. If execution throws,
                // setTransactionSuccessful is skipped and endTransaction rolls back.
                _stmt.executeUpdateDelete();
                dao.database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                dao.database.endTransaction();
            }
        } finally {
            // Hands the statement back to the holder so the next caller can reuse it.
            dao.deleteOldestStatement.release(_stmt);
        }
    }
}
