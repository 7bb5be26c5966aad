/*
 * Creates Android contacts from Engage content pushes, and later finds or prunes them through a
 * compressed metadata blob kept in the DATA15 column of one of each contact's data rows.
 * createContact checks contact permissions and compares every incoming number with existing
 * contacts, first by a last-four-digit LIKE search and then by a full-match test. Numbers already
 * held by an earlier Engage contact go to ContactsHelper.updateNumbers and are also put on the new
 * contact. createContact then inserts one raw contact with name, phone, note, metadata,
 * organization and photo rows through a single applyBatch. onCleanInstall scans every DATA15 row
 * and decodes the '#'-separated metadata that createContact wrote. It deletes contacts whose
 * expiry has passed and returns the rest as orphans.
 */
package com.zaltevo.engage.contacts

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.util.Base64

import androidx.annotation.Keep

import com.zaltevo.engage.core.component.IContactComponent
import com.zaltevo.engage.core.domain.model.EngageContent
import com.zaltevo.engage.core.domain.model.EngageContentMetadata
import com.zaltevo.engage.core.domain.model.OrphanContactContent
import com.zaltevo.engage.core.service.analytics.Event
import com.zaltevo.engage.core.service.analytics.IAnalyticsManager
import com.zaltevo.engage.core.service.analytics.TelemetryEvent
import com.zaltevo.engage.core.util.PermissionUtil
import com.zaltevo.engage.core.util.PhoneNumberParser
import com.zaltevo.engage.core.util.exception.ExceptionUtil
import com.zaltevo.engage.core.util.log.L

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPOutputStream

@Keep
class ContactsComponent : IContactComponent {
    /**
     * Returns the new contact's ID paired with the IDs of existing Engage contacts left with no
     * phone number after their numbers were moved. The first value is -1 whenever no contact is
     * created, whether from bad input, missing permissions, all numbers already taken or a failed
     * batch.
     */
    @Throws(IOException::class)
    override fun createContact(
        context: Context,
        engageContent: EngageContent,
        analyticsManager: IAnalyticsManager
    ): Pair<Long, List<Long>> {
        val affectedContacts = mutableListOf<Long>()

        // Example: content with a contact but an empty aNumbers list returns (-1, []) before any
        // permission check or query.
        if (engageContent.contact == null || engageContent.aNumbers.isEmpty()) {
            L.w("EngageContent has no contact, or contact has no anumber. ignoring.")
            return Pair(-1L, affectedContacts)
        }

        val applicationContext = context.applicationContext
        val canReadContacts = PermissionUtil.canReadContacts(applicationContext)
        val canWriteContacts = PermissionUtil.canWriteContacts(applicationContext)

        // Both read and write permission are needed, because the code queries existing contacts
        // before inserting.
        if (!(canReadContacts && canWriteContacts)) {
            L.w("Bundle exists but Engage does not have contact permission.")
            analyticsManager.stashImmediateEvent(
                TelemetryEvent(
                    engageContent.metadata.tid,
                    engageContent.metadata.ctid,
                    Event.ContentPushMessage.ContactNotCreatedNoPermission()
                )
            )
            return Pair(-1L, affectedContacts)
        }

        // The contact is known to be non-null from the check above. imageData is Base64 text that
        // is decoded into raw photo bytes.
        val contactData = engageContent.contact
        val displayName = contactData!!.givenName
        val varMessage = contactData.varMessage
        val imageData = contactData.imageData

        val base64Bytes = imageData.toByteArray()
        // Base64.decode throws IllegalArgumentException on malformed input. This happens outside
        // any try, so the exception leaves createContact.
        val photo: ByteArray = Base64.decode(base64Bytes, Base64.DEFAULT)

        // Construct a batch of operations to perform in a single transaction. An operation
        // is required for each piece of data associated with the contact, such as
        // the name, phone number, photo, etc. Before that, we check which numbers already
        // belong to an existing contact.
        val operationsList = ArrayList<ContentProviderOperation>()

        // First, we create a base contact operation, all other operations will reference this
        operationsList.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(
                    ContactsContract.RawContacts.AGGREGATION_MODE,
                    ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED
                )
                .build()
        )

        // Back reference 0 fills RAW_CONTACT_ID from the result of the operation at index 0. The
        // raw contact insert must therefore stay first in operationsList, and the phone, note,
        // metadata, organization and photo rows below depend on this too.
        operationsList.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                )
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                .build()
        )

        // Pairs of (contact ID, matched number) for existing Engage contacts whose numbers also
        // appear in this content.
        val existingContactsToUpdate = ArrayList<Pair<Long, String>>()
        val wildcard = '%'
        // Numbers that get a phone row on the new contact. Numbers moved from older Engage
        // contacts are appended later.
        val numbersToCreate = ArrayList<String>()

        // Numbers that don't belong to an existing Engage contact will be created
        for (aNumber: String? in engageContent.aNumbers) {
            // Null entries in aNumbers are skipped without a log or telemetry.
            if (aNumber == null)
                continue

            // Only the stored number column is needed, because matching happens in
            // PhoneNumberParser rather than in SQL.
            val projection: Array<out String>? = arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)
            // Builds a LIKE pattern from the last four digits with '%' before and between each,
            // e.g. "5551234" gives "%1%2%3%4", so stored numbers with any formatting (spaces,
            // dashes) still match. A number shorter than four characters is taken whole.
            val pattern = arrayOf(aNumber.takeLast(4).toCharArray().joinToString(wildcard.toString(), wildcard.toString()))
            // WHERE data1 LIKE '%1%2%3%4' AND has_phone_number > 0
            var cursor = ContactsHelper.queryContacts(
                context,
                ContactsHelper.PHONE_CONTENT_URI,
                null,
                projection,
                "${ContactsContract.CommonDataKinds.Phone.NUMBER} LIKE ? AND ${ContactsContract.Contacts.HAS_PHONE_NUMBER} > 0",
                pattern
            )

            // Collects every non-blank stored number whose digits end in the same last four
            // digits. These candidates are coarse, so they are filtered again below.
            val similarNumbers = mutableListOf<String>()

            try {
                // A null or empty cursor means no candidates. An exception while reading is only
                // logged and leaves the list as far as it got, so the number may still be created.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val data = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        if (!data.isNullOrBlank()) similarNumbers.add(data)
                    } while (cursor.moveToNext())
                } else {
                    L.d("similar contact not found: Was cursor null - #rows: ${cursor == null} - ${cursor?.count}")
                }
            } catch (e: Exception) {
                L.e("Unable to check if contact exists", e)
            } finally {
                cursor?.close()
            }

            // No candidate at all means the number is new and goes straight onto the new contact.
            if (similarNumbers.isEmpty()) {
                L.d("No similar contacts found for this number")
                numbersToCreate.add(aNumber)
            } else {

                val fullMatches = mutableListOf<String>()

                /**
                * Of the similar numbers, best match might not be the first on the list returned, i.e. there may be two similar,
                * but only one a clear match.
                 */
                for (number in similarNumbers) {
                    // Example: for aNumber "+15551234", a stored "555-1234" passes the LIKE
                    // filter, and it is kept here only if PhoneNumberParser reports a full match.
                    if (PhoneNumberParser.isNumberFullMatch(context, number, aNumber))
                        fullMatches.add(number)
                }

                // All candidates failing the full match is treated the same as no candidate, so
                // the number is created.
                if (fullMatches.isEmpty()) {
                    L.d("No full match found in similar numbers")
                    numbersToCreate.add(aNumber)
                } else {
                    // Each full match is looked up on its own. One aNumber can therefore add
                    // several (contactId, number) pairs when several stored formats match it.
                    for (number in fullMatches) {
                        if (PhoneNumberParser.isNumberFullMatch(context, number, aNumber)) {
                            L.i("Contact already exists for this anumber.")
                            // PhoneLookup._ID is the ID of the aggregated contact that owns the
                            // number. That ID is what the DATA15 query below filters on.
                            val lookupProjection: Array<out String>? = arrayOf(ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup._ID)
                            val uri: Uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI

                            cursor = ContactsHelper.queryContacts(
                                context,
                                uri,
                                number,
                                lookupProjection,
                                null,
                                null
                            )
                            // contactId keeps the last ID read, and isEngageContact records
                            // whether any looked-up contact carries Engage metadata.
                            var contactId: Long = -1
                            var isEngageContact = false
                            if (cursor != null) {
                                try {
                                    while (cursor.moveToNext()) {
                                        contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID))
                                        // Looks for data rows of this contact with a DATA15 blob.
                                        // A null result skips this contact and moves to the next
                                        // lookup row.
                                        val engageContactCursor = context.contentResolver.query(
                                                ContactsContract.Data.CONTENT_URI, arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA15),
                                                "${ContactsContract.Data.CONTACT_ID} =? AND ${ContactsContract.Data.DATA15} NOT NULL", arrayOf(contactId.toString()), null
                                            ) ?: continue

                                        try {
                                            while (engageContactCursor.moveToNext()) {
                                                val rowContent = engageContactCursor.getBlob(engageContactCursor.getColumnIndex(ContactsContract.Data.DATA15))
                                                // The blob is judged by
                                                // ContactsHelper.isEngageContent, and the first row
                                                // it accepts ends the scan of this contact.
                                                if (ContactsHelper.isEngageContent(rowContent)) {
                                                    isEngageContact = true
                                                    break
                                                }
                                            }
                                        } catch (e: Exception) {}
                                        finally {
                                            engageContactCursor.close()
                                        }

                                        // Stops at the first Engage contact, so contactId is left
                                        // holding that contact's ID.
                                        if (isEngageContact) {
                                            break
                                        }
                                    }
                                } catch (e: Exception) {
                                    L.e("Unable to check if contact exists", e)
                                } finally {
                                    cursor.close()
                                }
                            }
                            // Without this reset, the ID of the last non-Engage contact scanned
                            // would pass the check below.
                            if (!isEngageContact) contactId = -1

                            if (contactId > -1) {
                                L.i("And the existing contact is an Engage contact")
                                // Only Engage contacts are recorded. A number that fully matches a
                                // non-Engage contact reaches the else branch and is neither
                                // created nor moved, so it is left off the new contact.
                                existingContactsToUpdate.add(Pair(contactId, number))
                            } else {
                                L.d("But it's not engage contact")
                            }
                        } else {
                            L.d("Similar contact wasn't a full match")
                            numbersToCreate.add(aNumber)
                        }
                    }
                }
            }
        }

        /**
         * So now we have all contacts that should be updated and all anumbers that should be created
         */
        val contactUpdateGroup = existingContactsToUpdate.groupBy {
            // Groups the matched numbers by owning contact. Example: [(7,"a"),(7,"b"),(9,"c")]
            // becomes {7:["a","b"], 9:["c"]}.
            it.first
        }.mapValues { entry ->
            entry.value.map {
                it.second
            }
        }

        // Each older Engage contact is handled once, with all of its matched numbers together.
        for ((contactId, numbers) in contactUpdateGroup) {
            ContactsHelper.updateNumbers(context, contactId, numbers)
            // The same numbers are also queued as phone rows on the new contact, so a number moved
            // away from an old Engage contact ends up on the new one.
            numbersToCreate.addAll(numbers)

            // The Data URI can return the parent contact's HAS_PHONE_NUMBER column. The first row
            // is enough, because the value belongs to the contact and not to the row.
            val cursor = context.contentResolver.query(ContactsContract.Data.CONTENT_URI,
                    arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Contacts.HAS_PHONE_NUMBER),
                    "${ContactsContract.Data.CONTACT_ID} =?", arrayOf(contactId.toString()), null)

            var hasNoNumbersLeft = false

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    hasNoNumbersLeft = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) == 0
                }
            } catch (e: Exception) {
                L.e("Unable to check if contact exists", e)
            } finally {
                cursor?.close()
            }

            // An old contact counts as affected only if the query returned a row and it reports
            // zero numbers. A failed or empty query leaves it out.
            if (hasNoNumbersLeft) {
                affectedContacts.add(contactId)
            }
        }

        // Each remaining number becomes a mobile-type phone row on the new raw contact.
        for (contactNumber in numbersToCreate) {
            operationsList.add(
                ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                )
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactNumber)
                .withValue(
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                )
                .build()
            )
        }

        // Checked after the updates above have run, so numbers may already have been handed to
        // ContactsHelper.updateNumbers even though this path returns (-1, affectedContacts). The
        // operations already built are discarded without being applied.
        if (numbersToCreate.isEmpty()) {
            L.i("Unable to create contact. reason: contact already exists for all anumbers in bundle")
            analyticsManager.stashImmediateEvent(
                TelemetryEvent(
                    engageContent.metadata.tid,
                    engageContent.metadata.ctid,
                    Event.ContentPushMessage.ContactNotCreatedAlreadyExists()
                )
            )
            return Pair(-1L, affectedContacts)
        }

        // Contacts DB: Store the message body as a note
        operationsList.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
                )
                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, varMessage)
                .build()
        )
        // Destructures the metadata in component order. Together with the "Engage" prefix and the
        // package name, this gives nine '#'-separated fields that onCleanInstall reads back by
        // position: 6 is exp, 7 is lg as "1" or "0", and 8 is nbf.
        val (org, tid, ctid, app, exp, lg, nbf) = engageContent.metadata
        val metadataString =
            "Engage#${context.packageName}#$org#$tid#$ctid#$app#$exp#${(if (lg) "1" else "0")}#$nbf"
        val bos = ByteArrayOutputStream()
        // The use block closes the writer and with it the GZIPOutputStream, which writes the gzip
        // trailer. bos holds a complete stream only after the block ends.
        GZIPOutputStream(bos).bufferedWriter(Charsets.UTF_8).use { writer ->
            writer.write(metadataString)
        }
        // These bytes go into DATA15 of a Note row, which is the column the Engage check during
        // number lookup and onCleanInstall both search.
        val metadataBytes = bos.toByteArray()

        // Contacts DB: Store metadata from engage bundle
        operationsList.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
                )
                .withValue(ContactsContract.Data.DATA15, metadataBytes)
                .build()
        )

        // Contact DB: repeats the message as the organization
        operationsList.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                )
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, varMessage)
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                )
                .withValue(
                    ContactsContract.CommonDataKinds.Organization.TYPE,
                    ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM
                )
                .build()
        )

        // Contacts DB: Store photo data
        operationsList.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                )
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photo)
                .build()
        )

        // Any exception from applyBatch is logged and reported through stashEvent with the
        // exception text, and execution then falls through to return -1.
        try {
            // Ask the Contact provider to create a new contact
            val results = applicationContext.contentResolver.applyBatch(
                ContactsContract.AUTHORITY,
                operationsList
            )
            analyticsManager.stashImmediateEvent(
                TelemetryEvent(
                    engageContent.metadata.tid,
                    engageContent.metadata.ctid,
                    Event.ContentPushMessage.ContactCreatedOk()
                )
            )

            // results[0] belongs to the raw contact insert at index 0. Its URI gives the raw
            // contact ID, which is converted by ContactsHelper.getContactId into the returned
            // first value.
            val selectedContactUri = results[0].uri!!
            return Pair(
                ContactsHelper.getContactId(
                    context,
                    ContentUris.parseId(selectedContactUri)
                ), affectedContacts
            )
        } catch (e: Exception) {
            L.e("Unable to create contact", e)
            analyticsManager.stashEvent(
                TelemetryEvent(
                    engageContent.metadata.tid,
                    engageContent.metadata.ctid,
                    Event.Exception.ContentPushContactNotCreatedDueToError(),
                    ExceptionUtil.convertExceptionToString(e)
                )
            )
        }
        return Pair(-1L, affectedContacts)
    }

    /**
     * Passes straight to ContactsHelper.deleteContact and returns its result.
     */
    override fun deleteContact(context: Context, contactId: Long): Boolean {
        return ContactsHelper.deleteContact(context, contactId)
    }

    /**
     * Returns the _ID of the first raw contact row under the given contact, or -1 when the query
     * returns null or no rows. For a contact aggregated from several raw contacts, only the row
     * the provider lists first is used.
     */
    override fun getRawContactId(contactId: Long, context: Context): Long {
        val rawContacts = ContactsContract.RawContacts.CONTENT_URI
        val projection = arrayOf(ContactsContract.RawContacts._ID)
        val whereClause = "${ContactsContract.RawContacts.CONTACT_ID} = ?"
        val selection = arrayOf(contactId.toString())
        val cursor = context.contentResolver.query(rawContacts, projection, whereClause, selection, null)

        val rawId: Long

        if (cursor != null && cursor.moveToFirst()) {
            rawId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID))
        } else {
            rawId = -1
        }
        cursor?.close()

        return rawId
    }

    /**
     * Scans every data row with a DATA15 blob and returns unexpired Engage content as orphans that
     * carry their metadata, display name, phone numbers and contact ID. Expired Engage contacts
     * are deleted before returning.
     */
    override fun onCleanInstall(context: Context): List<OrphanContactContent> {
        val orphanContacts = mutableListOf<OrphanContactContent>()
        val toPrune = mutableListOf<Long>()

        // Returns an orphan for valid Engage content; expired content is queued for deletion
        fun parseAndCategorizeContent(displayName: String?, contactId: Long, contentBytes: ByteArray): OrphanContactContent? {
            // Any failure yields null and the row is ignored. Examples are a blob that
            // ContactsHelper.decodeContent rejects, fewer than nine fields (index out of range) or
            // a non-numeric exp or nbf (NumberFormatException).
            val parsed: Pair<EngageContentMetadata, Boolean>? = try {
                val categories = ContactsHelper.decodeContent(contentBytes).split("#")
                // The fields are read here before the prefix check, so a short non-Engage string
                // throws and is dropped by the catch.
                L.v("exp: ${categories[6]} , nbf: ${categories[8]} , now: ${System.currentTimeMillis()}")
                // DATA15 is a generic column that other apps may fill, so rows whose first field
                // is not "Engage" are skipped and never deleted.
                if (categories[0] != "Engage") {
                    null
                } else {
                    val engageContentMetadata = EngageContentMetadata(
                        categories[2],
                        categories[3],
                        categories[4],
                        categories[5],
                        categories[6].toLong(),
                        categories[7] == "1",
                        categories[8].toLong()
                    )

                    // exp is compared with the current time in milliseconds, and the test is
                    // strict. Example: exp 1000 with the clock at 2000 gives expired, while exp
                    // equal to now is not expired.
                    val isContentExpired = categories[6].toLong() < System.currentTimeMillis()
                    L.d("isContentExpired = $isContentExpired")

                    Pair(engageContentMetadata, isContentExpired)
                }
            } catch (e: Exception) {
                null
            }

            if (parsed == null) {
                return null
            }

            // Expired contacts are only queued here. The deletion runs after the Data cursor is
            // closed, and no orphan is returned for them.
            if (parsed.second) {
                toPrune.add(contactId)
                return null
            }

            // A missing name is only logged. The orphan is still built, with an empty string as
            // its name.
            if (displayName.isNullOrEmpty())
            {
                L.v("displayName value is not found")
            }

            val phoneNumbers = mutableListOf<String>()

            val contentResolver: ContentResolver = context.contentResolver
            val contactUri: Uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
            // Get all phone numbers
            val dataUri: Uri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY)
            // Reads the phone rows from this contact's data directory, selected by the phone MIME
            // type.
            val phoneCursor: Cursor? = contentResolver.query(dataUri, arrayOf(ContactsContract.CommonDataKinds.StructuredName._ID, ContactsContract.CommonDataKinds.Phone.NUMBER), "${ContactsContract.Data.MIMETYPE}=?", arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE), null)
            // takeIf turns a cursor with no rows into null, so an existing but empty cursor is
            // treated like a failed query.
            val numberCursor: Cursor? = phoneCursor?.takeIf { it.moveToFirst() }
            if (numberCursor != null && numberCursor.count != 0) {
                // With one row the cursor is already positioned by moveToFirst. With more rows it
                // is moved back to -1 so the while loop reads the first row too.
                if (numberCursor.count == 1) {
                    val number: String? = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    if (number != null) {
                        phoneNumbers.add(number)
                    }
                } else {
                    numberCursor.moveToPosition(-1)
                    while (numberCursor.moveToNext()) {
                        phoneNumbers.add(numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))
                    }
                }
            }
            // Closes the original cursor, which numberCursor only refers to.
            phoneCursor?.close()
            // An unnamed Engage row comes back with an empty name.
            return OrphanContactContent(parsed.first, displayName ?: "", phoneNumbers, contactId)
        }

        // Selects every data row of any contact with a non-null DATA15, along with the contact ID
        // and display name. The prefix check in parseAndCategorizeContent sorts out which rows are
        // Engage rows.
        val cursor = context.contentResolver.query(ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA15, ContactsContract.Data.DISPLAY_NAME), "${ContactsContract.Data.DATA15} IS NOT NULL", null, null)

        // A null cursor returns an empty list and deletes nothing.
        if (cursor == null)
            L.d("Cursor is null, can't read BLOB")
        else try {
            while (cursor.moveToNext()) {
                // Get contactId and the byte array of content, if it exists
                val contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID))
                val contentBytes = cursor.getBlob(cursor.getColumnIndex(ContactsContract.Data.DATA15))
                val displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME))

                // Empty blobs are skipped before decoding.
                if (contentBytes == null || contentBytes.isEmpty())
                    continue

                // Read all rows that have the engage content to check for expiry
                val newOrphan = parseAndCategorizeContent(displayName, contactId, contentBytes)

                // A contact with several Engage metadata rows yields one orphan per row.
                if (newOrphan != null)
                    orphanContacts.add(newOrphan)
            }
        } finally {
            cursor.close()
        }

        // Deletion runs by contact ID through ContactsHelper.deleteContact. A contact queued more
        // than once is passed to it once per queued entry.
        toPrune.forEach { contactId ->
            ContactsHelper.deleteContact(context, contactId)
        }

        return orphanContacts
    }
}
