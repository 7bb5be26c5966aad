package com.zaltevo.engage.core.domain.model

/**
 * How content reaches the user: through its contact, or by any means the permissions allow.
 */
enum class DisplayMode {
    CONTACT,
    /**
     * True with the contacts permission, or with the phone state together with the call log; see
     * TokenTask.
     */
    ANY_TO_DISPLAY_CONTENT,
}
