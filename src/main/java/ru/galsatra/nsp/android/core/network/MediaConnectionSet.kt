/*
 * Groups an optional primary media connection descriptor with alternative descriptors.
 */
package ru.galsatra.nsp.android.core.network

data class MediaConnectionSet(
    val primary: MediaConnectionDescriptor?,
    val alternatives: List<MediaConnectionDescriptor>
)
