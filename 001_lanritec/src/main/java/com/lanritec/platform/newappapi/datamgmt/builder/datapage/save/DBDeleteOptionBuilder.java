/*
 * Builds a save option for deleting one page: the constructor presets type dbDelete and page
 * structure.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.datapage.save;

import com.lanritec.pegarules.priv.PegaAPI;

public class DBDeleteOptionBuilder extends DataPageSaveOptionBuilder<DBDeleteOptionBuilder> {
    public DBDeleteOptionBuilder(PegaAPI pegaAPI) {
        super(pegaAPI);
        definition.putString("pySaveOptionType", "dbDelete");
        definition.putString("pyStructure", "page");
    }
    @Override
    DBDeleteOptionBuilder self() {
        return this;
    }
}
