/*
 * Holds the reusable UPDATE that records a response for one ad_history row.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UpdateAdResponseStatement extends SharedSQLiteStatement {
    public UpdateAdResponseStatement(@NonNull final RoomDatabase database) {
        super(database);
    }

    @NonNull
    @Override
    public final String createQuery() {
        // The placeholders run filled, ecpm, ad network, response timestamp, then id, which is the
        // order in which UpdateAdResponseCallable binds them.
        final String _query = "UPDATE ad_history\n           SET responseFilled = ?,\n               responseEcpm = ?,\n               responseAdNetwork = ?,\n               responseTimestamp = ?\n           WHERE id = ?";
        return _query;
    }
}
