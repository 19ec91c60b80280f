/*
 * Runs a single-value query and returns its first column as an Integer, releasing the cursor and
 * the pooled statement afterwards; AdHistoryDao uses it for SELECT COUNT(*).
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AdHistoryCountQuery implements Callable<Integer> {
    public final AdHistoryDao dao;
    public final RoomSQLiteQuery _statement;

    public AdHistoryCountQuery(final AdHistoryDao dao, final RoomSQLiteQuery _statement) {
        this.dao = dao;
        this._statement = _statement;
    }

    @Override
    @NonNull
    public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(dao.database, _statement, false, null);
        try {
            final Integer _result;
            // COUNT(*) yields one row even for an empty table, so the else branch only covers a
            // cursor with no rows, which is reported as 0.
            if (_cursor.moveToFirst()) {
                final int _tmp;
                _tmp = _cursor.getInt(0);
                _result = _tmp;
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
