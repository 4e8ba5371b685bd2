/*
 * Renders the first-run screen where the device is linked to an NSP backend using the kit's
 * endpoint and credentials. It reads an EnrollmentState for display and hands input and the
 * connect action to AppViewModel. A status card shows the device model, the enrollment message, a
 * tint derived from the status and the configured endpoint. While the status is InProgress, a
 * progress bar appears and the connect button is disabled.
 */
package ru.galsatra.nsp.android.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhonelinkSetup
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.galsatra.nsp.android.AppViewModel
import ru.galsatra.nsp.android.EnrollmentState
import ru.galsatra.nsp.android.EnrollmentStatus

@Composable
fun EnrollmentOnboardingScreen(
    enrollment: EnrollmentState,
    padding: PaddingValues,
    viewModel: AppViewModel,
) {
    // A single flag derived from the status drives both the progress bar and the button's enabled
    // state, so the two always switch together.
    val busy = enrollment.status == EnrollmentStatus.InProgress

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
    ) {
        // The Column scrolls so that the form stays reachable when its content is taller than the
        // screen. Scaffold insets from padding are added to a fixed 24dp margin; for example, a
        // 48dp top inset gives 72dp of top padding.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp)
                    .padding(
                        top = padding.calculateTopPadding() + 24.dp,
                        bottom = padding.calculateBottomPadding() + 24.dp,
                    ),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(10.dp))
            Icon(
                imageVector = Icons.Rounded.PhonelinkSetup,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = "Подключение NSP",
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.displaySmall,
            )
            Text(
                text = "Введите endpoint, Kit ID и Kit Password с этикетки комплекта Raspberry Pi.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(30.dp),
                colors =
                    CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title falls back to a fixed label when Build.MODEL is blank. The status
                    // line shows enrollment.message with a colour taken from the current status.
                    SettingsStatusHeader(
                        icon = Icons.Rounded.PhonelinkSetup,
                        title = Build.MODEL.ifBlank { "Android device" },
                        value = enrollment.message,
                        color = enrollment.status.tint(),
                        description = onboardingDeviceDetail(enrollment),
                    )
                    // The input fields are bound to the same enrollment state and view model, with
                    // showTlsPins passed as false on this screen.
                    EnrollmentFormFields(enrollment, viewModel, showTlsPins = false)
                    if (busy) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // The click handler is built by AndroidDeviceEnrollAction from the view model.
                    // Because the button is disabled while busy, a second request cannot be
                    // started from here while one is in progress.
                    Button(
                        onClick = AndroidDeviceEnrollAction(viewModel),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                    ) {
                        Text(text = "Подключить")
                    }
                }
            }
        }
    }
}

private fun onboardingDeviceDetail(enrollment: EnrollmentState): String =
    enrollment.backendBaseUrl.ifBlank { "Endpoint не указан" }
