/*
 * Maps raw event-type strings to AppEventType; "CUSTOM_APP_EVENTS" becomes CUSTOM, and any
 * unmatched string, case variants included, becomes OTHER.
 */
package app.analytics

enum class AppEventType {
    MOBILE_APP_INSTALL,
    CUSTOM,
    OTHER;

    companion object {
        fun fromRawValue(rawValue: String): AppEventType {
            return when (rawValue) {
                "MOBILE_APP_INSTALL" -> MOBILE_APP_INSTALL
                "CUSTOM_APP_EVENTS" -> CUSTOM
                else -> OTHER
            }
        }
    }
}
