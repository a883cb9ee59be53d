package com.lanritec.platform.newappapi.datamgmt.builder.datapage;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.datamgmt.builder.BaseBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Use :
 *
 * <pre>
 * {@code
 * ReportDefinitionBuilder builder = new ReportDefinitionBuilder(this).create();
 * ResponseObject responseObject = builder.withClassName(className)
 *     .withName(dataPageName)
 *     .withSelectClauseFields(fieldNames)
 *     .withRowKeys()
 *     .withPaging(enablePaging)
 *     .build();
 * }
 * </pre>
 */
public class ReportDefinitionBuilder extends BaseBuilder<ReportDefinitionBuilder> {

    public final static String REPORT_DEFINITION_CLASS = "Rule-Obj-Report-Definition";

    public final static String STREAM_NAME = "pyStreamName";
    public final static String CONTENT = "pyContent";
    public final static String PAGING = "pyPaging";

    public final static String PAGING_ENABLED = "pyPagingEnabled";

    public final static String FALSE = "false";
    public final static String GUID = ".pyGUID";
    public final static String FIELDS = "pyFields";
    public final static String LIST_FIELDS = "pyListFields";
    public final static String UI_FIELDS = "pyUIFields";
    public final static String BODY = "pyBody";
    public final static String UI = "pyUI";
    public final static String EMBED_REPORT_LIST_FIELDS = "Embed-ReportListFields";
    public final static String EMBED_REPORT_UIFIELDS = "Embed-ReportUIFields";
    public final static String EMBED_REPORT_HTMLPROP = "Embed-ReportHtmlProp";
    public final static String FIELD_NAME = "pyFieldName";
    public final static String USER_INTERACTIONS = "pyUserInteractions";
    public final static String PAGING_PARAMS = "pyPagingParams";
    /**
     * Maps a property's control name to the name passed to D_pzHTMLControl. The "" entry and any
     * unmapped control give a blank or null name, which skips the field-format lookup.
     */
    private static final Map<String, String> fieldFormatMap = new HashMap<>();

    static {
        fieldFormatMap.put("Date", "Date");
        fieldFormatMap.put("pxDateTime", "DateTime");
        fieldFormatMap.put("DateTime", "DateTime");
        fieldFormatMap.put("pxAutoComplete", "pzOperatorsByWorkGroupDropdown");
        fieldFormatMap.put("pxDropdown", "PromptSelect");
        fieldFormatMap.put("pxCurrency", "CurrencyAmount");
        fieldFormatMap.put("pxInteger", "Integer");
        fieldFormatMap.put("pxNumber", "Decimal");
        fieldFormatMap.put("pxCheckbox", "Checkbox");
        fieldFormatMap.put("pxTextArea", "TextAreaSmall");
        fieldFormatMap.put("pxRadioButtons", "RadioButtons");
        fieldFormatMap.put("pzReadOnlyInput", "pzReadOnlyInput");
        fieldFormatMap.put("", "");
    }

    /**
     * These fields are hidden among the UI fields. Those whose name contains "datetime" get the
     * DateTime format and the rest get none. Matching is case-sensitive and done without the
     * leading dot.
     */
    private static final List<String> systemDefaultFields = Arrays.asList(
        "pxCommitDateTime", "pxCreateDateTime",
        "pxCreateOperator", "pxCreateOpName", "pxCreateSystemID",
        "pxSaveDateTime", "pxUpdateOperator",
        "pxUpdateOpName", "pxUpdateSystemID",
        "pxUpdateDateTime", "pyGUID");


    /**
     * Constructs a {@code ReportDefinitionBuilder} with the given {@code PegaAPI}.
     *
     * @param pegaAPI
     *           the api to get access to the pega platform
     */
    public ReportDefinitionBuilder(PegaAPI pegaAPI) {
        super(pegaAPI);
    }

    @Override
    protected String getClassName() {
        return REPORT_DEFINITION_CLASS;
    }

    @Override
    protected void initialize() {
        runDefaultDataTransform();
    }

    @Override
    protected ReportDefinitionBuilder self() {
        return this;
    }

    /**
     * Used to set the name of report definition.
     *
     * @param name
     *              report definition name
     * @return the current instance of {@code ReportDefinitionBuilder }
     */
    public ReportDefinitionBuilder withName(String name) {
        definition.putString(STREAM_NAME, name);
        return this;
    }


    /**
     * Used to set the Select Clause Fields.
     *
     * @param selectFields
     *              fields to add to the report definition
     * @return the current instance of {@code ReportDefinitionBuilder }
     */

    public ReportDefinitionBuilder withSelectClauseFields(List<String> selectFields) {

        // A null or empty list adds nothing. Blank entries are skipped one by one in
        // withSelectClauseField.
        if (selectFields != null && !selectFields.isEmpty()) {
            for (String field : selectFields) {
                withSelectClauseField(field);
            }
        }
        return this;
    }

    /**
     * Used to set the paging param for report definition.
     *
     * @param enablePaging
     *          paging param true/false
     * @return the current instance of {@code ReportDefinitionBuilder }
     */
    public ReportDefinitionBuilder withPaging(Boolean enablePaging) {
        // Writes into the nested pyUI.pyUserInteractions.pyPagingParams page. A null argument
        // throws NullPointerException.
        ClipboardPage pagingParams = definition.getPage(UI)
            .getPage(USER_INTERACTIONS)
            .getPage(PAGING_PARAMS);
        pagingParams.putString(PAGING_ENABLED, enablePaging.toString());
        return this;
    }

    /**
     * Used to set the row keys from the key properties of the class,
     * when the class is mapped to an external table.
     *
     * @return the current instance of {@code ReportDefinitionBuilder }
     */
    public ReportDefinitionBuilder withRowKeys() {

        // Reads the class set earlier, so withClassName must come before this call. A class that
        // is not found or not mapped to an external table leaves the row keys unchanged. Database
        // errors surface as PRRuntimeException.
        String strClassName = definition.getString(".pyClassName");
        try {
            ClassDefinition classDef = pegaAPI.getDatabase().getClassDef(strClassName);
            if (classDef != null && classDef.isMappedToExternalTable()) {
                // clear the row key info and fill it from the class keys
                clearRowKeysAndLabels(classDef, strClassName);
            }
            return this;
        } catch (DatabaseException dbe) {
            throw new PRRuntimeException(dbe);
        }
    }

    private void clearRowKeysAndLabels(ClassDefinition classDef, String strClassName) throws DatabaseException {
        // Turns off single-click smart info before the row keys are replaced.
        definition.putString(".pyUI.pySmartInfo.pySingleClickSInfo.pyEnabled", "false");
        ClipboardPage rowKeyInfo = definition.getPage(".pyUI.pySource.pyRowKeyInfo");
        ClipboardProperty rowKeys = rowKeyInfo.getProperty(".pyRowKeys");
        ClipboardProperty rowKeyLabelPages = rowKeyInfo.getProperty(".pxResults");
        // clear existing keys/labels before adding new ones
        rowKeys.clearValue();
        // Both lists are emptied so keys and label pages stay in step: one label page per key, in
        // key-property order.
        rowKeyLabelPages.clearValue();
        for (String strPropName : classDef.getKeyPropertyList()) {
            /** Only add the keys that are directly mapped to columns */
            if (pegaAPI.getDatabase().getColumnForProperty(strClassName, strPropName) != null) {
                rowKeys.add("." + strPropName);
                rowKeyLabelPages.getPageValue(-1).putString(".pyLabel", "." + strPropName);
            }
        }
    }

    /**
     * Used to add a single Select Clause Field.
     *
     * @param columnSource
     *              field to add to the report definition
     */
    public void withSelectClauseField(String columnSource) {

        // Null, empty or whitespace-only sources are ignored.
        if(StringUtils.isBlank(columnSource)){
            return;
        }

        // Column sources are property references and need a leading dot
        if (!columnSource.startsWith(".")) {
            // For example, "pyGUID" becomes ".pyGUID". The GUID check and the substring(1) in
            // addFieldToProperty both depend on this leading dot.
            columnSource = "." + columnSource;
        }

        ClipboardProperty fields = definition.getProperty(CONTENT).getProperty(FIELDS);

        // Add LIST Fields
        ClipboardProperty listFields = fields.getProperty(LIST_FIELDS);

        // UI Fields
        ClipboardProperty uiFields = definition.getPage(UI).getPage(BODY).getProperty(UI_FIELDS);

        // The same source goes into both lists. List fields carry no formatting; UI fields get a
        // format and a hide flag.
        addFieldToProperty(listFields, EMBED_REPORT_LIST_FIELDS, columnSource, false);

        addFieldToProperty(uiFields, EMBED_REPORT_UIFIELDS, columnSource, true);
    }

    private void addFieldToProperty(ClipboardProperty fields, String className, String columnSource, boolean checkHiddenFields){

        // A new page is created on every call, so the two lists never share a field page.
        ClipboardPage fieldPage = pegaAPI.createPage(className, "");

        // Column Source
        fieldPage.putString(FIELD_NAME, columnSource);

        // Case is ignored, so ".pyguid" is also sorted ascending as the first sort key.
        if(GUID.equalsIgnoreCase(columnSource)){
            fieldPage.putString("pySortType", "ASC");
            fieldPage.putString("pySortOrder", "1");
        }

        if(checkHiddenFields) {

            ClipboardPage fieldFormatPage = pegaAPI.createPage(EMBED_REPORT_HTMLPROP, "");
            ParameterPage paramPage = new ParameterPage();

            // remove '.'
            columnSource = columnSource.substring(1);

            // The control name comes from the GUID rule, then the system-field rule, then the
            // dictionary entry for the property on the report's class. "pxUpdateDateTime" gives
            // "DateTime" and "pxUpdateOperator" gives "".
            String controlName;
            if (columnSource.equalsIgnoreCase("pyguid")) {
                controlName = "pzReadOnlyInput";
            } else if (systemDefaultFields.contains(columnSource)) {
                controlName = columnSource.toLowerCase().contains("datetime") ? "DateTime" : "";
            } else {
                controlName = pegaAPI.getDictionary()
                    .fromDefinition(definition.getString("pyClassName"), columnSource, STREAM_NAME);
            }
            // Null or blank when the control has no entry in fieldFormatMap.
            paramPage.putString("Name", fieldFormatMap.get(controlName));

            // only look up a field format when a control is mapped
            if (!StringUtils.isBlank(fieldFormatMap.get(controlName))) {
                // Copies the label, auto-HTML flag and name from the control's data page into the
                // field format.
                ClipboardPage clipboardPage = pegaAPI.findPage("D_pzHTMLControl", paramPage);
                fieldFormatPage.putString("pyLabel", clipboardPage.getString("pyLabel"));
                fieldFormatPage.putString("pyAutoHTML", clipboardPage.getString("pyAutoHTML"));
                fieldFormatPage.putString("pyPropertyName", clipboardPage.getString(STREAM_NAME));
                fieldPage.putPage("pyFieldFormat", fieldFormatPage);
            }

            // system default fields are hidden
            fieldPage.putString("pyHide", String.valueOf(systemDefaultFields.contains(columnSource)));
        }

        // Add the field page to the target property
        fields.add(fieldPage);
    }
}
