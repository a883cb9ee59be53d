/*
 * Keeps an in-memory, per-tenant index that resolves a URL segment to application info, filled
 * from pages returned by the loader. Each page is resolved to a tenant and then stored under an
 * identifier derived from its lowercased application name. If it has a URL alias, it is also
 * stored under that lowercased alias. The two kinds of key live in two separate maps, each keyed
 * first by lowercased tenant name. Clashes between different applications are only logged, and the
 * later page still takes the key. getAliasInfo reads both maps, and invalidateAppAliasEntry drops
 * one application's entries before reloading it through the same load path.
 */
package com.lanritec.platform.web.application;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.pegarules.session.external.mgmt.util.ITenantInformation;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class AppAliasCacheImpl implements AppAliasCache {

    private static final String VERSION = ModuleVersion
            .register("$Id:$");

    private static final String SPACE = " ";

    /**
     * String.matches needs the whole name to fit, so a single space or hyphen sends the name to
     * the encoding branch; an empty name fits the star and stays empty.
     */
    private static final String APPNAME_REGEX_PATTERN = "[._A-Za-z0-9]*";

    private static final String NON_ALPHANUMERIC_REGEX_PATTERN = "[^A-Za-z0-9]";

    @VisibleForTesting
    private LogHelper oLog = new LogHelper(AppAliasCacheImpl.class);

    private final PRSessionProviderForModules prSessionProvider;
    private AppAliasCacheLoader loader;

    /**
     * Tenant name to a map of user-defined URL alias to info; both key levels are stored
     * lowercase.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, AppAliasInfo>> allTenantsAliasWithAppInfoWithAliasDefined;

    /**
     * Tenant name to a map of derived app identifier to info; identifiers from the encoding branch
     * can keep uppercase letters.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, AppAliasInfo>> allTenantsAliasWithAppInfoWithAliasAbsent;

    @Inject
    public AppAliasCacheImpl(AppAliasCacheLoader loader, PRSessionProviderForModules prSessionProvider) {

        this.loader = loader;
        this.prSessionProvider = prSessionProvider;
        allTenantsAliasWithAppInfoWithAliasDefined = new ConcurrentHashMap<>();
        allTenantsAliasWithAppInfoWithAliasAbsent = new ConcurrentHashMap<>();
    }

    @Override
    public void loadApplications() {
        loadResultsIntoMap(loader.fetchAppsWithAliases());
    }

    private void loadResultsIntoMap(List<ClipboardPageAPI> results) {
        results.forEach(result -> {

            Optional<ITenantInformation> tenantInfo = getTenantNameFromHash(result);

            // Pages whose tenant cannot be resolved are skipped without any log line.
            tenantInfo.ifPresent(info -> {

                String tenantId = info.getTenantName().toLowerCase();
                String applicationName = result.getString("pyProductName").toLowerCase();
                // parseBoolean gives true only for the text true in any letter case; a missing or
                // any other value gives false.
                boolean isConstellationApp = Boolean.parseBoolean(result.getString("pyIsConstellationApp"));
                boolean isDxAPIAllowed = Boolean.parseBoolean(result.getString("pxUseDXAPI"));

                // Every application gets an entry keyed by its app identifier (derived from the app name) in the
                // derived map; an application with a URL alias also gets an entry keyed by that alias in the defined map.
                // Conflicts with entries of other applications are logged as warnings.

                String appAlias = result.getString("pyProductAlias").toLowerCase();

                // Identifier always derived from appName
                String appAliasDerivedFromApplicationName = sanitizeAppNameToAlias(applicationName);

                // Both per-tenant maps are created together for each loaded page, and getAliasInfo
                // returns empty unless both exist for the tenant.
                allTenantsAliasWithAppInfoWithAliasDefined.computeIfAbsent(tenantId, key -> new ConcurrentHashMap<>());
                allTenantsAliasWithAppInfoWithAliasAbsent.computeIfAbsent(tenantId, key -> new ConcurrentHashMap<>());

                ConcurrentHashMap<String, AppAliasInfo> appCacheWithAliasDefined = allTenantsAliasWithAppInfoWithAliasDefined.get(tenantId);
                ConcurrentHashMap<String, AppAliasInfo> appCacheWithAliasAbsent = allTenantsAliasWithAppInfoWithAliasAbsent.get(tenantId);

                // The checks run before the puts below, so they compare against entries left by
                // earlier pages, not by the current one.
                warnIfSameAliasDefinedForAnotherApp(appCacheWithAliasDefined, appCacheWithAliasAbsent,
                                  applicationName, appAlias, appAliasDerivedFromApplicationName);

                // If the identifier is taken, the current page overwrites it, but the DX API flag
                // stays true if either the old or the new entry had it (old true, new false gives
                // true). The computeIfAbsent that follows then does nothing and only adds an entry
                // when the key was free.
                appCacheWithAliasAbsent.computeIfPresent(appAliasDerivedFromApplicationName,
                        (alias, existingAliasInfo) -> new AppAliasInfoImpl(applicationName, appAliasDerivedFromApplicationName,
                                isConstellationApp,
                                isDxAPIAllowed || existingAliasInfo.isDxAPIAllowed()));
                appCacheWithAliasAbsent.computeIfAbsent(appAliasDerivedFromApplicationName,
                        (alias) -> new AppAliasInfoImpl(applicationName, appAliasDerivedFromApplicationName, isConstellationApp, isDxAPIAllowed));

                // A blank alias gets no entry in the defined map; a non-blank one follows the same
                // overwrite-and-OR rule as the identifier above.
                if (StringUtils.isNotBlank(appAlias)) {
                    appCacheWithAliasDefined.computeIfPresent(appAlias, (alias, existingAliasInfo) ->
                            new AppAliasInfoImpl(applicationName, appAlias, isConstellationApp, isDxAPIAllowed || existingAliasInfo.isDxAPIAllowed()));
                    appCacheWithAliasDefined.computeIfAbsent(appAlias, (alias) -> new AppAliasInfoImpl(applicationName, appAlias, isConstellationApp, isDxAPIAllowed));
                }
            });
        });

        if (oLog.isTraceEnabled()) {
            oLog.trace("All entries in alias vs app mapping with aliases defined: %s", allTenantsAliasWithAppInfoWithAliasDefined );
            oLog.trace("All entries in alias vs app mapping with aliases derived: %s", allTenantsAliasWithAppInfoWithAliasAbsent );
        }
    }

    private void warnIfSameAliasDefinedForAnotherApp(ConcurrentHashMap<String, AppAliasInfo> appCacheWithAliasDefined,
                                                     ConcurrentHashMap<String, AppAliasInfo> appCacheWithAliasAbsent,
                                                     String applicationName,
                                                     String appAlias,
                                                     String appAliasDerivedFromApplicationName) {

        // Four checks follow: identifier against defined aliases, identifier against other
        // identifiers, alias against identifiers, and alias against other aliases. Each logs only
        // when the stored entry belongs to a different application name (ignoring case), so
        // reloading the same app stays silent.
        if (appCacheWithAliasDefined.containsKey(appAliasDerivedFromApplicationName)) {
            AppAliasInfo existingAliasMapInfo = appCacheWithAliasDefined.get(appAliasDerivedFromApplicationName);
            if (!applicationName.equalsIgnoreCase(existingAliasMapInfo.getApplicationName())) {
                oLog.warnForced("The app identifier '%s' of application '%s' conflicts with URL alias '%s' of another application '%s'.",
                        appAliasDerivedFromApplicationName,
                        applicationName,
                        existingAliasMapInfo.getAliasName(),
                        existingAliasMapInfo.getApplicationName());
            }
        }

        if (appCacheWithAliasAbsent.containsKey(appAliasDerivedFromApplicationName)) {
            AppAliasInfo existingAliasMapInfo = appCacheWithAliasAbsent.get(appAliasDerivedFromApplicationName);

            if (!applicationName.equalsIgnoreCase(existingAliasMapInfo.getApplicationName())) {
                oLog.warnForced("The app identifier '%s' of application '%s' conflicts with app identifier '%s' of another application '%s'.",
                        appAliasDerivedFromApplicationName,
                        applicationName,
                        existingAliasMapInfo.getAliasName(),
                        existingAliasMapInfo.getApplicationName());
            }
        }

        if (!appAlias.isEmpty()) {
            if (appCacheWithAliasAbsent.containsKey(appAlias)) {
                AppAliasInfo existingAliasMapInfo = appCacheWithAliasAbsent.get(appAlias);
                if (!applicationName.equalsIgnoreCase(existingAliasMapInfo.getApplicationName())) {
                    oLog.warnForced("The URL alias '%s' of application '%s' conflicts with app identifier '%s' of another application '%s'.",
                            appAlias,
                            applicationName,
                            existingAliasMapInfo.getAliasName(),
                            existingAliasMapInfo.getApplicationName());
                }
            }

            if (appCacheWithAliasDefined.containsKey(appAlias)) {
                AppAliasInfo existingAliasMapInfo = appCacheWithAliasDefined.get(appAlias);
                if (!applicationName.equalsIgnoreCase(existingAliasMapInfo.getApplicationName())) {
                    oLog.warnForced("The URL alias '%s' of application '%s' conflicts with URL alias '%s' of another application '%s'.",
                            appAlias,
                            applicationName,
                            existingAliasMapInfo.getAliasName(),
                            existingAliasMapInfo.getApplicationName());
                }

            }
        }
    }

    /**
     * Pages without a tenant id fall under the shared tenant. A hash the tenant cache does not
     * know yields empty, and the caller then skips the page.
     */
    private Optional<ITenantInformation> getTenantNameFromHash(ClipboardPageAPI result) {

        // If tenant id present in the page then use it, else set it to default shared tenant
        String tenantHash = StringUtils.isBlank(result.getTenantId()) ? "shared" : result.getTenantId();
        ITenantInformation tenantInformation = prSessionProvider.getTenantInformationCache().getInfoFromHash(tenantHash);
        return Optional.ofNullable(tenantInformation);

    }


    private String sanitizeAppNameToAlias(String applicationName) {

        if (!applicationName.matches(APPNAME_REGEX_PATTERN)) { // if application name contains characters other than letters, digits, dots and underscores, encode the name
            // Example: "ab-c" encodes to "YWItYw==", and the strip below leaves "YWItYw"; Base64
            // letters keep their case, so such identifiers are not all lowercase.
            applicationName = Base64.getEncoder().encodeToString(applicationName.getBytes(StandardCharsets.UTF_8));
        }

        // App alias should never contain any special characters
        applicationName = applicationName.replaceAll(NON_ALPHANUMERIC_REGEX_PATTERN, "");

        // Example on the plain path: "my_app.v2" matches the pattern and becomes "myappv2".
        return applicationName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<AppAliasInfo> getAliasInfo(String tenantId, String aliasName) {

        String tenantNameLowercase = tenantId.toLowerCase();

        // Empty is returned for a blank alias or when the tenant lacks either map. Otherwise the
        // first hit wins among the defined map by lowercased alias, the derived map by lowercased
        // alias, and the derived map by the alias exactly as given. The last lookup finds encoded
        // identifiers such as "YWItYw", whose lowercased form misses. All three lookups run, since
        // orElse evaluates its argument eagerly.
        if (StringUtils.isBlank(aliasName)
                || allTenantsAliasWithAppInfoWithAliasDefined.get(tenantNameLowercase) == null
                || allTenantsAliasWithAppInfoWithAliasAbsent.get(tenantNameLowercase) == null) {
            return Optional.empty();
        }

        // Check if appName definitely of type appAlias (maybe user has defined it)
        return Optional.ofNullable(allTenantsAliasWithAppInfoWithAliasDefined.get(tenantNameLowercase).get(aliasName.toLowerCase())).map(Optional::ofNullable)
                // Check if appName could potentially be appName (which would be sanitized to be identifier, the identifier is key in absentMap)
                .orElse(Optional.ofNullable(allTenantsAliasWithAppInfoWithAliasAbsent.get(tenantNameLowercase).get(aliasName.toLowerCase())))
                // Check if appName could potentially be identifier
                .map(Optional::ofNullable).orElse(Optional.ofNullable(allTenantsAliasWithAppInfoWithAliasAbsent.get(tenantNameLowercase).get(aliasName)));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invalidateAppAliasEntry(String tenantName, String insKey) {
        String tenantNameLowercase = tenantName.toLowerCase();
        // The application name is the second space-separated token of insKey, kept in its original
        // case for the reload; for example, "A MyApp 01" gives "MyApp". A key without a space
        // throws ArrayIndexOutOfBoundsException here.
        String appNameInUppercase = (insKey.split(SPACE))[1];
        String appNameInLowercase = (insKey.split(SPACE))[1].toLowerCase();

        oLog.debug("Invalidating entry for tenant %s, InsKey %s, application name %s", tenantName, insKey, appNameInLowercase);

        // Entries are removed by their stored application name, not by key, so both the alias
        // entries and the identifier entries of the app go. Stored names were lowercased at load,
        // so the lowercased token matches them.
        if (allTenantsAliasWithAppInfoWithAliasDefined.containsKey(tenantNameLowercase)) {
            allTenantsAliasWithAppInfoWithAliasDefined.get(tenantNameLowercase).entrySet()
                    .removeIf(entry -> entry.getValue().getApplicationName().equals(appNameInLowercase));
        }

        if (allTenantsAliasWithAppInfoWithAliasAbsent.containsKey(tenantNameLowercase)) {
            allTenantsAliasWithAppInfoWithAliasAbsent.get(tenantNameLowercase).entrySet()
                    .removeIf(entry -> entry.getValue().getApplicationName().equals(appNameInLowercase));
        }

        // Reloaded pages pass through the normal load path, so entries come back with fresh flags,
        // and clash warnings may be logged again.
        List<ClipboardPageAPI> results = loader.fetchAppAliasWithAppName(appNameInUppercase);
        oLog.debug("Invalidating entry for tenant %s, InsKey %s, application name %s, reload results size %s", tenantName, insKey, appNameInLowercase, results.size());

        loadResultsIntoMap(results);

    }

}
