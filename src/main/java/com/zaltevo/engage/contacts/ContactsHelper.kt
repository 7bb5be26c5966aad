package com.zaltevo.engage.contacts

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import java.util.zip.GZIPInputStream

/**
 * The contacts provider calls of the contacts part.
 */
object ContactsHelper {
    val PHONE_CONTENT_URI: Uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI

    /** Queries [uri], with [filter] appended as a path segment when there is one (the lookup URIs). */
    fun queryContacts(
        context: Context,
        uri: Uri,
        filter: String?,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Cursor? {
        // The filter is encoded so that a '/' or '#' in it stays inside one path segment.
        val target = if (filter == null) uri else Uri.withAppendedPath(uri, Uri.encode(filter))
        // No sort order is given, so rows come in the provider's default order. A null answer
        // means the query could not run.
        return context.contentResolver.query(target, projection, selection, selectionArgs, null)
    }

    /** Whether a DATA15 blob is the metadata row that createContact writes. */
    fun isEngageContent(content: ByteArray?): Boolean =
        content != null && runCatching { decodeContent(content).startsWith("Engage#") }.getOrDefault(false)

    /** Moves [numbers] off the contact: its phone rows with them are deleted. */
    fun updateNumbers(context: Context, contactId: Long, numbers: List<String>) {
        // There is one delete per number. A number not on the contact deletes nothing, and only
        // that contact's phone rows can match.
        numbers.forEach {
            context.contentResolver.delete(
                ContactsContract.Data.CONTENT_URI,
                "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ? AND " +
                    "${ContactsContract.CommonDataKinds.Phone.NUMBER} = ?",
                arrayOf(contactId.toString(), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, it),
            )
        }
    }

    /** The contact of a raw contact, or -1. */
    fun getContactId(context: Context, rawContactId: Long): Long =
        context.contentResolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts.CONTACT_ID),
            "${ContactsContract.RawContacts._ID} = ?",
            arrayOf(rawContactId.toString()),
            null,
        )?.use { if (it.moveToFirst()) it.getLong(0) else -1L } ?: -1L

    /**
     * True when at least one row went. An unknown id answers false.
     */
    fun deleteContact(context: Context, contactId: Long): Boolean =
        context.contentResolver.delete(
            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), null, null,
        ) > 0

    /** The text of a metadata row: createContact writes it gzipped. */
    fun decodeContent(content: ByteArray): String =
        GZIPInputStream(content.inputStream()).bufferedReader(Charsets.UTF_8).use { it.readText() }
}
