/*
 * A zero-argument function object that, when invoked, calls the view model's
 * clearAuthorizationRevocationNotice.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.AppViewModel

internal class AuthorizationRevocationNoticeClearer(
    private val viewModel: AppViewModel,
) : () -> Unit by viewModel::clearAuthorizationRevocationNotice
