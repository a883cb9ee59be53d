/*
 * Builds a save option that saves one page: the constructor presets type simplesave and page
 * structure.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.datapage.save;

import com.lanritec.pegarules.priv.PegaAPI;

public class DBSaveOptionBuilder extends DataPageSaveOptionBuilder<DBSaveOptionBuilder> {
    public DBSaveOptionBuilder(PegaAPI pegaAPI) {
        super(pegaAPI);
        definition.putString("pySaveOptionType", "simplesave");
        definition.putString("pyStructure", "page");
    }

    @Override
    DBSaveOptionBuilder self() {
        return this;
    }
}
