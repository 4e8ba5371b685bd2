/*
 * Exception extending IOException whose message says device authorization was revoked or ended,
 * followed by text taken from the response body.
 */
package ru.galsatra.nsp.android.core.network

import java.io.IOException

class BackendUnauthorizedException(responseBody: String) :
    IOException("Авторизация устройства отозвана или прекращена: ${responseBody.backendErrorMessage()}")
