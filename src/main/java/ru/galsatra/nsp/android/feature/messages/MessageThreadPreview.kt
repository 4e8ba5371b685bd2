/*
 * Holds a message thread's sender, a preview of its latest body, and its unread count.
 */
package ru.galsatra.nsp.android.feature.messages

data class MessageThreadPreview(
    val sender: String,
    val latestBodyPreview: String,
    val unreadCount: Int,
)
