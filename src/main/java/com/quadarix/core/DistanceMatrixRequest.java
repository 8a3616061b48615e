/*
 * Requests a distance matrix for one venue. getMatrix builds a query URL from a template and
 * appends optional avoid, exclude and user-role parameters, then fetches it through UrlClient.
 * handleResponse parses the body and hands the listener either the parsed response with a null
 * error or an MIError. The user roles are read once, in the constructor, so role changes made
 * later are not seen by an existing instance.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DistanceMatrixRequest implements MPDistanceMatrixServiceInterface {

    private final String venueId;
    private final List appUserRoles;

    public DistanceMatrixRequest(String venueId) {
        this.venueId = venueId;
        this.appUserRoles = QuadaRix.getAppliedUserRoles();
    }

    @Override
    public void getMatrix(List origins, List destinations, List avoid, List exclude, boolean forward, OnDistanceMatrixResultListener listener) {
        final MPUriTemplate template = new MPUriTemplate("https://api.solutions.example/{solutionId}/api/distancematrix/?graphId={graphId}&origins={origins}&destinations={destinations}");
        final Map<String, String> params = new HashMap<>(10);

        // The template's graphId placeholder is filled with the venue id.
        params.put("venue", this.venueId);
        params.put("graphId", this.venueId);

        // When forward is false the two lists swap roles; e.g. origins [A] and destinations [B, C]
        // are sent as origins B|C and destinations A.
        if (forward) {
            params.put("origins", formatPoints(origins, false));
            params.put("destinations", formatPoints(destinations, false));
        } else {
            params.put("origins", formatPoints(destinations, false));
            params.put("destinations", formatPoints(origins, false));
        }

        params.put("solutionId", QuadaRix.getAPIKey());

        StringBuilder url = new StringBuilder(template.generate(params));

        // Avoid and exclude entries are joined with commas and appended after the templated part;
        // an empty list adds nothing, and both lists must be non-null because isEmpty is called on
        // them.
        if (!avoid.isEmpty()){
            StringBuilder categories = new StringBuilder().append(String.join(",", avoid));
            url.append("&avoid=").append(categories);
        }

        if (!exclude.isEmpty()){
            StringBuilder categories = new StringBuilder().append(String.join(",", exclude));
            url.append("&exclude=").append(categories);
        }

        final List roles = appUserRoles;
        // Role keys are comma-joined starting from element 0, so the non-empty check is what
        // guards get(0).
        if (roles != null && !roles.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append(((MPUserRole) appUserRoles.get(0)).getKey());
            for (int num = appUserRoles.size(), i = 1; i < num; ++i) {
                MPUserRole role = (MPUserRole) appUserRoles.get(i);
                builder.append(',').append(role.getKey());
            }
            url.append("&appUserRoleIds=").append(builder);
        }

        url.append("&v=7");
        UrlClient.fetch(new HttpRequest.HttpRequestBuilder(url.toString()).build(),
                (HttpResponseHandler) (request, body, statusCode, responseType) -> handleResponse(request, body, statusCode, responseType, listener));

    }

    /**
     * Joins the points with '|', as formatted lat/lng pairs when coords is true and through
     * toUrlParameter otherwise; e.g. three points give p0|p1|p2. The list needs at least one
     * MPPoint because the first element is read without a check.
     */
    private String formatPoints(List locations, boolean coords) {
        StringBuilder output = new StringBuilder();
        MPPoint point;

        if (coords) {
            MPPoint location = (MPPoint) locations.get(0);
            output.append(ColorUtil.formatLatLng(location.getLat(), location.getLng()));

            for (int num = locations.size(), i = 1; i < num; ++i) {
                MPPoint c = (MPPoint) locations.get(i);
                output.append('|').append(ColorUtil.formatLatLng(c.getLat(), c.getLng()));
            }

        } else {

            MPPoint location = (MPPoint) locations.get(0);
            output.append(location.toUrlParameter());

            for (int num = locations.size(), i = 1; i < num; ++i) {
                point = (MPPoint) locations.get(i);
                output.append('|').append(point.toUrlParameter());
            }
        }

        return output.toString();
    }

    private void handleResponse(HttpRequest request, String response, int statusCode, String responseType, OnDistanceMatrixResultListener listener) {
        MPDistanceMatrixResponse distanceMatrixResponse = null;
        // The error starts as 3002 and is cleared only when a response with status OK holds at
        // least one element with status OK. If the response has OK status and non-empty rows but
        // no OK element, the error becomes 3006 and the parsed response is still passed along.
        MIError err = new MIError(3002);
        if (statusCode < 300 && response != null && !response.isEmpty()) {
            distanceMatrixResponse = MPJsonParser.parse(response, MPDistanceMatrixResponse.class);
            if (distanceMatrixResponse != null && distanceMatrixResponse.getStatus().equalsIgnoreCase("OK")) {
                // Succeeds only if there is at least one element with status OK
                List<MPDistanceMatrixResponse.Row> rows = distanceMatrixResponse.getRows();
                if (null != rows && rows.size() > 0) {
                    // Counts elements across all rows; a row whose element list is null adds
                    // nothing to either count.
                    int numElements = 0;
                    int numOK = 0;
                    for (MPDistanceMatrixResponse.Row row : rows) {
                        List<MPDistanceMatrixResponse.DistanceMatrixElement> elms = row.getElements();
                        if (elms != null) {
                            for (MPDistanceMatrixResponse.DistanceMatrixElement el : elms) {
                                numElements++;
                                if (el.getStatus().equalsIgnoreCase("OK")) {
                                    numOK++;
                                }
                            }
                        }
                    }
                    if (numElements <= 0 || numOK <= 0) {
                        err = new MIError(3006);
                    } else {
                        err = null;
                    }
                }
            }
        }

        // Check for authorization error
        if (statusCode == 403) {
            // A 403 drops any parsed response and reports MIError 100 carrying the status code
            // instead.
            listener.onDistanceMatrixResult(null, new MIError(100, statusCode));
        } else {
            listener.onDistanceMatrixResult(distanceMatrixResponse, err);
        }
    }
}
