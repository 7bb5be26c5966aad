package com.zaltevo.engage

import com.zaltevo.engage.core.remote.api.client.ApiService
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import java.io.IOException

class NetworkTest : EngageTestBase() {
    @Test
    fun anErrorAnswerOrADownServerIsAFailure() {
        start()
        try {
            // An error answer throws Failure carrying the HTTP status.
            ApiService().post(context, "/no-such-call")
            fail("an error answer was taken as success")
        } catch (e: ApiService.Failure) {
            assertEquals(404, e.status)
        }
        server.stop()
        try {
            ApiService().post(context, "/token")
            fail("a down server was taken as success")
        } catch (e: IOException) {
            // Started again so stopServer in @After finds a running server.
            server.start()
        }
    }
}
