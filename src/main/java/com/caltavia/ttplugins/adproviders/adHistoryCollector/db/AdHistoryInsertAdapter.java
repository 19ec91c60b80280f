/*
 * Supplies Room with the INSERT statement for ad_history and copies each field of an
 * AdHistoryRecord into its eleven placeholders. Room compiles the query once and calls bind for
 * each record, so the placeholder indexes here must follow the column list in createQuery.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AdHistoryInsertAdapter extends EntityInsertionAdapter<AdHistoryRecord> {
    public AdHistoryInsertAdapter(@NonNull final RoomDatabase database) {
        super(database);
    }

    @Override
    @NonNull
    public final String createQuery() {
        // OR ABORT makes a constraint failure throw and undo only this statement. The id is
        // inserted exactly as the record holds it.
        return "INSERT OR ABORT INTO `ad_history` (`id`,`adType`,`sessionNumber`,`timestamp`,`requestCalculatedCpm`,`requestAdUnitCpm`,`requestAdUnitKey`,`responseFilled`,`responseEcpm`,`responseAdNetwork`,`responseTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void bind(@NonNull final SupportSQLiteStatement statement,
                        @NonNull final AdHistoryRecord entity) {
        // The first four fields are bound directly. The nullable ones below bind NULL explicitly,
        // because the primitive bind methods cannot take null.
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.adType);
        statement.bindLong(3, entity.sessionNumber);
        statement.bindLong(4, entity.timestamp);
        if (entity.requestCalculatedCpm == null) {
            statement.bindNull(5);
        } else {
            statement.bindDouble(5, entity.requestCalculatedCpm);
        }
        if (entity.requestAdUnitCpm == null) {
            statement.bindNull(6);
        } else {
            statement.bindDouble(6, entity.requestAdUnitCpm);
        }
        if (entity.requestAdUnitKey == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, entity.requestAdUnitKey);
        }
        final Integer _tmp;
        // true becomes 1, false becomes 0, and a null Boolean becomes SQL NULL. This is the
        // reverse of the mapping used when rows are read back.
        if (entity.responseFilled == null) {
            _tmp = null;
        } else {
            _tmp = entity.responseFilled ? 1 : 0;
        }
        if (_tmp == null) {
            statement.bindNull(8);
        } else {
            statement.bindLong(8, _tmp);
        }
        if (entity.responseEcpm == null) {
            statement.bindNull(9);
        } else {
            statement.bindDouble(9, entity.responseEcpm);
        }
        if (entity.responseAdNetwork == null) {
            statement.bindNull(10);
        } else {
            statement.bindString(10, entity.responseAdNetwork);
        }
        // The null check guards the unboxing of responseTimestamp; binding it directly would throw
        // NullPointerException for a record without a response.
        if (entity.responseTimestamp == null) {
            statement.bindNull(11);
        } else {
            statement.bindLong(11, entity.responseTimestamp);
        }
    }
}
