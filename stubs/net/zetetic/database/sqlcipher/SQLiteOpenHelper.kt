// Stand-in for SQLCipher's SQLiteOpenHelper (net.zetetic:sqlcipher-android): the same constructor
// as the one Store uses, over the platform's android.database.sqlite.SQLiteOpenHelper. The
// passphrase is accepted and not used: this stand-in does not encrypt.
package net.zetetic.database.sqlcipher

import android.content.Context
import android.database.DatabaseErrorHandler

/** Hook called around the key setting in SQLCipher; nothing calls it here. */
interface SQLiteDatabaseHook

/**
 * Write-ahead logging and minimumSupportedVersion are ignored here, while SQLCipher's helper turns
 * on WAL when asked and recreates a database older than that minimum.
 */
abstract class SQLiteOpenHelper(
    context: Context,
    name: String?,
    @Suppress("UNUSED_PARAMETER") password: ByteArray,
    @Suppress("UNUSED_PARAMETER") factory: SQLiteDatabase.CursorFactory?,
    version: Int,
    @Suppress("UNUSED_PARAMETER") minimumSupportedVersion: Int,
    errorHandler: DatabaseErrorHandler?,
    @Suppress("UNUSED_PARAMETER") hook: SQLiteDatabaseHook?,
    @Suppress("UNUSED_PARAMETER") enableWriteAheadLogging: Boolean,
) {
    private val platform = object : android.database.sqlite.SQLiteOpenHelper(
        context, name, null, version, errorHandler,
    ) {
        override fun onCreate(db: android.database.sqlite.SQLiteDatabase) = this@SQLiteOpenHelper.onCreate(SQLiteDatabase(db))
        override fun onUpgrade(db: android.database.sqlite.SQLiteDatabase, oldVersion: Int, newVersion: Int) =
            this@SQLiteOpenHelper.onUpgrade(SQLiteDatabase(db), oldVersion, newVersion)
    }

    val writableDatabase: SQLiteDatabase get() = SQLiteDatabase(platform.writableDatabase)

    abstract fun onCreate(db: SQLiteDatabase)
    abstract fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int)
}
