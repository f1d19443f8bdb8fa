/*
 * Lists the four states a message can be in, including Error.
 */
package app.compose

enum class MessageStatus { Sent, Delivered, Read, Error }
