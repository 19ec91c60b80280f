/*
 * Holds the reusable DELETE that removes the rows with the smallest ids from ad_history.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeleteOldestAdHistoryStatement extends SharedSQLiteStatement {
    public DeleteOldestAdHistoryStatement(@NonNull final RoomDatabase database) {
        super(database);
    }

    @NonNull
    @Override
    public final String createQuery() {
        // The subquery picks ids in ascending order. In SQLite, a LIMIT of 0 deletes nothing, and
        // a negative LIMIT means no bound, so every row would go.
        final String _query = "DELETE FROM ad_history\n           WHERE id IN (\n               SELECT id FROM ad_history\n               ORDER BY id ASC\n               LIMIT ?\n           )";
        return _query;
    }
}
