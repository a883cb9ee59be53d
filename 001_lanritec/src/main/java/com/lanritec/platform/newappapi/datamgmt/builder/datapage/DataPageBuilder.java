package com.lanritec.platform.newappapi.datamgmt.builder.datapage;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.newapplication.datamgmt.enums.ParameterType;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.newappapi.datamgmt.builder.BaseBuilder;
import com.lanritec.platform.newappapi.datamgmt.builder.parameter.ParameterBuilder;
import com.lanritec.platform.newappapi.datamgmt.builder.parameter.ParameterCategory;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to create the Data Page
 * <p>
 * Use :
 *
 * <pre>
 * {@code
 * DataPageBuilder builder = new DataPageBuilder(this).create();
 * ResponseObject responseObject = builder.withClassName(className)
 *     .withName(dataPageName)
 *     .withStructure(Structure.PAGE)
 *     .withScope(Scope.REQUESTOR)
 *     .withType(Type.READONLY)
 *     .withPostActivity("")
 *     .keepOneCopy("")
 *     .withAlternateKeyStorage("false")
 *     .build();
 * }
 * </pre>
 */
public class DataPageBuilder extends BaseBuilder<DataPageBuilder> {

    public final static String RULE_DECLARE_PAGES = "Rule-Declare-Pages";

    /**
     * Matches every character outside ASCII letters, digits and underscore. withDataPageParams
     * deletes every match, so "my-param 1" becomes "myparam1".
     */
    private static final Pattern excludeSpcCharPattern = Pattern.compile("[^a-zA-Z0-9_]");

    /**
     * Constructs a {@code DataPageBuilder} with the given {@code PegaAPI}.
     *
     * @param pegaAPI
     *           the api to get access to the pega platform
     */
    public DataPageBuilder(PegaAPI pegaAPI) {
        super(pegaAPI);
    }

    /**
     * Rule class of the definition this builder fills.
     */
    @Override
    protected String getClassName() {
        return RULE_DECLARE_PAGES;
    }

    @Override
    protected void initialize() {
        // The default data transform runs first. The two removals below act on the lists it
        // leaves, taking out the entry at index 1 so it does not stay ahead of sources and
        // parameters added later.
        runDefaultDataTransform();
        definition.getProperty("pyDataSourceList").remove(1);
        definition.getProperty("pyParameters").remove(1);
    }

    /**
     * Used to set the Structure of the Data Page.
     *
     * @param structure
     *              The value to be set for structure of the DataPage .
     * @return the current instance of {@code DataPageBuilder }
     */
    public DataPageBuilder withStructure(Structure structure) {
        // Stored as "page" or "list". A null structure throws NullPointerException.
        definition.putString("pyStructure", structure.toString());
        return this;
    }

    /**
     * Used to set the name of the Data Page.
     *
     * @param name
     *              The value to be set for name of the DataPage .
     * @return the current instance of {@code DataPageBuilder }
     */
    public DataPageBuilder withName(String name) {
        definition.putString("pyPageName", name);
        return this;
    }

    /**
     * Used to set the Scope of the Data Page.
     *
     * @param scope
     *             The value to be set for scope of the DataPage .
     *             The values are: "THREAD", "REQUESTOR", NODE
     * @return the current instance of {@code DataPageBuilder }
     */
    public DataPageBuilder withScope(Scope scope) {
        definition.putString("pyScope", scope.toString());
        return this;
    }

    /**
     * Used to set the Type of the Data Page.
     * If the type is savable, "pyIsSavable" is set to true and "pyType" to loadonly.
     *
     * @param type
     *             The value to be set for type of the DataPage .
     *             The values are: "READONLY", "EDITABLE", "SAVABLE"
     * @return the current instance of {@code DataPageBuilder }
     */
    public DataPageBuilder withType(Type type) {
        // Stores the enum's lowercase value, so SAVABLE writes "savable". Only SAVABLE also sets
        // pyIsSavable and forces pyType to "loadonly". READONLY and EDITABLE leave both untouched.
        // A null type throws NullPointerException.
        definition.putString("pyPageType", type.toString());
        if (type.toString().equals("savable")) {
            definition.putString("pyIsSavable", "true");
            definition.putString("pyType", Type.EDITABLE.toString());
        }
        return this;
    }

    /**
     * Used to set the data source of the Data Page.
     *
     * @param source
     *             The value to be set as source of the DataPage .
     * @return the current instance of {@code DataPageBuilder }
     */
    public DataPageBuilder withSource(ClipboardPage source) {
        // Appends, so each call adds another source instead of replacing one.
        definition.getProperty("pyDataSourceList").add(source);
        return this;
    }

    /**
     * Used to set the Save Options.
     * Makes the data page savable and appends the given page to the save option list.
     *
     * @param saveOption
     *              the save option page to append
     * @return the current instance of {@code DataPageBuilder }
     */
    public DataPageBuilder withSaveOption(ClipboardPage saveOption) {
        // This overrides any earlier withType call. The page becomes savable with pyType
        // "loadonly" and is refreshed after save.
        definition.putString("pyRefreshDataPageAfterSave", "true");
        definition.putString("pyType", "loadonly");
        definition.putString("pyPageType", "savable");
        definition.putString("pyIsSavable", "true");
        ClipboardProperty saveOptionList = definition.getProperty("pyDataPageSaveOptionList");
        // Clipboard list indexes start at 1. Index 1 fills an empty list and size()+1 appends, so
        // each call adds one more option.
        if(saveOptionList.size()<1)
        saveOptionList.add(1, saveOption);
        else
            saveOptionList.add(saveOptionList.size()+1, saveOption);
        return this;
    }

    /**
     *  Used to set the post activity for the Data Page.
     *
     * @param postActivity
     *              the post activity of the data page
     * @return the current instance of {@code DataPageBuilder }
     */
    public DataPageBuilder withPostActivity(String postActivity) {
        definition.putString("pyPostActivity", postActivity);
        return this;
    }

    /**
     * Used to keep One copy or more of the Data Page.
     *
     * @param keepOneCopy
     *                to keep One copy or more of the output page of the Data Page
     * @return the current instance of {@code DataPageBuilder }
     */
    public DataPageBuilder keepOneCopy(String keepOneCopy) {
        definition.putString("pyKeepOneCopy", keepOneCopy);
        return this;
    }

    /**
     * Used to set the Alternate Key Storage
     *
     * @param alternateKeyStorage
     *                 whether the data page uses alternate key storage
     * @return the current instance of {@code DataPageBuilder }
     */
    public DataPageBuilder withAlternateKeyStorage(String alternateKeyStorage) {
        definition.putString("pyIsAlternateKeyStorage", alternateKeyStorage);
        return this;
    }

    /**
     * Used to create parameters for the data page
     *
     * @param clipboardPage
     *                 The page that needs to be added as parameter for the data page
     * @return the current instance of {@code DataPageBuilder }
     */
    public DataPageBuilder withParams(ClipboardPage clipboardPage) {
        definition.getProperty("pyParameters").add(clipboardPage);
        return this;
    }

    /**
     * Used to create parameters for the data page
     *
     * @param params
     *                 parameter names with their types, like <"param1": Integer>.
     * @param requiredParams
     *               required parameters param name as key and true/false as value
     * @return the current instance of {@code DataPageBuilder }
     */
    public DataPageBuilder withDataPageParams(Map<String, ParameterType> params, Map<String, Boolean> requiredParams) {

        // For each name/type pair create an input parameter
        for (Map.Entry<String, ParameterType> e : params.entrySet()) {

            // Strip characters that are not allowed in a parameter name
            String paramName = e.getKey().toString();
            // Only the parameter name is cleaned. The required flag below is still looked up under
            // the original key, so requiredParams must use the uncleaned keys. Keys that clean to
            // the same name are each added, not merged.
            final Matcher matcher = excludeSpcCharPattern.matcher(paramName);
            paramName = matcher.replaceAll("");

            ClipboardPage paramPage = new ParameterBuilder(pegaAPI)
                .withName(paramName)
                .withType(e.getValue())
                .withParamCategory(ParameterCategory.IN)
                .required(requiredParams,e.getKey().toString())
                .build();

            // Copies the built parameter into the page at index -1 of pyParameters, once per map
            // entry. An empty map adds nothing; a null map throws NullPointerException.
            definition.getProperty("pyParameters").getPageValue(-1).putAll(paramPage);
        }
        return this;
    }

    /**
     * Used to set the if the Data Page is queryable
     *
     * @param isQueryable
     *                 Indicates whether the data page is queryable
     * @return the current instance of {@code DataPageBuilder }
     */
    public DataPageBuilder queryable(Boolean isQueryable) {
        // Stored as "true" or "false". A null argument throws NullPointerException.
        definition.putString("pyIsQueryable", isQueryable.toString());
        return this;
    }

    @Override
    protected DataPageBuilder self() {
        return this;
    }

}
