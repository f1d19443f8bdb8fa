package app.model

/**
 * progressDown is -1 unless the caller passes a value.
 */
class Note(
        var imageInt: Int?,
        var titleLabel: String?,
        var descLabel: String?,
        var colorIcon: Int?,
        var progressDown: Int = -1
)
