/*
 * Defines, checks and reports lifecycle events for a version-1 Room database holding one
 * ad_history table. Room's open helper calls createAllTables on a fresh file, dropAllTables during
 * a destructive migration, onValidateSchema to compare the file against the expected layout, and
 * onOpen each time a connection opens. The create, destructive-migration and open hooks forward to
 * the RoomDatabase.Callback list held by the AdHistoryDB_Impl given to the constructor. The table
 * is described twice, as SQL in createAllTables and as TableInfo in onValidateSchema, so a column
 * or index change must be made in both.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class AdHistoryDbOpenHelperDelegate extends RoomOpenHelper.Delegate {
  /**
   * Database object whose callbacks, connection and invalidation tracker these hooks reach; fixed
   * at construction.
   */
  public final AdHistoryDB_Impl database;

  public AdHistoryDbOpenHelperDelegate(AdHistoryDB_Impl _db) {
    // Schema version 1; Room compares it with the version stored in the file to decide whether
    // migrations must run.
    super(1);
    database = _db;
  }

  @Override
  public void createAllTables(SupportSQLiteDatabase db) {
    // Only id, adType, sessionNumber and timestamp are NOT NULL; the request and response columns
    // accept null, which onValidateSchema mirrors with a false not-null flag.
    db.execSQL("CREATE TABLE IF NOT EXISTS `ad_history` (`id` INTEGER NOT NULL, `adType` INTEGER NOT NULL, `sessionNumber` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `requestCalculatedCpm` REAL, `requestAdUnitCpm` REAL, `requestAdUnitKey` TEXT, `responseFilled` INTEGER, `responseEcpm` REAL, `responseAdNetwork` TEXT, `responseTimestamp` INTEGER, PRIMARY KEY(`id`))");
    // The index name and its column order (adType, then sessionNumber) must match the Index built
    // in onValidateSchema, or validation fails.
    db.execSQL("CREATE INDEX IF NOT EXISTS `index_ad_history_adType_sessionNumber` ON `ad_history` (`adType`, `sessionNumber`)");
    db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
    // Room keeps the schema identity in a single row with id 42; INSERT OR REPLACE overwrites any
    // earlier row instead of failing on the duplicate key.
    db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '596f9859e813c3885aafaab149de62ac')");
  }

  @Override
  public void dropAllTables(SupportSQLiteDatabase db) {
    // Only ad_history is dropped; room_master_table is left in place.
    db.execSQL("DROP TABLE IF EXISTS `ad_history`");
    List<RoomDatabase.Callback> _callbacks = AdHistoryDB_Impl.getCallbacks(database);
    // A null callback list means nothing was registered, so no notification is sent; the same
    // check guards onCreate and onOpen.
    if (_callbacks != null) {
      for (RoomDatabase.Callback _cb : _callbacks) {
        _cb.onDestructiveMigration(db);
      }
    }
  }

  @Override
  public void onCreate(SupportSQLiteDatabase db) {
    List<RoomDatabase.Callback> _callbacks = AdHistoryDB_Impl.getCallbacks(database);
    if (_callbacks != null) {
      for (RoomDatabase.Callback _cb : _callbacks) {
        _cb.onCreate(db);
      }
    }
  }

  @Override
  public void onOpen(SupportSQLiteDatabase db) {
    // The connection is attached and the invalidation tracker set up before user callbacks run, so
    // a callback's queries reach a ready database.
    AdHistoryDB_Impl.setDatabase(database, db);
    AdHistoryDB_Impl.initInvalidationTracker(database, db);
    List<RoomDatabase.Callback> _callbacks = AdHistoryDB_Impl.getCallbacks(database);
    if (_callbacks != null) {
      for (RoomDatabase.Callback _cb : _callbacks) {
        _cb.onOpen(db);
      }
    }
  }

  @Override
  public void onPreMigrate(SupportSQLiteDatabase db) {
    // Clears full-text-search sync triggers before migration steps run; onPostMigrate adds nothing
    // back.
    DBUtil.dropFtsSyncTriggers(db);
  }

  @Override
  public void onPostMigrate(SupportSQLiteDatabase db) {
  }

  @Override
  public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
    // Each Column gives name, SQL type, not-null flag, primary-key position (1 for id, 0 for every
    // other column), no default, and marks it as coming from the entity.
    final HashMap<String, TableInfo.Column> _columnsAdHistory = new HashMap<String, TableInfo.Column>(11);
    _columnsAdHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsAdHistory.put("adType", new TableInfo.Column("adType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsAdHistory.put("sessionNumber", new TableInfo.Column("sessionNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsAdHistory.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsAdHistory.put("requestCalculatedCpm", new TableInfo.Column("requestCalculatedCpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsAdHistory.put("requestAdUnitCpm", new TableInfo.Column("requestAdUnitCpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsAdHistory.put("requestAdUnitKey", new TableInfo.Column("requestAdUnitKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsAdHistory.put("responseFilled", new TableInfo.Column("responseFilled", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsAdHistory.put("responseEcpm", new TableInfo.Column("responseEcpm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsAdHistory.put("responseAdNetwork", new TableInfo.Column("responseAdNetwork", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
    _columnsAdHistory.put("responseTimestamp", new TableInfo.Column("responseTimestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
    // No foreign keys are expected, so an existing table that declares any fails validation.
    final HashSet<TableInfo.ForeignKey> _foreignKeysAdHistory = new HashSet<TableInfo.ForeignKey>(0);
    final HashSet<TableInfo.Index> _indicesAdHistory = new HashSet<TableInfo.Index>(1);
    _indicesAdHistory.add(new TableInfo.Index("index_ad_history_adType_sessionNumber", false, Arrays.asList("adType", "sessionNumber"), Arrays.asList("ASC", "ASC")));
    final TableInfo _infoAdHistory = new TableInfo("ad_history", _columnsAdHistory, _foreignKeysAdHistory, _indicesAdHistory);
    // Reads the live columns, foreign keys and indices of ad_history from the open file for
    // comparison.
    final TableInfo _existingAdHistory = TableInfo.read(db, "ad_history");
    // Any difference, e.g. responseEcpm stored as TEXT rather than REAL, yields an invalid result
    // whose message prints both the expected and the found TableInfo.
    if (!_infoAdHistory.equals(_existingAdHistory)) {
      return new RoomOpenHelper.ValidationResult(false, "ad_history(com.caltavia.ttplugins.adproviders.adHistoryCollector.db.AdHistoryRecord).\n"
              + " Expected:\n" + _infoAdHistory + "\n"
              + " Found:\n" + _existingAdHistory);
    }
    return new RoomOpenHelper.ValidationResult(true, null);
  }
}
