package app.compose

import s0.l1_2
import s0.y2_2

object IntStateHolder {
    /**
     * Starts at 5. This is a single object, so every count access shares this state.
     */
    private val countState: l1_2 = y2_2.a(5)

    var count: Int
        get() = countState.d()
        set(value) {
            countState.g(value)
        }
}
