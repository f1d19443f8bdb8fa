package com.pelnevio.bibleoffline_pt_ra.android.models

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.firestore.h_2
import java.util.Date
import delivery.DeliveryStatus

class BibleAiModel {
    @IgnoreExtraProperties
    data class Prompt(
        val prompt: String
    )
    /**
     * Every field has a default, so Kotlin generates the no-argument constructor Firebase needs to
     * deserialize stored responses; unknown fields are skipped.
     */
    @IgnoreExtraProperties
    data class MessageResponse(
        val response : String = "",
        val prompt : String = "",
        val createTime : Date? = null,
        val status : Status? = null)
    @IgnoreExtraProperties
    data class Status(
        val completeTime : Date? = null,
        val startTime : Date? = null,
        val state : String = "",
        val updateTime : Date? = null
    )
    /**
     * text and isUser have no defaults, so both must always be supplied.
     */
    @IgnoreExtraProperties
    data class Message(
        val document: h_2? = null,
        val text: String,
        val isUser: Boolean,
        val deliveryStatus: DeliveryStatus = DeliveryStatus.Sent,
        val deliveryTime: String = "")

}
