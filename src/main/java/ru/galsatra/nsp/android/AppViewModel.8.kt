package ru.galsatra.nsp.android

import android.app.Application
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part 8 of 11 of the AppViewModel class. This part covers blocked numbers,
// the address book and its contacts observer, favorites, and clean-up when the model is cleared.
// Members used here but declared elsewhere in the class:
//   private fun stopAudioQualityPolling(resetGuardrail: Boolean)
//   private fun stopMediaSoftRejoin(callId: String?)
//   private suspend fun syncDevicePolicyInBackground()
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private companion object {
        const val LOG_TAG = "NSPAppViewModel"
    }

    private var contactsObserver: ContentObserver? = null
    private var contactsReloadJob: Job? = null

    fun addBlockedNumber(number: String) {
        val normalized = number.normalizedPhoneNumber()
        if (normalized.isBlank()) {
            mutableState.update { it.copy(lastError = "Номер блокировки пустой") }
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The trimmed number as entered is stored for display, and the lookup key from the
            // normalized form is used for matching.
            settingsStore.addBlockedNumber(number.trim(), normalized.phoneLookupKey())
            syncDevicePolicyInBackground()
        }
    }

    fun removeBlockedNumber(id: String) {
        viewModelScope.launch(Dispatchers.IO) {
            settingsStore.removeBlockedNumber(id)
            syncDevicePolicyInBackground()
        }
    }

    fun clearLastError() {
        mutableState.update { it.copy(lastError = null) }
    }

    fun clearAuthorizationRevocationNotice() {
        mutableState.update { it.copy(authorizationRevocationNotice = null) }
    }

    fun refreshContactsAccess() {
        val state = contactBook.accessState()
        mutableState.update { it.copy(contactsAccessState = state) }
        if (state == ContactsAccessState.Authorized) {
            registerContactsObserver()
            reloadAddressBook()
        } else {
            unregisterContactsObserver()
        }
    }

    fun reloadAddressBook() {
        viewModelScope.launch(Dispatchers.IO) {
            val state = contactBook.accessState()
            // Without contacts permission the address book is emptied and the observer is removed,
            // so revoked access leaves no stale contacts in state.
            val contacts = if (state == ContactsAccessState.Authorized) {
                registerContactsObserver()
                contactBook.loadAll()
            } else {
                unregisterContactsObserver()
                emptyList()
            }
            mutableState.update {
                it.copy(
                    contactsAccessState = state,
                    addressBook = contacts,
                )
            }
        }
    }

    private fun registerContactsObserver() {
        // Registration is skipped while an observer is held, so repeated access checks never
        // register a second observer for the same change.
        if (contactsObserver != null) return
        val handler = Handler(Looper.getMainLooper())
        // The handler ties onChange to the main thread, so scheduleContactsReload always reads and
        // replaces contactsReloadJob from that thread.
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                scheduleContactsReload()
            }
        }
        contactsObserver = observer
        val resolver = getApplication<Application>().contentResolver
        // If either registration throws, the field is cleared so a later call can retry. An
        // observer already registered on the first URI stays registered.
        runCatching {
            resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer)
            resolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, true, observer)
        }.onFailure { throwable ->
            contactsObserver = null
            Log.w(LOG_TAG, "contacts observer registration failed: ${throwable.message}", throwable)
        }
    }

    private fun unregisterContactsObserver() {
        val observer = contactsObserver ?: return
        // The field is cleared before unregistering, so a failed unregister is only logged and is
        // never retried with the same observer.
        contactsObserver = null
        runCatching {
            getApplication<Application>().contentResolver.unregisterContentObserver(observer)
        }.onFailure { throwable ->
            Log.w(LOG_TAG, "contacts observer unregister failed: ${throwable.message}", throwable)
        }
    }

    /**
     * Each change notification cancels the pending reload, so a burst of notifications produces
     * one reload after 300 ms of quiet instead of one reload per change.
     */
    private fun scheduleContactsReload() {
        contactsReloadJob?.cancel()
        contactsReloadJob = viewModelScope.launch(Dispatchers.IO) {
            // Debounce bursts of contact change notifications.
            delay(300)
            val state = contactBook.accessState()
            val contacts = if (state == ContactsAccessState.Authorized) contactBook.loadAll() else emptyList()
            mutableState.update {
                it.copy(
                    contactsAccessState = state,
                    addressBook = contacts,
                )
            }
        }
    }

    /**
     * The callbacks are set to null so the call runtime keeps no reference to this cleared model.
     */
    override fun onCleared() {
        unregisterContactsObserver()
        contactsReloadJob?.cancel()
        stopAudioQualityPolling(resetGuardrail = true)
        stopMediaSoftRejoin(callId = null)
        NspCallRuntime.setOnMediaInterrupted(null)
        NspCallRuntime.setOnMediaRestored(null)
        outgoingRingbackPlayer.stop()
        super.onCleared()
    }

    fun addFavorite(contact: AddressBookContact, phone: ContactPhone) {
        val favorite = FavoriteContact(
            contact.id,
            contact.displayName,
            phone.phoneNumber,
            phone.normalizedNumber,
            phone.label,
        )
        // The store is written inside the update block, which can run more than once when another
        // update races this one. Each run saves the list that the final state will hold.
        mutableState.update { state ->
            if (state.favorites.any { it.id == favorite.id }) {
                state
            } else {
                val nextFavorites = (state.favorites + favorite)
                favoritesStore.save(nextFavorites)
                state.copy(favorites = nextFavorites)
            }
        }
    }

    fun removeFavorite(favorite: FavoriteContact) {
        mutableState.update { state ->
            val nextFavorites = state.favorites.filterNot { it.id == favorite.id }
            // An unchanged size means no favorite matched, so state and the store are both left as
            // they were.
            if (nextFavorites.size == state.favorites.size) {
                state
            } else {
                favoritesStore.save(nextFavorites)
                state.copy(favorites = nextFavorites)
            }
        }
    }

    fun moveFavorite(fromIndex: Int, toIndex: Int) {
        // Moving an item onto its own index would change nothing, so it returns before touching
        // state or the store.
        if (fromIndex == toIndex) return
        mutableState.update { state ->
            val mutable = state.favorites.toMutableList()
            // Out-of-range indices leave the list unsaved and unchanged. For example, moving 0 to
            // 2 in [A, B, C] gives [B, C, A].
            if (fromIndex !in mutable.indices || toIndex !in mutable.indices) return@update state
            val item = mutable.removeAt(fromIndex)
            mutable.add(toIndex, item)
            favoritesStore.save(mutable)
            state.copy(favorites = mutable)
        }
    }

    fun isFavorite(contactId: String, normalizedNumber: String): Boolean {
        return mutableState.value.favorites.any {
            it.contactId == contactId && it.normalizedNumber == normalizedNumber
        }
    }

    fun resolvedFavorite(favorite: FavoriteContact): ResolvedContact? {
        return contactBook.resolvedFavorite(favorite, mutableState.value.addressBook)
    }

    fun favoriteLabel(favorite: FavoriteContact): String {
        return contactBook.label(favorite, mutableState.value.addressBook)
    }
}
