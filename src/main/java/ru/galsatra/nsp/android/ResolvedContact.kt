/*
 * Carries display data for one contact, plus whether it is known.
 */
package ru.galsatra.nsp.android

data class ResolvedContact(
  val displayName: String,
  val phoneNumber: String,
  val initials: String,
  val photoUri: String?,
  val photoVersion: String? = null,
  val isKnown: Boolean,
)
