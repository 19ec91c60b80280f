/*
 * Executes a caller-prepared, already-bound Room query over ad_history and turns each returned row
 * into an AdHistoryRecord, keeping the SQL's row order. AdHistoryDao builds the filtered,
 * id-ordered statements and hands them in. After call, the statement is back in Room's pool, so
 * the instance should not be called again. Column positions are resolved by name once per call, so
 * the SELECT may list the columns in any order but must include all of them.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AdHistoryListQuery implements Callable<List<AdHistoryRecord>> {
    // Provides the database connection the query runs on.
    public final AdHistoryDao dao;
    public final RoomSQLiteQuery _statement;

    public AdHistoryListQuery(final AdHistoryDao dao, final RoomSQLiteQuery _statement) {
        this.dao = dao;
        this._statement = _statement;
    }

    @NonNull
    @Override
    public List<AdHistoryRecord> call() throws Exception {
        // The cursor is read directly rather than copied, and no cancellation signal is passed.
        final Cursor _cursor = DBUtil.query(dao.database, _statement, false, null);
        try {
            // A missing column makes getColumnIndexOrThrow throw IllegalArgumentException before
            // any row is mapped.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfAdType = CursorUtil.getColumnIndexOrThrow(_cursor, "adType");
            final int _cursorIndexOfSessionNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionNumber");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfRequestCalculatedCpm = CursorUtil.getColumnIndexOrThrow(_cursor, "requestCalculatedCpm");
            final int _cursorIndexOfRequestAdUnitCpm = CursorUtil.getColumnIndexOrThrow(_cursor, "requestAdUnitCpm");
            final int _cursorIndexOfRequestAdUnitKey = CursorUtil.getColumnIndexOrThrow(_cursor, "requestAdUnitKey");
            final int _cursorIndexOfResponseFilled = CursorUtil.getColumnIndexOrThrow(_cursor, "responseFilled");
            final int _cursorIndexOfResponseEcpm = CursorUtil.getColumnIndexOrThrow(_cursor, "responseEcpm");
            final int _cursorIndexOfResponseAdNetwork = CursorUtil.getColumnIndexOrThrow(_cursor, "responseAdNetwork");
            final int _cursorIndexOfResponseTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "responseTimestamp");
            // An empty result yields an empty list.
            final List<AdHistoryRecord> _result = new ArrayList<AdHistoryRecord>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final AdHistoryRecord _item;
                final long _tmpId;
                // id, adType, sessionNumber and timestamp are read with no null check, unlike the
                // later response columns.
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final int _tmpAdType;
                _tmpAdType = _cursor.getInt(_cursorIndexOfAdType);
                final long _tmpSessionNumber;
                _tmpSessionNumber = _cursor.getLong(_cursorIndexOfSessionNumber);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final Double _tmpRequestCalculatedCpm;
                // getDouble returns a primitive, so isNull is tested first to keep a stored NULL
                // as a null Double.
                if (_cursor.isNull(_cursorIndexOfRequestCalculatedCpm)) {
                    _tmpRequestCalculatedCpm = null;
                } else {
                    _tmpRequestCalculatedCpm = _cursor.getDouble(_cursorIndexOfRequestCalculatedCpm);
                }
                final Double _tmpRequestAdUnitCpm;
                if (_cursor.isNull(_cursorIndexOfRequestAdUnitCpm)) {
                    _tmpRequestAdUnitCpm = null;
                } else {
                    _tmpRequestAdUnitCpm = _cursor.getDouble(_cursorIndexOfRequestAdUnitCpm);
                }
                final String _tmpRequestAdUnitKey;
                if (_cursor.isNull(_cursorIndexOfRequestAdUnitKey)) {
                    _tmpRequestAdUnitKey = null;
                } else {
                    _tmpRequestAdUnitKey = _cursor.getString(_cursorIndexOfRequestAdUnitKey);
                }
                final Boolean _tmpResponseFilled;
                final Integer _tmp;
                // The integer 0 maps to false, any nonzero value such as 1 or 2 maps to true, and
                // NULL maps to null.
                if (_cursor.isNull(_cursorIndexOfResponseFilled)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(_cursorIndexOfResponseFilled);
                }
                if (_tmp == null) {
                    _tmpResponseFilled = null;
                } else {
                    _tmpResponseFilled = _tmp != 0;
                }
                final Double _tmpResponseEcpm;
                if (_cursor.isNull(_cursorIndexOfResponseEcpm)) {
                    _tmpResponseEcpm = null;
                } else {
                    _tmpResponseEcpm = _cursor.getDouble(_cursorIndexOfResponseEcpm);
                }
                final String _tmpResponseAdNetwork;
                if (_cursor.isNull(_cursorIndexOfResponseAdNetwork)) {
                    _tmpResponseAdNetwork = null;
                } else {
                    _tmpResponseAdNetwork = _cursor.getString(_cursorIndexOfResponseAdNetwork);
                }
                final Long _tmpResponseTimestamp;
                // responseTimestamp is a Long object, so a row without a response keeps null here.
                if (_cursor.isNull(_cursorIndexOfResponseTimestamp)) {
                    _tmpResponseTimestamp = null;
                } else {
                    _tmpResponseTimestamp = _cursor.getLong(_cursorIndexOfResponseTimestamp);
                }
                // The argument order must match the AdHistoryRecord constructor.
                _item = new AdHistoryRecord(_tmpId,_tmpAdType,_tmpSessionNumber,_tmpTimestamp,_tmpRequestCalculatedCpm,_tmpRequestAdUnitCpm,_tmpRequestAdUnitKey,_tmpResponseFilled,_tmpResponseEcpm,_tmpResponseAdNetwork,_tmpResponseTimestamp);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the statement released here, including when mapping throws.
            _cursor.close();
            _statement.release();
        }
    }
}
