/*
 * Stand-in for Android's contacts provider (ContactsContract.AUTHORITY), which Robolectric lacks;
 * on a device Android has it. It keeps raw contacts and their data rows in SQLite and answers the
 * URIs the contacts part uses: raw_contacts, data (with back references in applyBatch), data/phones
 * with LIKE, phone_lookup/<number>, contacts/<id>/data, and deletes. Each raw contact is its own contact.
 */
package com.zaltevo.engage.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.telephony.PhoneNumberUtils

class ContactsProviderStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT, aggregation_mode INTEGER)")
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, " + (1..14).joinToString("") { "data$it TEXT, " } + "data15 BLOB)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase
        return true
    }

    /** Data rows with their contact's id, display name and whether it has a phone. */
    private val dataView = "(SELECT d.*, r.contact_id AS contact_id, " +
        "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = d.raw_contact_id AND n.mimetype = ?) AS display_name, " +
        "EXISTS (SELECT 1 FROM data p JOIN raw_contacts pr ON pr._id = p.raw_contact_id " +
        "WHERE pr.contact_id = r.contact_id AND p.mimetype = ?) AS has_phone_number " +
        "FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id)"
    private val viewArgs = arrayOf(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE)

    private fun queryData(projection: Array<out String>?, selection: String?, args: Array<out String>?): Cursor {
        val columns = projection?.joinToString() ?: "*"
        val where = selection?.let { " WHERE $it" } ?: ""
        return db.rawQuery("SELECT $columns FROM $dataView$where", viewArgs + (args ?: emptyArray()))
    }

    private fun and(extra: String, selection: String?) = if (selection == null) extra else "$extra AND ($selection)"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val path = uri.pathSegments
        return when {
            path == listOf("raw_contacts") -> db.query("raw_contacts", projection, selection, selectionArgs, null, null, null)
            path == listOf("data") -> queryData(projection, selection, selectionArgs)
            path == listOf("data", "phones") ->
                queryData(projection, and("mimetype = ?", selection), arrayOf(Phone.CONTENT_ITEM_TYPE) + (selectionArgs ?: emptyArray()))
            path.size == 3 && path[0] == "contacts" && path[2] == "data" ->
                queryData(projection, and("contact_id = ?", selection), arrayOf(path[1]) + (selectionArgs ?: emptyArray()))
            path.size == 2 && path[0] == "phone_lookup" -> lookup(path[1], projection ?: arrayOf("_id", "number"))
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    /** Phone rows whose number is the same phone number as [number]; _id is the contact's. */
    private fun lookup(number: String, projection: Array<out String>): Cursor {
        val result = MatrixCursor(projection)
        queryData(arrayOf("contact_id", "data1"), "mimetype = ?", arrayOf(Phone.CONTENT_ITEM_TYPE)).use {
            while (it.moveToNext()) {
                if (!PhoneNumberUtils.compare(it.getString(1), number)) continue
                result.addRow(projection.map { column -> if (column == "number") it.getString(1) else it.getLong(0) })
            }
        }
        return result
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        return when (uri.pathSegments) {
            listOf("raw_contacts") -> {
                val id = db.insert("raw_contacts", null, row)
                // Each raw contact becomes its own contact here. Android's provider aggregates raw
                // contacts into contacts.
                db.update("raw_contacts", ContentValues().apply { put("contact_id", id) }, "_id = ?", arrayOf(id.toString()))
                ContentUris.withAppendedId(uri, id)
            }
            listOf("data") -> ContentUris.withAppendedId(uri, db.insert("data", null, row))
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val path = uri.pathSegments
        return when {
            path == listOf("data") -> db.delete("data", "_id IN (SELECT _id FROM $dataView WHERE ${selection ?: "1"})", viewArgs + (selectionArgs ?: emptyArray()))
            path.size == 2 && path[0] == "contacts" -> {
                val contactId = arrayOf(path[1])
                db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", contactId)
                db.delete("raw_contacts", "contact_id = ?", contactId)
            }
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
    }

    /**
     * This stub throws on every update, unlike Android's provider, which updates rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("The contacts part updates nothing")

    /**
     * This stub gives null for every URI, unlike Android's provider, which returns a MIME type.
     */
    override fun getType(uri: Uri): String? = null
}
