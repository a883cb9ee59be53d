/*
 * Calls Pega BI REST endpoints through the data provider's BI connector and shapes the returned
 * clipboard pages. Each endpoint URL is the base URL from a dynamic system setting plus a path;
 * application-scoped paths also embed the current thread's application product name. Publish and
 * health calls copy fields from the raw JSON body into standard page properties. A successful
 * unpublish also deletes the app's row from the published data model table. Login and logout pass
 * a user token in a request header. The thread supplier is looked up on each call, so every
 * request uses the calling thread's context.
 */
package com.lanritec.platform.indexer.internal.storage.pegabi;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.PRExecProviderForModules;
import com.lanritec.pegarules.exec.external.basic.SystemSettings;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.NativeSQL;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.platform.indexer.storage.pegabi.PegaBIRestConnectAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * This implementation of {@link PegaBIRestConnectAPI} uses the rule-APIs for rest service invocation.
 */
public class PegaBIRestConnectImpl implements PegaBIRestConnectAPI {

    private static final String VERSION = ModuleVersion.register("$Id: PegaBIRestConnectImpl.java $");

    private static final LogHelper oLog = new LogHelper("PegaBIRestConnect");
    private PRExecProviderForModules execProvider;
    private PRDataProviderForModules dataProvider;
    /**
     * Called on every request rather than cached, so the application page and parameters belong to
     * whichever thread makes the call.
     */
    private final Supplier<PRThread> threadSupplier;

    private static final String HTTP_POST = "POST";
    private static final String HTTP_GET = "GET";
    private static final String HTTP_DELETE = "DELETE";

    @Inject
    public PegaBIRestConnectImpl(PRExecProviderForModules execProviderForModules, PRDataProviderForModules dataProviderForModules) {
        // Production path: resolves the current thread through ThreadContainer; the other
        // constructor lets tests supply their own thread.
        this(execProviderForModules, dataProviderForModules, ThreadContainer::get);
    }

    public PegaBIRestConnectImpl(PRExecProviderForModules execProviderForModules, PRDataProviderForModules dataProviderForModules,
            Supplier<PRThread> threadSupplier) {
        this.execProvider = execProviderForModules;
        this.dataProvider = dataProviderForModules;
        // Fails at construction on a null supplier instead of on the first request.
        this.threadSupplier = Objects.requireNonNull(threadSupplier);
    }

    /**
     * @see PegaBIRestConnectAPI#publish
     */
    @Override
    public ClipboardPage publish(String json) {
        //API to publish data to Pega BI for the logged app
        String publishEndPoint = getPegaBIURL() + "/api/v2/pega/applications/" + getAppId() + "/data-model/publish";

        // With a base URL X and product name MyApp the endpoint is
        // X/api/v2/pega/applications/MyApp/data-model/publish; a null header map means no extra
        // headers.
        ClipboardPage response = dataProvider.invokeBIConnector(publishEndPoint, json, HTTP_POST, null);
        //Process the response which returns from Rest Service
        return processPublishResponse(response);
    }

    /**
     * Sends the login body with the user token header, then reads the session token from the
     * current thread's PegaBIToken parameter, not from the connector's returned page.
     */
    public String getLoginToken(String json, String pegaBIToken) {
        String loginEndPoint = getPegaBIURL() + "/api/v2/login/pega";
        //adding pegaBIUserToken in header for authentication
        Map<String, String> reqHeadersMap = new HashMap<>();
        reqHeadersMap.put("X-PegaBI-User-Token", pegaBIToken);

        // The response page is not used.
        dataProvider.invokeBIConnector(loginEndPoint, json, HTTP_POST, reqHeadersMap);

        //PegaBIToken will be used for all the subsequent Pega BI Rest API invocation.
        return threadSupplier.get().getPublicAPI().getParamValue("PegaBIToken");
    }

    /**
     * Sends DELETE with no body; the response page is returned unchanged whatever the outcome.
     */
    public ClipboardPage unPublish( ) {
        //API to unpublish data in Pega BI for the logged app
        String publishEndPoint = getPegaBIURL() + "/api/v2/pega/applications/" + getAppId() + "/data";

        ClipboardPage response = dataProvider.invokeBIConnector(publishEndPoint, null, HTTP_DELETE, null);

        // Only an exact "200" response code string triggers the local cleanup; any other code
        // leaves the published data model row in place.
        if ("200".equals(response.getString("pyHTTPResponseCode"))) {
            //cleanup the published data model information from table
            deletePublishedDataModel();
        }

        return response;
    }


    public ClipboardPage checkBIHealth() {
        String healthEndPoint = getPegaBIURL() + "/api/v2/health";

        // The health path is not scoped to an application, so it does not need the Application
        // page.
        ClipboardPage response = dataProvider.invokeBIConnector(healthEndPoint, null, HTTP_GET, null);

        //Process the response which returns from Rest Service
        return processHealthResponse(response);
    }

    public ClipboardPage getBIIndexStats() {
        String indexStatsEndPoint = getPegaBIURL() + "/api/v2/pega/applications/" + getAppId() + "/entity-stats";

        // The page is returned as the connector produced it, with no post-processing.
        return dataProvider.invokeBIConnector(indexStatsEndPoint, null, HTTP_GET, null);
    }

    public ClipboardPage logout(String pegaBIToken) {
        String logoutEndPoint = getPegaBIURL() + "/api/v2/logout/pega";
        //pegaBIToken passed as header param for logout
        Map<String, String> reqHeadersMap = new HashMap<>();
        reqHeadersMap.put("X-PegaBI-User-Token", pegaBIToken);

        // The token goes in the same header that login uses, and the body is null.
        return dataProvider.invokeBIConnector(logoutEndPoint, null, HTTP_POST, reqHeadersMap);
    }

    @VisibleForTesting
    ClipboardPage processHealthResponse(ClipboardPage response){
        String status = "NotAvailable";
        String message = response.getString("pyStatusMessage");
        if ("200".equals(response.getString("pyHTTPResponseCode"))) {
            Map<String, Object> jsonResponse = buildJsonMap(response.getString("pyRawMessage"));
            status = jsonResponse.get("status").toString();
            message = jsonResponse.get("message").toString();
        }

        //populating general Pega status fields in the response page
        response.putString("pyStatus", status);
        response.putString("pyMessage", message);

        return response;
    }

    @VisibleForTesting
    void deletePublishedDataModel(){
        // Builds a delete on System-BI-PublishedDataModel for rows whose pyAppName equals the
        // current product name, using one filter labelled A and the filter logic "A".
        INativeSQLBuilder queryBuilder = dataProvider.getNativeSQLBuilder();
        try {
            queryBuilder.deleteFromClass("System-BI-PublishedDataModel")
                    .where(new Filter[] { NativeSQL.filter("A", "pyAppName", OperatorType.EQ, getAppId(), Boolean.valueOf(true))
            }).filterLogic("A");
        } catch (Exception e){
            oLog.error("Exception while creating native sql builder for deleting published data model page", e);
        }

        List<StringMap> results = dataProvider.executeNativeSQL(queryBuilder);
        // The debug message is written only when the returned list has exactly one entry.
        if(results.size() == 1) {
            oLog.debug("Published data model page has been successfully deleted from System-BI-PublishedDataModel table during unpublish operation");
        }
    }

    @VisibleForTesting
    ClipboardPage processPublishResponse(ClipboardPage response){
        /*
         * pyCode and pyMessage are only populated when the response code is not 200.
         */
        if(!"200".equals(response.getString("pyHTTPResponseCode"))) {
            Map<String, Object> jsonResponse = buildJsonMap(response.getString("pyRawMessage"));

            String message = "";
            if(jsonResponse.get("message") != null)
                message = jsonResponse.get("message").toString();
            String code = "";
            if(jsonResponse.get("code") != null)
                code = jsonResponse.get("code").toString();

            response.putString("pyMessage",message);
            response.putString("pyCode",code);
        }

        return response;
    }

    private SystemSettings getSystemSettings(){
        return execProvider.getSystemSettings();
    }

    @VisibleForTesting
    String getPegaBIURL(){
        // Reads the PegaBISystemURL dynamic setting of Pega-Reporting; every endpoint string is
        // built by appending a path to this value.
        return getSystemSettings().getDynamic("Pega-Reporting", "PegaBISystemURL");
    }

    @VisibleForTesting
    String getAppId(){
        // The application identifier is the pyProductName of the thread's Application page; it is
        // used both in endpoint paths and as the pyAppName filter for the cleanup delete.
        return threadSupplier.get().getPublicAPI().findPage("Application").getString("pyProductName");
    }

    private Map<String, Object> buildJsonMap(String json){
        // The anonymous TypeToken subclass keeps the generic type, so a JSON object becomes a
        // Map<String,Object> rather than a raw map.
        return new GsonBuilder().create().fromJson(json, new TypeToken<Map<String, Object>>(){}.getType());
    }

}
