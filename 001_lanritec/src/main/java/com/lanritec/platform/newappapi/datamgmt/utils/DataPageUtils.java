/*
 * Checks data-page endpoints written as "<METHOD> <path>" against an OpenAPI model, and reads
 * parameter metadata for one operation. validEndPointForDataPage uses getHttpMethod to pick the
 * verb, then asks OASUtils whether an operation exists for that path and verb. The two map
 * builders share one merge step. Path-level parameters come first, and operation-level parameters
 * with the same name and location replace them. Each kept parameter is then mapped by name to its
 * type or to its required flag.
 */
package com.lanritec.platform.newappapi.datamgmt.utils;

import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ParameterType;
import com.lanritec.pegarules.priv.newapplication.datamgmt.model.URLKey;
import com.lanritec.pegarules.pub.util.StringUtils;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.PathItem.HttpMethod;
import io.swagger.v3.oas.models.parameters.Parameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class DataPageUtils {
    private DataPageUtils() {

    }

    public static boolean validEndPointForDataPage(String endPoint, URLKey urlKey, OpenAPI openAPI) {

        // With no OpenAPI model to check against, every endpoint is accepted.
        if (openAPI == null) {
            return true;
        }

        boolean exists = false;
        // Blank and "N/A" endpoints skip the lookup and return false.
        if (StringUtils.isNotBlank(endPoint) && !"N/A".equalsIgnoreCase(endPoint)) {
            PathItem.HttpMethod method = getHttpMethod(endPoint);
            if (method != null) {
                // Expects "<METHOD> <path>". The kept part starts at the space, so "GET /users"
                // becomes " /users". An endpoint with no space is treated as invalid.
                if (!endPoint.contains(" ")) {
                    return false;
                }
                endPoint = endPoint.substring(endPoint.indexOf(" "));
                final Operation operation = OASUtils.fetchOperation(openAPI, endPoint, method);
                // The endpoint is valid only when OASUtils finds an operation for this path and
                // verb.
                exists = operation != null;
            }
        }

        return exists;
    }

    /**
     * Picks the verb by substring tests, not by parsing the first token. The checks run in the
     * order GET, POST, PUT/PATCH, DELETE, and the last one that matches wins, so "DELETE /items"
     * ends as DELETE. Blank, "N/A" or unmatched input keeps the GET default.
     */
    public static PathItem.HttpMethod getHttpMethod(String endpoint) {
        PathItem.HttpMethod method = PathItem.HttpMethod.GET;
        if (StringUtils.isNotBlank(endpoint) && !"N/A".equalsIgnoreCase(endpoint)) {
            if (endpoint.contains(HttpMethod.GET.name())) {
                method = HttpMethod.GET;
            }
            if (endpoint.contains(HttpMethod.POST.name())) {
                method = HttpMethod.POST;
            }
            if (endpoint.contains(HttpMethod.POST.name())) {
                method = HttpMethod.POST;
            }

            // When both PUT and PATCH occur, PUT is chosen.
            if (endpoint.contains(HttpMethod.PUT.name()) || endpoint.contains(HttpMethod.PATCH.name())) {
                method = endpoint.contains(HttpMethod.PUT.name()) ? HttpMethod.PUT : HttpMethod.PATCH;
            }
            if (endpoint.contains(HttpMethod.DELETE.name())) {
                method = HttpMethod.DELETE;
            }
        }
        return method;
    }

    public static Map<String, ParameterType> getParameterTypeMap(OpenAPI openAPI, String path, PathItem.HttpMethod method) {
        if (openAPI == null || path == null || method == null) {
            return Collections.emptyMap();
        }

        // The path key is trimmed before lookup, so a leading space, as in " /users", still finds
        // "/users".
        final PathItem pathItem = openAPI.getPaths().get(path.trim());
        if (pathItem == null) {
            return Collections.emptyMap();
        }

        final Operation operation = OASUtils.fetchOperation(openAPI, path, method);
        if (operation == null) {
            return Collections.emptyMap();
        }
        List<io.swagger.v3.oas.models.parameters.Parameter> combinedParams = new ArrayList<>();

        if (pathItem.getParameters() != null) {
            combinedParams.addAll(pathItem.getParameters());
        }

        if (operation.getParameters() != null) {
            // Operation parameters override path-level ones that share both name and location, as
            // OpenAPI defines. Removing before adding leaves one entry per name and location pair.
            for (Parameter opParam : operation.getParameters()) {
                combinedParams.removeIf(p -> Objects.equals(p.getName(), opParam.getName()) && Objects.equals(p.getIn(), opParam.getIn()));
                combinedParams.add(opParam);
            }
        }

        // Parameters without a schema or a schema type are dropped. Collectors.toMap throws
        // IllegalStateException if two kept parameters share a name, e.g. "id" in both path and
        // query.
        return combinedParams.stream().filter(p -> (p.getSchema() != null) && (p.getSchema().getType() != null)).collect(Collectors.toMap(Parameter::getName,
                p -> OASUtils.fetchParameterType(p.getSchema().getType())));
    }

    /**
     * Uses the same merge as getParameterTypeMap, but the filter only needs a schema. Parameters
     * with no schema type still get a required flag from OASUtils.fetchParameterReq.
     */
    public static Map<String, Boolean> getParameterRequiredMap(OpenAPI openAPI, String path, HttpMethod method) {
        if (openAPI == null || path == null || method == null) {
            return Collections.emptyMap();
        }

        final PathItem pathItem = openAPI.getPaths().get(path.trim());
        if (pathItem == null) {
            return Collections.emptyMap();
        }

        final Operation operation = OASUtils.fetchOperation(openAPI, path, method);
        if (operation == null) {
            return Collections.emptyMap();
        }
        List<io.swagger.v3.oas.models.parameters.Parameter> combinedParams = new ArrayList<>();

        if (pathItem.getParameters() != null) {
            combinedParams.addAll(pathItem.getParameters());
        }

        if (operation.getParameters() != null) {
            for (Parameter opParam : operation.getParameters()) {
                combinedParams.removeIf(p -> Objects.equals(p.getName(), opParam.getName()) && Objects.equals(p.getIn(), opParam.getIn()));
                combinedParams.add(opParam);
            }
        }

        return combinedParams.stream().filter(p -> (p.getSchema() != null)).collect(Collectors.toMap(Parameter::getName,
                p -> OASUtils.fetchParameterReq(p)));
    }
}
