/*
 * Base for data-page source builders. The constructor creates an Embed-DeclarePageSource page,
 * setters write into it and return self() so chains keep the subclass type, and build returns that
 * same page.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.datapage.source;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

public abstract class DataPageSourceBuilder<T extends DataPageSourceBuilder<T>> {

    protected ClipboardPage definition;
    protected final PegaAPI pegaAPI;

    protected DataPageSourceBuilder(PegaAPI pegaAPI) {
        this.pegaAPI = pegaAPI;
        definition = pegaAPI.createPage("Embed-DeclarePageSource", "");
    }

    public T withWhen(String when) {
        definition.putString("pySourceWhen", when);
        return self();
    }

    /**
     * Swaps in the given page, and values written by a subclass constructor remain on the
     * discarded page.
     */
    public T fromDefinition(ClipboardPage definition) {
        this.definition= definition;
        return self();
    }

    public T simulated(String enableStimulated) {
        definition.putString("pyIsSimulated", enableStimulated);
        return self();
    }
    public  T withPassingParameterPagetoSource(String passCurrentParamPage) {
        definition.putString("pyPassCurrentParamPageForActivity", passCurrentParamPage);
        return self();
    }
    /**
     * Each call appends another Embed-NameValuePair to pyClassKeyValueList. Repeating a name adds
     * a second entry instead of replacing the first.
     */
    public T withSourceParams(String name, String value) {
        ClipboardPage sourceParams = pegaAPI.createPage("Embed-NameValuePair","");
        sourceParams.putString("pyName",name);
        sourceParams.putString("pyValue", value);
        definition.getProperty("pyClassKeyValueList").add(sourceParams);
        return self();
    }
    public ClipboardPage build() {
        return definition;
    }

    abstract T self();
    }
