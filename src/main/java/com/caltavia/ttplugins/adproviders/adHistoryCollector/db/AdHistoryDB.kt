/*
 * Room database base class that hands out the ad history DAO.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector.db

import androidx.room.RoomDatabase

 abstract class AdHistoryDB  : RoomDatabase() {
    abstract fun adHistoryDao(): AdHistoryDao
}
