/*
 * Holds the name and optional photo URI found for an Android contact.
 */
package ru.galsatra.nsp.android

data class ResolvedAndroidContact(
  val displayName: String,
  val photoUri: String?,
)
