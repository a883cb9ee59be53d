/*
 * Turns a JSON array of records into individually created data records of the given class. The
 * array is adopted into the pxResults list of a Code-Pega-List page. Each element is then copied
 * into a new page of the target class and handed to RuleUtility.createRecord. Records are created
 * one at a time, so a failure partway through leaves the earlier records created.
 */
package com.lanritec.platform.newappapi.datamgmt.manager;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.newapplication.datamgmt.manager.RecordsManager;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.clipboard.InvalidStreamError;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.datamgmt.RuleUtility;

import java.util.Iterator;
import java.util.function.Supplier;

/**
 * Implementation for the RecordsManager interface
 */
public class RecordsManagerImpl implements RecordsManager {

    public final Supplier<PRThread> prThreadSupplier;
    private final RuleUtility ruleUtility;

    /**
     * Constructor for the class
     *
     * @param prThreadSupplier supplies the PRThread object
     * @param ruleUtility      class for utility methods
     */
    public RecordsManagerImpl(Supplier<PRThread> prThreadSupplier, RuleUtility ruleUtility) {
        this.prThreadSupplier = prThreadSupplier;
        this.ruleUtility = ruleUtility;
    }

    @Override
    public void populateRecords(String dataObjectClassName, String recordsJSON) throws InvalidStreamError {
        // Both arguments must be non-blank before the engine is touched. The JSON text is
        // otherwise only checked when adoptJSONArray parses it, which may throw
        // InvalidStreamError.
        if (StringUtils.isBlank(dataObjectClassName)) {
            throw new IllegalArgumentException("Class name cannot be blank");
        }

        if (StringUtils.isBlank(recordsJSON)) {
            throw new IllegalArgumentException("Records JSON cannot be blank");
        }

        PegaAPI pegaAPI = (PegaAPI) prThreadSupplier.get().getPublicAPI();
        ClipboardPage recordsPage = pegaAPI.createPage("Code-Pega-List", "Records");
        recordsPage.adoptJSONArray(recordsJSON, "pxResults");
        ClipboardProperty pxResults = recordsPage.getProperty("pxResults");

        Iterator<ClipboardProperty> itr = pxResults.iterator();

        // An empty JSON array creates no records.
        while (itr.hasNext()) {
            // A new page is created for each element, so no values carry over between records.
            ClipboardPage recordPage = pegaAPI.createPage(dataObjectClassName, "");
            recordPage.putAll(itr.next().getPageValue());
            // Unlike the property creation calls, this passes false as the flag to createRecord
            // and takes no RecordAPIConfiguration.
            ruleUtility.createRecord(recordPage, false);
        }

    }
}
