/*
 * Fills in the response columns of one ad_history row, chosen by id, by binding five values onto
 * the Dao's shared UPDATE statement and executing it in a transaction. The statement is borrowed
 * from the holder before binding and handed back in the outer finally.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import androidx.annotation.NonNull;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UpdateAdResponseCallable implements Callable<Unit> {
    public final AdHistoryDao dao;

    public final boolean filled;

    public final Double ecpm;

    public final String adNetwork;

    public final long timestamp;

    // Bound last, to the WHERE clause. When no row has this id, nothing changes and no error is
    // raised.
    public final long id;

    public UpdateAdResponseCallable(final AdHistoryDao dao, final boolean filled, final Double ecpm,
                             final String adNetwork, final long timestamp, final long id) {
        this.dao = dao;
        this.filled = filled;
        this.ecpm = ecpm;
        this.adNetwork = adNetwork;
        this.timestamp = timestamp;
        this.id = id;
    }

    @Override
    @NonNull
    public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = dao.updateResponseStatement.acquire();
        int _argIndex = 1;
        // Index 1 is responseFilled, stored as 1 or 0 so that it reads back as true or false.
        _stmt.bindLong(_argIndex, filled ? 1L : 0L);
        _argIndex = 2;
        // A null ecpm overwrites any earlier value with SQL NULL.
        if (ecpm == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindDouble(_argIndex, ecpm);
        }
        _argIndex = 3;
        if (adNetwork == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, adNetwork);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, id);
        try {
            dao.database.beginTransaction();
            try {
                // The count of updated rows is ignored.
                _stmt.executeUpdateDelete();
                dao.database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                dao.database.endTransaction();
            }
        } finally {
            dao.updateResponseStatement.release(_stmt);
        }
    }
}
