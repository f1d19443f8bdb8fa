package app.gate

interface Gate {
    interface Condition {
        fun test(): Boolean
    }
}
