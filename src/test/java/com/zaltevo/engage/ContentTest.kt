package com.zaltevo.engage

import android.Manifest
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import com.google.firebase.messaging.RemoteMessage
import com.zaltevo.engage.core.EngageApp
import com.zaltevo.engage.core.service.analytics.Event
import com.zaltevo.engage.core.storage.StorageRegistry
import com.zaltevo.engage.core.util.TimeUtil
import com.zaltevo.engage.firebase.FirebaseMessageService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tr.com.pelderio.port.EngageNotificationBackgroundService

class ContentTest : EngageTestBase() {
    private val pushed = mutableListOf<EngageApp.EngagePushedContent>()
    private val now = TimeUtil.now()

    @Before
    fun listen() {
        EngageApp.setContentPushedListener { pushed.add(it) }
    }

    /**
     * Contacts are written only with both permissions. Tests without this see stored content only.
     */
    private fun grantContacts() =
        shadowOf(context.applicationContext as android.app.Application)
            .grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

    /**
     * Goes through the Firebase service, the way a real push arrives.
     */
    private fun deliver(data: Map<String, String>) =
        Robolectric.setupService(FirebaseMessageService::class.java)
            .onMessageReceived(RemoteMessage.Builder("engage@fcm").setData(data).build())

    /** Each contact's name with its phone numbers. */
    private fun addressBook(): Map<String?, List<String>> =
        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.DISPLAY_NAME, Phone.NUMBER),
            "${ContactsContract.Data.MIMETYPE} = ?",
            arrayOf(Phone.CONTENT_ITEM_TYPE),
            null,
        )!!.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) to cursor.getString(1) else null }
                .toList().groupBy({ it.first }, { it.second })
        }

    private fun storedNames() = StorageRegistry.storage!!.getContents().map { it.contact?.givenName }

    @Test
    fun pushedContentBecomesContactsAndReachesTheListener() {
        grantContacts()
        start()
        deliver(contentPush("c1", "Acme Bank", listOf("+12125551234", "+12125555678"), now - HOUR, now + HOUR))
        deliver(contentPush("c2", "Acme Air", listOf("+12125550000"), now - HOUR, now + HOUR))

        assertEquals(
            mapOf("Acme Bank" to listOf("+12125551234", "+12125555678"), "Acme Air" to listOf("+12125550000")),
            addressBook(),
        )
        assertEquals(listOf("Acme Bank", "Acme Air"), pushed.map { it.contactName })
        assertEquals(listOf("+12125551234", "+12125555678"), pushed[0].phoneNumbers)
        assertEquals(now - HOUR, pushed[0].activationDate)
        assertEquals(now + HOUR, pushed[0].expirationDate)
        assertArrayEquals(byteArrayOf(1, 2, 3), pushed[0].contactImage)
        // Newest first: c2 was pushed after c1.
        assertEquals(listOf("Acme Air", "Acme Bank"), storedNames())
        // Status 1 for each push that wrote contacts. Without permissions it is 2, as in the next
        // test.
        assertEquals(
            List(2) { Event.CONTENT_PUSH to 1 },
            receivedEvents().map { it.getInt("code") to it.getInt("status") },
        )

        // c3 claims +12125551234, so that number leaves Acme Bank's contact for Acme Loans.
        deliver(contentPush("c3", "Acme Loans", listOf("+12125551234"), now - HOUR, now + HOUR))
        assertEquals(listOf("+12125555678"), addressBook()["Acme Bank"])
        assertEquals(listOf("+12125551234"), addressBook()["Acme Loans"])
    }

    @Test
    fun withoutContactPermissionsOnlyTheContentIsKept() {
        start()
        // The host's own service forwards the push and gives the same result as
        // FirebaseMessageService.
        EngageNotificationBackgroundService().onMessageReceived(
            RemoteMessage.Builder("engage@fcm")
                .setData(contentPush("c1", "Acme Bank", listOf("+12125551234"), now - HOUR, now + HOUR)).build(),
        )

        assertEquals(emptyMap<String?, List<String>>(), addressBook())
        assertEquals(listOf("Acme Bank"), storedNames())
        assertEquals(listOf("Acme Bank"), pushed.map { it.contactName })
        assertEquals(listOf(Event.CONTENT_PUSH to 2), receivedEvents().map { it.getInt("code") to it.getInt("status") })
    }

    @Test
    fun disabledOrForeignPushesDoNothing() {
        grantContacts()
        start()
        // Only the "engage" key matters. Null or other keys are not Engage messages.
        assertFalse(EngageApp.isEngageMessage(mapOf("other" to "{}")))
        assertFalse(EngageApp.isEngageMessage(null))
        assertTrue(EngageApp.isEngageMessage(mapOf("engage" to "{}")))
        deliver(mapOf("other" to "{}"))
        // After disabling, even an Engage push is ignored.
        EngageApp.getInstance().setEnabled(false)
        deliver(contentPush("c1", "Acme Bank", listOf("+12125551234"), now - HOUR, now + HOUR))

        assertEquals(emptyMap<String?, List<String>>(), addressBook())
        assertEquals(emptyList<String?>(), storedNames())
        assertEquals(0, pushed.size)
    }

    @Test
    fun expiredContentIsCleanedAndContentsComeBackFromTheAddressBook() {
        grantContacts()
        start()
        // Already expired when pushed, so the clean on restart removes it.
        deliver(contentPush("old", "Old Offer", listOf("+12125550000"), now - 2 * HOUR, now - HOUR))
        deliver(contentPush("c1", "Acme Bank", listOf("+12125551234"), now - HOUR, now + HOUR))
        deliver(contentPush("c2", "Acme Air", listOf("+12125555678"), now - HOUR, now + HOUR))
        // Only Acme Air's name row is removed. Its phone rows stay with a null display name.
        context.contentResolver.delete(ContactsContract.Data.CONTENT_URI, "display_name = ? AND mimetype = ?",
            arrayOf("Acme Air", StructuredName.CONTENT_ITEM_TYPE))

        // The init provider runs as at app start and schedules the clean. awaitTasks waits for it.
        restart()
        awaitTasks()
        // The expired "old" is gone. Acme Air stays stored although its contact lost its name.
        assertEquals(listOf("Acme Air", "Acme Bank"), storedNames())
        assertEquals(setOf("Acme Bank", null), addressBook().keys)

        // With the database and the rebuild flag gone, the next start rebuilds contents from the
        // address book.
        context.deleteDatabase("engage.db")
        context.getSharedPreferences("clean_and_rebuild_db", 0).edit().clear().commit()
        restart()
        // Acme Air comes back with an empty name, because its contact no longer has a name row.
        assertEquals(listOf("", "Acme Bank"), storedNames())
        assertEquals(
            listOf(listOf("+12125555678"), listOf("+12125551234")),
            StorageRegistry.storage!!.getContents().map { it.aNumbers },
        )
        // The flag is set after the rebuild, so it runs only once.
        assertTrue(context.getSharedPreferences("clean_and_rebuild_db", 0).getBoolean("is_db_rebuilt", false))
    }
}
