/*
 * Compose helpers for the enrollment settings screen: a form whose text fields show values from an
 * EnrollmentState and send each edit to a matching AppViewModel update method, plus mappers that
 * turn enrollment status and push mode into theme colors and short labels. The form keeps no state
 * of its own. Typed text appears only after the view model's update yields a new EnrollmentState
 * and the caller recomposes with it.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ru.galsatra.nsp.android.AppViewModel
import ru.galsatra.nsp.android.EnrollmentState
import ru.galsatra.nsp.android.EnrollmentStatus
import ru.galsatra.nsp.android.core.network.AndroidPushMode

/**
 * Setting showTlsPins to false removes the pins field from the layout entirely, so the other three
 * fields are always shown.
 */
@Composable
internal fun EnrollmentFormFields(
    enrollment: EnrollmentState,
    viewModel: AppViewModel,
    showTlsPins: Boolean = true,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = enrollment.backendBaseUrl,
            onValueChange = viewModel::updateBackendBaseUrl,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Server URL") },
            placeholder = { Text("https://admin.nsp.example") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        OutlinedTextField(
            value = enrollment.enrollmentKitId,
            onValueChange = viewModel::updateEnrollmentKitId,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Enrollment Kit ID") },
            singleLine = true,
        )
        // The masking only changes how the field is drawn, and the token stays in plain text in
        // EnrollmentState.
        OutlinedTextField(
            value = enrollment.enrollmentToken,
            onValueChange = viewModel::updateEnrollmentToken,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Kit Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        if (showTlsPins) {
            // With no singleLine flag and minLines of 2, this field accepts line breaks and starts
            // two lines tall.
            OutlinedTextField(
                value = enrollment.tlsPins,
                onValueChange = viewModel::updateTlsPins,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("TLS pins (опционально)") },
                minLines = 2,
            )
        }
    }
}

internal fun deviceDetail(enrollment: EnrollmentState): String = ""

/**
 * InProgress and NotEnrolled share the tertiary color, so only Enrolled and Failed get distinct
 * colors.
 */
@Composable
internal fun EnrollmentStatus.tint(): Color = when (this) {
    EnrollmentStatus.Enrolled -> MaterialTheme.colorScheme.secondary
    EnrollmentStatus.InProgress -> MaterialTheme.colorScheme.tertiary
    EnrollmentStatus.NotEnrolled -> MaterialTheme.colorScheme.tertiary
    EnrollmentStatus.Failed -> MaterialTheme.colorScheme.error
}

/**
 * A blank deviceId (empty or whitespace only) prompts for the kit credentials, and any other value
 * suggests syncing.
 */
internal fun deviceFooter(enrollment: EnrollmentState): String = when {
    enrollment.deviceId.isBlank() -> "Введите Kit ID и Kit Password с этикетки комплекта."
    else -> "Используйте синхронизацию, если изменились контакты или настройки фильтрации."
}

/**
 * The when has no else branch, so a new AndroidPushMode constant stops compilation here and in
 * tint until it is mapped.
 */
internal fun AndroidPushMode.label(): String = when (this) {
    AndroidPushMode.Polling -> "Polling"
    AndroidPushMode.Fcm -> "FCM"
    AndroidPushMode.PersistentChannel -> "Persistent"
}

@Composable
internal fun AndroidPushMode.tint(): Color = when (this) {
    // Polling gets the muted onSurfaceVariant color, while the other two modes use accent colors.
    AndroidPushMode.Polling -> MaterialTheme.colorScheme.onSurfaceVariant
    AndroidPushMode.Fcm -> MaterialTheme.colorScheme.tertiary
    AndroidPushMode.PersistentChannel -> MaterialTheme.colorScheme.secondary
}
