/*
 * Keeps one process-wide integer in Compose snapshot state, starting at 5, so composables reading
 * count recompose when it is set.
 */
package app.compose

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

object IntStateHolder {
    private val countState: MutableIntState = mutableIntStateOf(5)

    var count: Int
        get() = countState.intValue
        set(value) {
            countState.intValue = value
        }
}
