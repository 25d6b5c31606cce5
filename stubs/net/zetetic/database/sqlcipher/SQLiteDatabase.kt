// Stand-in for SQLCipher's SQLiteDatabase (net.zetetic:sqlcipher-android), whose native library is
// built for Android only and cannot load on this JVM. It hands every call to the platform's
// android.database.sqlite database, unencrypted: only the members that Store calls.
package net.zetetic.database.sqlcipher

import android.content.ContentValues
import android.database.Cursor

/**
 * Its nested CursorFactory declares no members, unlike SQLCipher's, whose newCursor builds
 * cursors; a factory passed in is never called.
 */
class SQLiteDatabase internal constructor(private val db: android.database.sqlite.SQLiteDatabase) {

    fun rawQuery(sql: String, args: Array<String>?): Cursor = db.rawQuery(sql, args)
    fun execSQL(sql: String) = db.execSQL(sql)
    fun execSQL(sql: String, args: Array<out Any?>) = db.execSQL(sql, args)
    fun insert(table: String, nullColumnHack: String?, values: ContentValues): Long = db.insert(table, nullColumnHack, values)
    fun insertOrThrow(table: String, nullColumnHack: String?, values: ContentValues): Long =
        db.insertOrThrow(table, nullColumnHack, values)
    fun insertWithOnConflict(table: String, nullColumnHack: String?, values: ContentValues, conflict: Int): Long =
        db.insertWithOnConflict(table, nullColumnHack, values, conflict)
    fun delete(table: String, where: String?, args: Array<String>?): Int = db.delete(table, where, args)
    fun beginTransaction() = db.beginTransaction()
    fun setTransactionSuccessful() = db.setTransactionSuccessful()
    fun endTransaction() = db.endTransaction()

    /** Lets Store's constructor call name a cursor factory. */
    interface CursorFactory

    companion object {
        const val CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE
        const val CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
    }
}
