/*
 * Keeps an encrypted SQLCipher cache of journal events, regimens and key/value metadata, storing
 * each item as one JSON row with a synced flag. Local writes enter with synced = 0, pending() and
 * pendingRegimens() list them for upload, and markSynced or markRegimenSynced flip them once the
 * server accepts them. Remote data enters through mergeRegimens and mergeRemote, each running its
 * whole batch in one transaction. Every public method is @Synchronized on the instance, so calls
 * from different threads run one at a time.
 */
package fr.elvodex.app

import android.content.ContentValues
import android.content.Context
import fr.elvodex.core.Event
import fr.elvodex.core.RegimenDto
import fr.elvodex.core.SeqEvent
import fr.elvodex.core.RuleJson as protocolJson
import net.zetetic.database.sqlcipher.SQLiteDatabase
import net.zetetic.database.sqlcipher.SQLiteOpenHelper

/**
 * Cache local chiffré des données patient (journal + régimes) : une ligne JSON par élément.
 * Les entrées non synchronisées portent `synced = 0`.
 * Base chiffrée SQLCipher — jamais de SQLite en clair.
 */
class Store(context: Context, passphrase: ByteArray) {

    /**
     * Opens elvodex.db with the given passphrase at schema version 2, so a database still at
     * version 1 goes through onUpgrade instead of onCreate.
     */
    private val helper = object : SQLiteOpenHelper(
        context, "elvodex.db", passphrase, null, 2, 0, null, null, true
    ) {
        override fun onCreate(db: SQLiteDatabase) {
            // Keyed on (id, version), so each version of a regimen is its own row; synced defaults
            // to 1, so rows inserted without it, as in mergeRegimens, count as synced.
            db.execSQL("CREATE TABLE regimens(id TEXT NOT NULL, version INTEGER NOT NULL, json TEXT NOT NULL, synced INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(id, version))")
            // seq stays NULL until mergeRemote stores the server sequence; created_at is the sort
            // key for events() and pending().
            db.execSQL("CREATE TABLE events(id TEXT PRIMARY KEY, json TEXT NOT NULL, synced INTEGER NOT NULL, seq INTEGER, created_at INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY, v TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // v1 -> v2 : ajout de la colonne synced sur les régimes.
            if (oldVersion < 2) {
                // The default of 1 marks every regimen that existed before the upgrade as already
                // synced.
                db.execSQL("ALTER TABLE regimens ADD COLUMN synced INTEGER NOT NULL DEFAULT 1")
            }
        }
    }

    /**
     * Evaluated on each access, so reads also go through writableDatabase.
     */
    private val db get() = helper.writableDatabase

    // --- meta ---
    @Synchronized
    fun meta(k: String): String? =
        db.rawQuery("SELECT v FROM meta WHERE k = ?", arrayOf(k)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    @Synchronized
    fun setMeta(k: String, v: String?) {
        // A null value deletes the key, after which meta(k) returns null.
        if (v == null) db.delete("meta", "k = ?", arrayOf(k))
        else db.insertWithOnConflict("meta", null, ContentValues().apply {
            put("k", k); put("v", v)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // --- régimes ---
    @Synchronized
    fun regimens(): List<RegimenDto> = db.rawQuery(
        "SELECT json FROM regimens ORDER BY id, version", null
    ).use { c ->
        buildList { while (c.moveToNext()) add(protocolJson.decodeFromString(RegimenDto.serializer(), c.getString(0))) }
    }

    /**
     * Returns only regimens not yet stored and never overwrites an existing (id, version); with A
     * v1 already stored, merging [A v1, A v2] inserts and returns only [A v2].
     */
    @Synchronized
    fun mergeRegimens(list: List<RegimenDto>): List<RegimenDto> {
        val added = mutableListOf<RegimenDto>()
        db.beginTransaction()
        try {
            list.forEach { r ->
                val exists = db.rawQuery(
                    "SELECT 1 FROM regimens WHERE id = ? AND version = ?",
                    arrayOf(r.id, r.version.toString())
                ).use { it.moveToFirst() }
                if (!exists) {
                    db.insert("regimens", null, ContentValues().apply {
                        put("id", r.id); put("version", r.version)
                        put("json", protocolJson.encodeToString(RegimenDto.serializer(), r))
                    })
                    added += r
                }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        return added
    }

    // --- régime créé localement (écrit en attente de synchronisation) ---
    @Synchronized
    fun addLocalRegimen(r: RegimenDto) {
        // A duplicate (id, version) throws instead of replacing the stored row.
        db.insertOrThrow("regimens", null, ContentValues().apply {
            put("id", r.id); put("version", r.version)
            put("json", protocolJson.encodeToString(RegimenDto.serializer(), r))
            put("synced", 0)
        })
    }

    @Synchronized
    fun pendingRegimens(): List<RegimenDto> = db.rawQuery(
        "SELECT json FROM regimens WHERE synced = 0 ORDER BY version", null
    ).use { c ->
        buildList { while (c.moveToNext()) add(protocolJson.decodeFromString(RegimenDto.serializer(), c.getString(0))) }
    }

    @Synchronized
    fun markRegimenSynced(id: String, version: Int) {
        db.execSQL("UPDATE regimens SET synced = 1 WHERE id = ? AND version = ?", arrayOf(id, version))
    }

    @Synchronized
    fun dropLocalRegimen(id: String, version: Int) {
        // The synced = 0 condition leaves a version that has already been synced in place.
        db.execSQL("DELETE FROM regimens WHERE id = ? AND version = ? AND synced = 0", arrayOf(id, version))
    }

    @Synchronized
    fun markAllUnsynced() {
        // Remet tous les événements en attente et efface leur seq ; seuls les régimes
        // d'origine patient repassent en attente, les autres restent synchronisés.
        db.execSQL("UPDATE events SET synced = 0, seq = NULL")
        // The LIKE matches the raw JSON text, so it only hits rows whose serialized form contains
        // exactly "origin":"patient" with no spaces.
        db.execSQL("UPDATE regimens SET synced = 0 WHERE json LIKE '%\"origin\":\"patient\"%'")
    }

    @Synchronized
    fun wipe() {
        // Only rows are deleted; the tables and the database file remain.
        db.execSQL("DELETE FROM events")
        db.execSQL("DELETE FROM regimens")
        db.execSQL("DELETE FROM meta")
    }

    // --- journal ---
    @Synchronized
    fun events(): List<Event> = db.rawQuery(
        "SELECT json FROM events ORDER BY created_at", null
    ).use { c ->
        buildList { while (c.moveToNext()) add(protocolJson.decodeFromString(Event.serializer(), c.getString(0))) }
    }

    @Synchronized
    fun addLocal(e: Event) {
        // With CONFLICT_IGNORE, adding an existing id again leaves the stored row, including its
        // synced and seq, unchanged.
        db.insertWithOnConflict("events", null, ContentValues().apply {
            put("id", e.id)
            put("json", protocolJson.encodeToString(Event.serializer(), e))
            put("synced", 0)
            put("created_at", e.createdAt)
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    @Synchronized
    fun mergeRemote(list: List<SeqEvent>) {
        db.beginTransaction()
        try {
            list.forEach { se ->
                db.insertWithOnConflict("events", null, ContentValues().apply {
                    put("id", se.event.id)
                    put("json", protocolJson.encodeToString(Event.serializer(), se.event))
                    put("synced", 1)
                    put("seq", se.seq)
                    put("created_at", se.event.createdAt)
                }, SQLiteDatabase.CONFLICT_IGNORE)
                // Runs even when the insert was ignored, so a locally pending event that comes
                // back from the server keeps its local JSON but gets synced = 1 and the server
                // seq.
                db.execSQL("UPDATE events SET synced = 1, seq = ? WHERE id = ?", arrayOf(se.seq, se.event.id))
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    @Synchronized
    fun pending(): List<Event> = db.rawQuery(
        "SELECT json FROM events WHERE synced = 0 ORDER BY created_at", null
    ).use { c ->
        buildList { while (c.moveToNext()) add(protocolJson.decodeFromString(Event.serializer(), c.getString(0))) }
    }

    @Synchronized
    fun markSynced(ids: List<String>) {
        db.beginTransaction()
        try {
            // seq is not touched here, and an unknown id simply updates zero rows.
            ids.forEach { db.execSQL("UPDATE events SET synced = 1 WHERE id = ?", arrayOf(it)) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    companion object {
        /**
         * Loads the native sqlcipher library once, when the class is first used, before any helper
         * can open the database.
         */
        init { System.loadLibrary("sqlcipher") }
    }
}
