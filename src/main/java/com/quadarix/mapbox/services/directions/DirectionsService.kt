/*
 * Asks the Mapbox Directions API v5 for a route between two points and reports it to an
 * OnRouteResultListener. query turns the travel mode, optional time and language into a URL, and
 * sendRequest runs it on a new thread with the shared OkHttp client. parseResponse then maps the
 * outcome: a RouteResponse converted to a route on 2xx with a body, MIError(3009) on malformed
 * JSON, and MIError(3006) on any other status, empty body or I/O failure. The listener is
 * therefore called on that background thread, except for the early MIError(3012) return.
 * arrivalTime, departureTime and profile are instance fields rewritten by every query, so queries
 * on one instance share them.
 */
package com.quadarix.mapbox.services.directions

import com.google.gson.JsonSyntaxException
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPDirectionsConfig
import com.quadarix.core.MPDirectionsServiceExternalInterface
import com.quadarix.core.MPJsonParser
import com.quadarix.core.MPPoint
import com.quadarix.core.MPTravelMode
import com.quadarix.core.MPUriTemplate
import com.quadarix.core.OnRouteResultListener
import com.quadarix.core.errors.MIError
import com.quadarix.mapbox.services.HttpClient
import com.quadarix.mapbox.services.HttpResultListener
import com.quadarix.mapbox.services.directions.data.RouteResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DirectionsService(
        private val mApiKey: String) : MPDirectionsServiceExternalInterface {
    private var httpClient: OkHttpClient? = null

    private var arrivalTime = ""
    private var departureTime = ""
    private var profile = "mapbox/driving"

    override fun query(origin: MPPoint, destination: MPPoint, mpDirectionsConfig: MPDirectionsConfig, listener: OnRouteResultListener) {
        // The template ends in "?", so the parameters below all start with "&", giving
        // "?&language=...".
        val uriTemplate = MPUriTemplate("https://api.mapbox.com/directions/v5/{profile}/{coordinates}?")
        val values = HashMap<String, String>()

        val coordinates = mutableListOf<MPPoint>()
        coordinates.addAll(listOf(origin))
        coordinates.addAll(listOf(destination))
        // Yields "lng,lat;lng,lat", e.g. origin lat 55.1, lng 12.5 becomes
        // "12.50000000,55.10000000".
        values["coordinates"] = buildCoordinates(coordinates)

        if (MPTravelMode.toVehicle(mpDirectionsConfig.travelMode) == 3)
            // Vehicle value 3 is refused before any request is sent.
            return listener.onRouteResult(null, MIError(3012))

        val departure = mpDirectionsConfig.time
        // Cleared on each call so a time from an earlier query is not sent again.
        arrivalTime = ""
        departureTime = ""
        if (departure != null) {
            // Only one of the two times is set, chosen by isDeparture.
            if (mpDirectionsConfig.isDeparture)
                setDepartureTime(departure)
            else
                setArrivalTime(departure)
        }

        profile = when (MPTravelMode.toVehicle(mpDirectionsConfig.travelMode)) {
            2 -> "mapbox/driving"
            1 -> "mapbox/cycling"
            else -> "mapbox/walking"
        }
        values["profile"] = profile

        val url = StringBuilder()
        url.append(uriTemplate.generate(values))
        url.append("&language=").append(mpDirectionsConfig.language)
        url.append("&geometries=geojson&overview=simplified&steps=true&access_token=")
        url.append(mApiKey)
        // Times are sent only for driving; cycling and walking requests carry neither.
        if (profile == "mapbox/driving") {
            if (arrivalTime.isNotEmpty()) url.append("&arrive_by=").append(arrivalTime)
            if (departureTime.isNotEmpty()) url.append("&depart_at=").append(departureTime)
        } else if (profile == "mapbox/driving-traffic" && departureTime.isNotEmpty()) {
            url.append("&depart_at=").append(departureTime)
        }

        sendRequest(url.toString(), HttpResultListener { response, responseCode ->
            parseResponse(response, responseCode, listener)
        })
    }

    fun setArrivalTime(arrival: Date) {
        // Formats as year-month-dayThour:minute in UTC, dropping seconds.
        this.arrivalTime = dateFormat.format(arrival)
    }

    fun setDepartureTime(arrival: Date) {
        this.departureTime = dateFormat.format(arrival)
    }

    /**
     * Feeds a canned body and status straight into parsing, with no network call.
     */
    fun testHandleResponse(content: String?, status: Int, listener: OnRouteResultListener) {
        parseResponse(content, status, listener)
    }

    private fun parseResponse(resource: String?, responseCode: Int, listener: OnRouteResultListener) {
        // A 204 with an empty body, for example, ends as MIError(3006).
        if (responseCode >= 200 && responseCode < 300 && resource != null && resource.isNotEmpty()) {
            val routeResponse: RouteResponse = try {
                MPJsonParser.parse(resource, RouteResponse::class.java)
            } catch (e: JsonSyntaxException) {
                listener.onRouteResult(
                        null,
                        e.message?.let {
                            MIError(3009, it)
                        }
                )
                return
            }
            listener.onRouteResult(routeResponse.toMPRoute(), null)
        } else {
            listener.onRouteResult(null, MIError(3006))
        }
    }

    private fun sendRequest(url: String, listener: HttpResultListener) {
        // Uses the shared client from HttpClient and keeps it in the field read by the thread
        // below.
        httpClient = HttpClient.client
        val builder = Request.Builder()
        builder.url(url)

        val request = builder.build()

        // The request is executed synchronously on a background thread
        Thread(Runnable {
            var response: Response? = null
            try {
                response = httpClient?.newCall(request)?.execute()
            } catch (e: IOException) {
                // ignored
            }

            if (null == response) {
                // A failed call is reported as status 400, which parseResponse turns into
                // MIError(3006).
                listener.onResult(null, 400)
                return@Runnable
            }

            // use closes the response, and its body, once the content has been read.
            response.use {
                // The access token is left out of the logged url
                val loggedUrl = response.request.url.newBuilder().removeAllQueryParameters("access_token").build()
                MPDebugLog.LogI(TAG, "Response from: " + loggedUrl + " ResponseCode : " + response.code)

                val body = response.body
                val content = try {
                    body?.string()
                } catch (e: IOException) {
                    // A body that cannot be read is reported like a failed call.
                    listener.onResult(null, 400)
                    return@Runnable
                }
                listener.onResult(content, response.code)
            }
        }).start()

    }

    private fun buildCoordinates(positions: List<MPPoint>): String {
        val sb = StringBuilder()

        run {
            // Needs at least one point or indexing throws; query always passes two.
            val position = positions[0]
            sb.append(formatCoordinate(position.lng, position.lat))
        }

        val positionsSize = positions.size

        for (i in 1 until positionsSize) {
            val position = positions[i]
            sb.append(';').append(formatCoordinate(position.lng, position.lat))
        }

        return sb.toString()
    }

    private fun formatCoordinate(lat: Double, lng: Double): String {
        // Locale.ROOT keeps "." as the decimal separator whatever the device locale; query passes
        // lng first, which matches the longitude,latitude order the Directions API expects.
        return String.format(Locale.ROOT, "%.8f,%.8f", lat, lng)
    }

    companion object {
        private const val TAG = "DirectionsService"

        /**
         * Shared by all instances; the pattern fixes UTC so the sent time does not depend on the
         * device time zone.
         */
        private val dateFormat = SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm",
                Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
}
