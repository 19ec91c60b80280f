/*
 * Reads the first column of the first row as a nullable Long, then releases the cursor and the
 * statement; AdHistoryDao uses it for SELECT MAX(id).
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import android.database.Cursor;

import androidx.annotation.Nullable;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AdHistoryLongQuery implements Callable<Long> {
    public final AdHistoryDao dao;
    public final RoomSQLiteQuery _statement;

    public AdHistoryLongQuery(final AdHistoryDao dao, final RoomSQLiteQuery _statement) {
        this.dao = dao;
        this._statement = _statement;
    }

    @Override
    @Nullable
    public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(dao.database, _statement, false, null);
        try {
            final Long _result;
            // On an empty table, MAX(id) still returns one row whose value is NULL, so both checks
            // are needed and the result is null, not 0.
            if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                _result = _cursor.getLong(0);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
