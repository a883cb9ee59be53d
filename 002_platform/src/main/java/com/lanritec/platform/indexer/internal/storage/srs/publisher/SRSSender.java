/*
 * Publishes one data model group to the search service and turns the reply into a
 * PublicationOutcome. send asks SRSPublicationGenerator for the query text and posts it to the
 * MODEL endpoint through SRSConnector. interpretSRSResponse then checks the HTTP status,
 * interpretQueryResponse gathers issue codes from the reply's errors, and interpretError resolves
 * each single error. Each failure path, whether a thrown connector exception, a bad status or a
 * reported error, ends as a failure outcome carrying string codes rather than as an exception to
 * the caller.
 */
package com.lanritec.platform.indexer.internal.storage.srs.publisher;

import com.google.common.collect.ImmutableSet;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.IndexableGroup;
import com.lanritec.platform.indexer.engine.model.management.DataModelPublisher.PublicationOutcome;
import com.lanritec.platform.indexer.engine.model.management.DataModelSender;
import com.lanritec.platform.search.infrastructure.srs.JsonNodeQueryResponse;
import com.lanritec.platform.search.infrastructure.srs.QueryResponseError;
import com.lanritec.platform.search.infrastructure.srs.SRSConnector;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectorException;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointType;
import com.lanritec.platform.search.infrastructure.srs.SRSResponseException;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

public class SRSSender implements DataModelSender {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(SRSSender.class);

    private final SRSConnector connector;
    private final SRSPublicationGenerator generator;

    @Inject
    public SRSSender(SRSConnector connector, SRSPublicationGenerator generator) {
        // Both collaborators are checked here, so a missing binding fails when the sender is built
        // rather than on the first send.
        this.connector = Objects.requireNonNull(connector);
        this.generator = Objects.requireNonNull(generator);
    }

    @Override
    public PublicationOutcome send(IndexableGroup dataModel) {
        if (oLog.isDebugEnabled()) {
            oLog.debug("[Model publication] Generating the data model publication request for '%s'", dataModel.getKey());
        }

        String query = generator.generatePublicationQuery(dataModel);

        SRSConnector.SRSResponse<JsonNodeQueryResponse> response;

        // Each connector exception maps to its own code: ERR_INVALID_RESPONSE_BODY when the body
        // could not be parsed, and ERR_CONNECTION_PROBLEM when the request itself failed.
        try {
            response = connector.sendRequest(SRSEndpointType.MODEL, query, JsonNodeQueryResponse.class);
        } catch (SRSResponseException ex) {
            oLog.error("[Model delete] Unable to parse the response body from SRS, exception: " + ex
                    .getClass()
                    .getSimpleName() + ", message: " + ex.getMessage());
            return PublicationOutcome.failure(ImmutableSet.of("ERR_INVALID_RESPONSE_BODY"));
        } catch (SRSConnectorException ex) {
            oLog.error("[Model delete] Unable to connect to SRS. The details are provided below in the exception.", ex);
            return PublicationOutcome.failure(ImmutableSet.of("ERR_CONNECTION_PROBLEM"));
        }

        return interpretSRSResponse(response);
    }

    private PublicationOutcome interpretSRSResponse(SRSConnector.SRSResponse<JsonNodeQueryResponse> searchServiceResponse) {
        // Only status 200 is read further. Any other status, or a 200 reply without a parsed query
        // response, yields ERR_INVALID_SERVER_RESPONSE.
        if (200 != searchServiceResponse.getStatusCode()) {
            oLog.error("[Model publication] Response status code from SRS is invalid, status code: " + searchServiceResponse
                    .getStatusCode() + ".");
            return PublicationOutcome.failure(ImmutableSet.of("ERR_INVALID_SERVER_RESPONSE"));
        }

        return searchServiceResponse
                .getQueryResponse()
                .map(this::interpretQueryResponse)
                .orElse(PublicationOutcome.failure(ImmutableSet.of("ERR_INVALID_SERVER_RESPONSE")));
    }

    private PublicationOutcome interpretQueryResponse(JsonNodeQueryResponse response) {
        List<QueryResponseError> errors = response.getErrors();

        // An empty errors list is the only way send reports success.
        if (errors.isEmpty()) {
            return PublicationOutcome.success();
        }

        // The LinkedHashSet keeps codes in first-seen order and drops repeats, so two errors both
        // reporting sub code X give a single X. interpretError returns at least one code for every
        // error, so a non-empty errors list always yields a failure with at least one issue.
        Set<String> allIssues = new LinkedHashSet<>(errors.size());

        for (QueryResponseError error : errors) {
            Set<String> issues = interpretError(error);
            allIssues.addAll(issues);
        }

        return PublicationOutcome.failure(allIssues);
    }

    /**
     * Resolves one error in three tiers. With no extensions block the reply is treated as
     * malformed. Extensions without inner errors mean the query failed as a whole, and its
     * classification and message are logged. Otherwise each inner error contributes its sub code
     * and has its user message logged.
     */
    private Set<String> interpretError(QueryResponseError errorOuter) {
        QueryResponseError.Extension extensions = errorOuter.getExtensions();
        if (null == extensions) {
            oLog.error("[Model publication] Invalid search service response, inside 'errors' array found error without 'extensions' key.");
            return ImmutableSet.of("ERR_INVALID_SERVER_RESPONSE");
        }

        List<QueryResponseError.ExtensionError> errorsInner = extensions.getErrors();

        if (errorsInner.isEmpty()) {
            oLog.error("[Model publication] " + extensions.getClassification() + ": " + errorOuter.getMessage());
            return ImmutableSet.of("ERR_QUERY_EXECUTION_FAILED");
        }

        Set<String> issues = new LinkedHashSet<>(errorsInner.size());

        for (QueryResponseError.ExtensionError error : errorsInner) {
            issues.add(error.getSubCode());
            oLog.error("[Model publication] Validation error: " + error.getUserMessage());
        }

        return issues;
    }
}
