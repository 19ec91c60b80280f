/*
 * Binds the abstract AdHistoryDB to SQLite through Room. It builds the open helper, registers
 * ad_history for change tracking, empties the table on request, and hands out one lazily created
 * AdHistoryDao per database instance. The static methods expose protected RoomDatabase state, such
 * as the callback list and the underlying database, to code outside this class.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AdHistoryDB_Impl
        extends AdHistoryDB {
    // Volatile so that a Dao published by one thread in adHistoryDao is seen fully constructed by
    // other threads that read it without the lock.
    public volatile AdHistoryDao _adHistoryDao;

    // Static accessors to protected RoomDatabase members.
    public static List getCallbacks(AdHistoryDB_Impl impl) {
        return impl.mCallbacks;
    }

    public static void setDatabase(AdHistoryDB_Impl impl, SupportSQLiteDatabase database) {
        impl.mDatabase = database;
    }

    public static List readCallbacks(AdHistoryDB_Impl impl) {
        return impl.mCallbacks;
    }

    // Delegates to Room's internal setup, which prepares change tracking against the given opened
    // database.
    public static void initInvalidationTracker(AdHistoryDB_Impl impl, SupportSQLiteDatabase database) {
        impl.internalInitInvalidationTracker(database);
    }

    public static List fetchCallbacks(AdHistoryDB_Impl impl) {
        return impl.mCallbacks;
    }

    @NonNull
    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // The two string literals are schema identity values that RoomOpenHelper compares with
        // those stored in the database file when opening it.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new AdHistoryDbOpenHelperDelegate(this), "596f9859e813c3885aafaab149de62ac", "65dc392552eab5027b23ffd28b30a431");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
        // The file name comes from config.name, and the factory held in config decides which
        // concrete helper is built.
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    public final InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only the ad_history table is observed, with no shadow tables or views.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ad_history");
    }

    @Override
    public final void clearAllTables() {
        // Throws if called on the main thread, because the delete, checkpoint and VACUUM below do
        // blocking disk work.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `ad_history`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint writes pending changes into the
            // main file and VACUUM then shrinks it. VACUUM is skipped while an outer transaction
            // is still open, because SQLite refuses it inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @NonNull
    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // The Dao needs no type converters.
        _typeConvertersMap.put(AdHistoryDao.class, Collections.EMPTY_LIST);
        return _typeConvertersMap;
    }

    @NonNull
    @Override
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @NonNull
    @Override
    public final List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public final AdHistoryDao adHistoryDao() {
        // Double-checked locking: the unsynchronized read serves the common case, and the second
        // null check inside the lock keeps two racing threads from each creating a Dao.
        if (_adHistoryDao != null) {
            return _adHistoryDao;
        } else {
            synchronized(this) {
                if(_adHistoryDao == null) {
                    _adHistoryDao = new AdHistoryDao(this);
                }
                return _adHistoryDao;
            }
        }
    }
}
