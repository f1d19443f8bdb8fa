/*
 * A profile record laid out for Firebase Realtime Database mapping; every property has a default,
 * so Kotlin also emits the no-argument constructor Firebase needs.
 */
package app.model

import com.google.firebase.database.IgnoreExtraProperties

/**
 * Database fields with no matching property are ignored during mapping rather than logged as
 * warnings.
 */
@IgnoreExtraProperties
data class UserProfile(
    val aluno: Boolean? = null,
    val imgurlmentor: String = "https://site.example/wp-content/uploads/2018/10/logo-top-100x100.png",
    val lastactive: Double? = null,
    val lastclass: String? = null,
    val mentores: String = "",
    val nomementor: String = "",
    val photoUrl: String = ""
) {
    override fun toString(): String {
        return "UserCP(aluno=$aluno, imgurlmentor=$imgurlmentor, lastactive=$lastactive, lastclass=$lastclass, mentores=$mentores, nomementor=$nomementor, photoUrl=$photoUrl)"
    }
}
