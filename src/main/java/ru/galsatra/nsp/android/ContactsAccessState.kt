/*
 * Enumerates three contacts-access states: not yet determined, denied, or authorized.
 */
package ru.galsatra.nsp.android

enum class ContactsAccessState {
    NotDetermined,
    Denied,
    Authorized,
}
