package com.zalrovik.spendtracker.data

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8 of issue 3: an install still on database version 1 upgrades to version 2 keeping its rows. */
@RunWith(RobolectricTestRunner::class)
class DatabaseUpgradeTest {
    @Test fun versionOneDatabaseUpgradesKeepingRows() = runBlocking {
        app.repository.allOnce() // the app opened its own v2 file at start: replace it by a v1 one
        app.deleteDatabase("spend.db")
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("spend.db"), null).use { db ->
            listOf(
                "CREATE TABLE `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `amountPaise` INTEGER NOT NULL, " +
                    "`type` TEXT NOT NULL, `merchant` TEXT, `accountLast4` TEXT, `source` TEXT NOT NULL, `sourceApp` TEXT NOT NULL, " +
                    "`timestamp` INTEGER NOT NULL, `upiRef` TEXT, `category` TEXT NOT NULL, `rawText` TEXT NOT NULL)",
                "CREATE INDEX `index_transactions_timestamp` ON `transactions` (`timestamp`)",
                "CREATE INDEX `index_transactions_amountPaise` ON `transactions` (`amountPaise`)",
                "CREATE INDEX `index_transactions_upiRef` ON `transactions` (`upiRef`)",
                "CREATE TABLE `merchant_category` (`merchantKey` TEXT NOT NULL, `category` TEXT NOT NULL, PRIMARY KEY(`merchantKey`))",
                "INSERT INTO transactions VALUES (7, 25000, 'DEBIT', 'swiggy@icici', '1234', 'SMS', 'VM-HDFCBK', 1700000000000, '634512345678', 'Food', 'Rs.250.00 debited')",
                "INSERT INTO merchant_category VALUES ('swiggyicici', 'Treats')",
            ).forEach(db::execSQL)
            db.version = 1
        }
        val dao = AppDatabase.create(app).transactions()
        val t = dao.all().single()
        assertEquals(listOf(7L, 25_000L, "Food", null, null), listOf(t.id, t.amountPaise, t.category, t.note, t.tags))
        assertEquals("Treats", dao.merchantCategory("swiggyicici"))
        // the new splits table works, tied to the kept row
        dao.insertSplits(listOf(Split(txnId = 7, person = "Ravi", sharePaise = 12_500)))
        assertEquals(listOf(12_500L), dao.outstandingSplits().map { it.sharePaise })
    }
}
