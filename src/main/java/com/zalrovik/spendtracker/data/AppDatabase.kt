/*
 * Declares the Room database at schema version 2 over three entity tables, exposes the transaction
 * DAO, and builds the database in the file "spend.db" with one registered migration. That
 * migration brings version 1 databases up to date by adding two nullable text columns to
 * transactions and creating the splits table and its indexes from the shared SQL constants. Room
 * checks the migrated schema against the entity definitions, so these statements must stay in step
 * with Split.
 */
package com.zalrovik.spendtracker.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Transaction::class, MerchantCategory::class, Split::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun transactions(): TransactionDao

    companion object {
        // v1 -> v2 is an additive migration, so existing rows survive the upgrade.
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Columns added this way are nullable with no default, so rows that existed before
                // the upgrade read null for note and tags.
                db.execSQL("ALTER TABLE `transactions` ADD COLUMN `note` TEXT")
                db.execSQL("ALTER TABLE `transactions` ADD COLUMN `tags` TEXT")
                db.execSQL(SPLITS_TABLE)
                db.execSQL(SPLITS_INDEX)
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_splits_person` ON `splits` (`person`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_splits_settledAt` ON `splits` (`settledAt`)")
            }
        }

        /**
         * Each split row points at its transaction through txnId, and ON DELETE CASCADE removes a
         * transaction's splits when it is deleted, provided foreign keys are enforced.
         */
        const val SPLITS_TABLE =
            "CREATE TABLE IF NOT EXISTS `splits` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`txnId` INTEGER NOT NULL, `person` TEXT NOT NULL, `sharePaise` INTEGER NOT NULL, " +
                "`settledAt` INTEGER, FOREIGN KEY(`txnId`) REFERENCES `transactions`(`id`) " +
                "ON UPDATE NO ACTION ON DELETE CASCADE )"
        const val SPLITS_INDEX =
            "CREATE INDEX IF NOT EXISTS `index_splits_txnId` ON `splits` (`txnId`)"

        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "spend.db")
                .addMigrations(MIGRATION_1_2)
                .build()
    }
}
