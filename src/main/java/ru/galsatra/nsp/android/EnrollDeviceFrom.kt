/*
 * Enrolls the device in up to two stages inside a single runCatching. If the token is a resolver
 * token or a kit id is set, it first resolves the backend URL and secret and writes the URL into
 * state. It then enrolls using the resulting snapshot. On success it clears the token from state,
 * records polling mode and Enrolled status, then starts the no-GMS listener and the update check.
 * A failure in either stage marks enrollment Failed.
 */
package ru.galsatra.nsp.android

import kotlinx.coroutines.flow.update
import ru.galsatra.nsp.android.core.network.AndroidPushMode

internal suspend fun AppViewModel.enrollDeviceFrom(initial: EnrollmentState) {
    var snapshot = initial
    runCatching {
        // If neither condition holds, the initial snapshot goes to enroll unchanged.
        if (KitBootstrapResolver.isResolverToken(snapshot.enrollmentToken) || snapshot.enrollmentKitId.isNotBlank()) {
            mutableState.updateEnrollment {
                it.copy(status = EnrollmentStatus.InProgress, message = "Поиск backend комплекта...")
            }
            val resolved = KitBootstrapResolver.resolve(
                endpoint = snapshot.backendBaseUrl,
                token = snapshot.enrollmentToken,
                kitId = snapshot.enrollmentKitId,
            )
            // Only the local copy gets the resolved secret, as the token that enrolls; the state
            // gets just the URL.
            snapshot = snapshot.copy(
                backendBaseUrl = resolved.backendUrl,
                enrollmentToken = resolved.enrollmentSecret,
            )
            mutableState.updateEnrollment {
                it.copy(backendBaseUrl = resolved.backendUrl)
            }
        }
        // The lookup keys and contacts access are read from current state at call time, not from
        // the initial snapshot.
        enrollmentRepository.enroll(
            snapshot,
            mutableState.value.knownLookupKeys(),
            mutableState.value.contactsAccessState.wireValue,
        )
    }.onSuccess { response ->
        mutableState.update { current ->
            current.copy(
                enrollment = current.enrollment.copy(
                    enrollmentToken = "",
                    deviceId = response.deviceId,
                    pushMode = AndroidPushMode.Polling,
                    status = EnrollmentStatus.Enrolled,
                    message = "Зарегистрировано: ${response.deviceId}",
                ),
            )
        }
        // Push mode is set to polling above, so the listener starts only after the state says
        // enrolled; so does the update check.
        startNoGmsListener("enrollment success")
        checkForAndroidAppUpdate()
    }.onFailure { error ->
        mutableState.updateEnrollment {
            it.copy(
                status = EnrollmentStatus.Failed,
                message = error.message ?: "Ошибка регистрации",
            )
        }
    }
}
