/*
 * Builds a save option that patches one page: the constructor presets type simplepatch and page
 * structure.
 */
package com.lanritec.platform.newappapi.datamgmt.builder.datapage.save;

import com.lanritec.pegarules.priv.PegaAPI;

public class DBPatchOptionBuilder extends DataPageSaveOptionBuilder<DBPatchOptionBuilder> {
    public DBPatchOptionBuilder(PegaAPI pegaAPI) {
        super(pegaAPI);
        definition.putString("pySaveOptionType", "simplepatch");
        definition.putString("pyStructure", "page");
    }

    @Override
    DBPatchOptionBuilder self() {
        return this;
    }
}
