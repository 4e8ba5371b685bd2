/*
 * Exchanges a kit credential for a backend route by posting JSON to the endpoint's well-known
 * resolve path and returning the backend URL and enrollment secret from the reply. Both the given
 * endpoint and the returned backend URL must use https. A non-2xx status, a non-https URL or a
 * blank secret throws IOException. The call blocks on the network, with 15-second connect and read
 * timeouts.
 */
package ru.galsatra.nsp.android

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object KitBootstrapResolver {
    fun isResolverToken(raw: String): Boolean =
        raw.trim().startsWith("")

    fun resolve(
        endpoint: String,
        token: String,
        kitId: String = "",
    ): NSPKitRoute {
        val normalizedEndpoint = endpoint.trim()
        // A malformed endpoint throws MalformedURLException here, which is itself an IOException.
        val url = URL(normalizedEndpoint)
        if (!url.protocol.equals("https", ignoreCase = true)) {
            throw IOException("Endpoint должен использовать HTTPS")
        }
        val connection = URL("$normalizedEndpoint/.well-known/nsp/resolve")
            .openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")

        val normalizedToken = token.trim()
        val requestBody = if (isResolverToken(normalizedToken)) {
            JSONObject().put("token", normalizedToken)
        } else {
            JSONObject()
                .put("", kitId.trim())
                .put("password", normalizedToken)
        }.toString()
        // The body is written as UTF-8, and use closes the output stream once it is sent.
        connection.outputStream.use { output ->
            output.write(requestBody.toByteArray(Charsets.UTF_8))
        }

        // Reading responseCode completes the request and gives the HTTP status.
        val code = connection.responseCode
        val payload = if (code in 200..299) {
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } else {
            // errorStream can be null when the reply has no body, and then the exception message
            // ends with an empty payload, as in "Resolver HTTP 500: ".
            connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        }
        if (code !in 200..299) {
            throw IOException("Resolver HTTP $code: $payload")
        }
        val json = JSONObject(payload)
        // A missing key makes getString throw JSONException, which is not an IOException, so
        // callers catching only IOException will not catch it.
        val backendURL = json.getString("backend_url").trim()
        val enrollmentSecret = json.getString("enrollment_secret").trim()
        if (!URL(backendURL).protocol.equals("https", ignoreCase = true)) {
            throw IOException("Resolver вернул некорректный backend URL")
        }
        if (enrollmentSecret.isBlank()) {
            throw IOException("Resolver не вернул enrollment token")
        }
        return NSPKitRoute(backendURL, enrollmentSecret)
    }
}
