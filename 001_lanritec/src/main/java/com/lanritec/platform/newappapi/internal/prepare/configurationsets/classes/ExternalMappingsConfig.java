package com.lanritec.platform.newappapi.internal.prepare.configurationsets.classes;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.database.ClassDefinition;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.platform.newappapi.internal.prepare.configurationsets.ConfigurationSet;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

import java.util.Map;

/**
 * Copies the parent class's property-to-column mappings onto the class being prepared.
 */
public class ExternalMappingsConfig extends ConfigurationSet {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final String directedParent;


    /**
     * Create a new instance with the data specific to this collection of configuration settings.
     *
     * @param threadParam     the object being prepared
     * @param directedParent  the parent class whose column mappings are copied
     */
    public ExternalMappingsConfig(PrepareObject threadParam, String directedParent) {
        super(threadParam);
        this.directedParent = directedParent;
    }

    @Override
    public void setValuesForConfiguration() {
        // copy data from the parent class
        ClassDefinition cDef;
        try {
            cDef = aTools.getDatabase().getClassDef(directedParent);
        } catch (DatabaseException de) {
            cDef = null;
        }

        // An unknown parent returns early and leaves the column map as it was.
        if (cDef == null) {
            // no parent class definition, nothing to copy
            return;
        }

        Map<String, String> propertyToColumnMap = cDef.getPropertyToColumnMap();
        // One Embed-ColumnMapping page is appended per map entry. Existing rows in pxColumnMap are
        // not cleared first.
        for(Map.Entry<String, String> e : propertyToColumnMap.entrySet()) {
            String columnName = e.getValue();
            String propertyName = e.getKey();
            ClipboardPage newColumn = aTools.createPage("Embed-ColumnMapping", "");
            newColumn.putString("pxColumnName", columnName);
            newColumn.putString("pyColumnName_RH", columnName);
            // Property names are stored with a leading dot, so key "pyLabel" becomes ".pyLabel".
            newColumn.putString("pxPropertyName", "." + propertyName);
            newColumn.putString("pyPropertyName_RH", "." + propertyName);
            objectPage.getProperty("pxClassSQL").getProperty("pxColumnMap").add(newColumn);
        }

    }

}
