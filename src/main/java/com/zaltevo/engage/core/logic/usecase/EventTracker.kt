package com.zaltevo.engage.core.logic.usecase

import android.content.Context
import com.zaltevo.engage.core.domain.model.DisplayMode
import com.zaltevo.engage.core.domain.repository.TokenRepositoryImpl

/**
 * Refreshes what the server knows of this device: token, numbers, permissions and custom metadata.
 * The permission state that was sent is kept as engage_had_permissions.
 */
class EventTracker(
    private val tokenRepository: TokenRepositoryImpl,
    private val tokenTask: TokenTask,
) : Task<EventTracker.RefreshParams, Unit> {
    class RefreshParams(val context: Context, val triggerOverlay: Boolean = false)

    override fun execute(params: RefreshParams) {
        val context = params.context
        /**
         * True with the contacts permissions, or with the phone state together with the call log.
         */
        val permissions = tokenTask.execute(TokenTask.TokenTaskParams(context, DisplayMode.ANY_TO_DISPLAY_CONTENT))
        /**
         * The state is saved only after the send. If sendToken throws, the previously saved value
         * stays.
         */
        tokenRepository.sendToken(context, permissions)
        context.applicationContext.getSharedPreferences("cyd_storage", Context.MODE_PRIVATE)
            .edit().putBoolean("engage_had_permissions", permissions).apply()
    }
}
