/*
 * Base for save-option builders. The constructor creates an Embed-DeclarePageSaveOption page, each
 * setter writes into it and returns self() so chains keep the subclass type, and build returns
 * that same page, so later setter calls still change it.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.datapage.save;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

public abstract class DataPageSaveOptionBuilder<T extends DataPageSaveOptionBuilder<T>> {

    protected ClipboardPage definition;
    protected final PegaAPI pegaAPI;

    protected DataPageSaveOptionBuilder(PegaAPI pegaAPI) {
        this.pegaAPI = pegaAPI;
        definition = pegaAPI.createPage("Embed-DeclarePageSaveOption", "");
    }
    /**
     * Replaces the working page outright, and subclass constructor presets stay on the discarded
     * page.
     */
    public T fromDefinition(ClipboardPage definition) {
        this.definition = definition;
        return self();
    }

    public T withWhen(String when) {
        definition.putString("pySaveOptionWhen", when);
        return self();
    }

    public T withSaveClassName(String className) {
        definition.putString("pySaveOptionClassName", className);
        definition.putString("pyClassName", className);
        definition.putString("pySaveOptionClassLabel",pegaAPI.getDictionary().getClassInfo(className).fromDefinition("pyLabel"));
        return self();
    }

    public ClipboardPage build() {
        return definition;
    }

    abstract T self();
}
