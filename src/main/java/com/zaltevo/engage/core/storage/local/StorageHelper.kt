package com.zaltevo.engage.core.storage.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zaltevo.engage.core.domain.model.EngageContact
import com.zaltevo.engage.core.domain.model.EngageContent
import com.zaltevo.engage.core.domain.model.EngageContentMetadata
import com.zaltevo.engage.core.service.analytics.TelemetryEvent
import com.zaltevo.engage.core.storage.Storage
import com.zaltevo.engage.core.storage.StorageRegistry
import org.json.JSONArray

/**
 * The [Storage] in SQLite.
 */
class StorageHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE, null, 1), Storage {

    override fun onCreate(db: SQLiteDatabase) {
        // The primary key is what lets addNumber's CONFLICT_IGNORE keep one row per number.
        db.execSQL("CREATE TABLE numbers (number TEXT PRIMARY KEY)")
        db.execSQL(
            "CREATE TABLE contents (ctid TEXT PRIMARY KEY, tid TEXT, cvid TEXT, spid TEXT, exp INTEGER, " +
                "nbf INTEGER, keep INTEGER, contact_id INTEGER, name TEXT, note TEXT, message TEXT, image TEXT, " +
                "numbers TEXT)",
        )
        // AUTOINCREMENT never reuses a deleted id, so an id read by getEvents cannot later name a
        // newer event.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT)")
    }

    /**
     * Runs only when the version passed above goes up. It does nothing, so the tables keep their
     * old shape.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Ordered by rowid, which gives insertion order. After changing +12125551234 to +12125550000,
     * the new number comes after +12125555678.
     */
    override fun getNumbers(): List<String> =
        readableDatabase.query("numbers", null, null, null, null, null, "rowid").use { cursor ->
            List(cursor.count) { cursor.moveToNext(); cursor.getString(0) }
        }

    override fun addNumber(number: String) {
        // Adding a number already held keeps its row, and with it the number's place in the order.
        writableDatabase.insertWithOnConflict(
            "numbers", null, ContentValues().apply { put("number", number) }, SQLiteDatabase.CONFLICT_IGNORE,
        )
    }

    override fun removeNumber(number: String) {
        writableDatabase.delete("numbers", "number = ?", arrayOf(number))
    }

    override fun saveContent(content: EngageContent) {
        val values = ContentValues().apply {
            with(content.metadata) {
                put("ctid", ctid)
                put("tid", tid)
                put("cvid", cvid)
                put("spid", spid)
                put("exp", exp)
                put("nbf", nbf)
                put("keep", keep)
            }
            // -1 is stored when there is no contact. getContents rebuilds a contact from the name
            // column, not from this id.
            put("contact_id", content.contact?.id ?: -1L)
            put("name", content.contact?.givenName)
            put("note", content.contact?.note)
            put("message", content.contact?.varMessage)
            put("image", content.contact?.imageData)
            // All numbers go in one column as JSON array text. getContents parses it back in the
            // same order.
            put("numbers", JSONArray(content.aNumbers).toString())
        }
        // REPLACE deletes the old row and inserts a new one with a new rowid. A re-pushed ctid
        // therefore moves to the front of getContents.
        writableDatabase.insertWithOnConflict("contents", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * rowid DESC gives newest first: pushing c1 then c2 reads back c2, c1.
     */
    override fun getContents(): List<EngageContent> =
        readableDatabase.query("contents", null, null, null, null, null, "rowid DESC").use { cursor ->
            fun text(column: String) = cursor.getString(cursor.getColumnIndexOrThrow(column))
            fun number(column: String) = cursor.getLong(cursor.getColumnIndexOrThrow(column))
            List(cursor.count) {
                // The cursor starts before the first row, so each element steps forward before
                // reading.
                cursor.moveToNext()
                val numbers = JSONArray(text("numbers"))
                EngageContent(
                    text("name")?.let {
                        EngageContact(number("contact_id"), text("image") ?: "", it, text("note") ?: "",
                            text("message") ?: "")
                    },
                    List(numbers.length()) { numbers.getString(it) },
                    EngageContentMetadata(text("tid"), text("ctid"), text("cvid"), text("spid"), number("exp"),
                        number("keep") != 0L, number("nbf")),
                )
            }
        }

    override fun deleteContent(ctid: String) {
        writableDatabase.delete("contents", "ctid = ?", arrayOf(ctid))
    }

    override fun saveEvents(events: List<TelemetryEvent>) {
        // One insert per event with no transaction. A throw midway leaves the earlier events
        // stored.
        events.forEach {
            writableDatabase.insert("events", null, ContentValues().apply { put("body", it.encode().toString()) })
        }
    }

    override fun getEvents(): Map<Long, TelemetryEvent> =
        readableDatabase.query("events", null, null, null, null, null, "id").use { cursor ->
            (0 until cursor.count).associate {
                cursor.moveToNext()
                // Column 0 is id and column 1 is body, as created in onCreate.
                cursor.getLong(0) to TelemetryEvent.decode(cursor.getString(1))
            }
        }

    override fun deleteEvents(ids: Collection<Long>) {
        // Ids that no longer exist delete nothing and raise no error.
        ids.forEach { writableDatabase.delete("events", "id = ?", arrayOf(it.toString())) }
    }

    companion object {
        private const val DATABASE = "engage.db"

        /** The registered storage, created and registered on first use. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Storage =
            StorageRegistry.storage ?: StorageHelper(context.applicationContext).also { StorageRegistry.storage = it }
    }
}
