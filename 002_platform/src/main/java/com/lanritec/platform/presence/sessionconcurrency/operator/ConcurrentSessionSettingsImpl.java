/*
 * Holds the operators exempt from concurrent-session limits. The list is read once, at
 * construction, from the dynamic system setting presence/maxsessions/operators/whitelist. The
 * constructor fetches the raw string through getWhitelistedOperatorsString and splits it with
 * parseWhiteListedOperators. After that, getWhiteListedOperators returns that same list on every
 * call, so later edits to the setting are not seen by this instance.
 */
package com.lanritec.platform.presence.sessionconcurrency.operator;

import com.google.inject.Inject;
import com.lanritec.pegarules.common.PREngineProvider;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.session.external.concurrent.ConcurrentSessionSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ConcurrentSessionSettingsImpl implements ConcurrentSessionSettings
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper(ConcurrentSessionSettingsImpl.class);

    private List<String> mWhiteListedOperators;

    @Inject
    public ConcurrentSessionSettingsImpl() {
        mWhiteListedOperators = parseWhiteListedOperators(getWhitelistedOperatorsString());
    }

    /**
     * Parse the given operator setting string for white listed operators
     * 
     * @param operators
     * @return
     */
    protected List<String> parseWhiteListedOperators(String operators)
    {
        List<String> operatorList = new ArrayList<>();
        // A null or blank setting yields an empty list, never null.
        if (!StringUtils.isBlank(operators))
        {
            // Entries are split on commas and trimmed, and empty entries are kept. For example,
            // "a, b,,c" becomes ["a"," b","","c"] and then ["a","b","","c"].
            String[] whiteListedOperators = operators.split(",");
            for (String operator : whiteListedOperators)
            {
                operatorList.add(operator.trim());
            }
        }

        return operatorList;
    }

    @Override
    public List<String> getWhiteListedOperators(){
        // Returns the stored list itself, so a caller that modifies it changes what later callers
        // see.
        return mWhiteListedOperators;
    };

    /**
     * get white listed operator settings string from dynamic systems settings
     * @return
     */
    protected String getWhitelistedOperatorsString()
    {
        String whiteListedOperatorsString = (String) PREngineProvider.getExec().getSettings().getSetting("presence/maxsessions/operators/whitelist");
        oLog.debug("Whitelisted operators setting string is :%s", whiteListedOperatorsString);
        return whiteListedOperatorsString;
    }
}
