/*
 * Nests the data shapes of a Firebase-backed chat: a sent prompt, a stored exchange with its
 * processing Status, and a message with delivery state.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.firestore.DocumentReference
import java.util.Date
import app.compose.MessageStatus

class BibleAiModel {
    @IgnoreExtraProperties
    data class MessageDocument(
        val prompt: String
    )
    /**
     * Every property has a default, so Kotlin generates the no-argument constructor that Firebase
     * object mapping needs when reading a document into this class.
     */
    @IgnoreExtraProperties
    data class ChatExchange(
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
    @IgnoreExtraProperties
    data class ChatMessage(
        val document: DocumentReference? = null,
        val text: String,
        val isUser: Boolean,
        val deliveryStatus: MessageStatus = MessageStatus.Sent,
        val deliveryTime: String = "") {
        /**
         * Builds a message with no document reference, passing status and timestamp through as
         * deliveryStatus and deliveryTime.
         */
        constructor(text: String, isUser: Boolean, status: MessageStatus = MessageStatus.Sent, timestamp: String = "") :
            this(null, text, isUser, status, timestamp)
    }

}
