/*
 * Exercises the fields-format data model manager against the database, in the order create, read,
 * update, translate, delete. A page-mode property record is seeded first, then one text field is
 * created through the manager. The model is read back as property rows, the field's label is
 * changed, the model is translated back to field pages, and the field is deleted. The values
 * helper flattens a list page's pxResults into one string per entry, so each assertion compares a
 * whole column at once. Each stage reads what the one before it wrote, so the steps must stay in
 * this order.
 */
package com.lanritec.platform.datamodeling.manage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.datamodeling.IFieldsDataModelManager;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.Database;
import com.lanritec.platform.PlatformModule;
import com.lanritec.stubs.engine.FieldValues;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** DMOD-2: a class's data model in the fields format, over property records in the database. */
class FieldsDataModelManagerTest {
    /**
     * Reads entries 1 through size inclusive, so the list property is indexed from 1. A list with
     * no entries gives an empty result.
     */
    private static List<String> values(ClipboardPage aList, String aProperty) {
        List<String> values = new ArrayList<>();
        ClipboardProperty results = aList.getProperty("pxResults");
        for (int i = 1; i <= results.size(); i++) {
            values.add(results.getPageValue(i).getString(aProperty));
        }
        return values;
    }

    @Test
    void createGetUpdateTranslateAndDeleteAProperty() throws Exception {
        Injector injector = Guice.createInjector(new PlatformModule());
        PRThread thread = injector.getInstance(PRThread.class);
        ThreadContainer.set(thread);
        PegaAPI tools = (PegaAPI) thread;
        Database database = thread.getDatabase();
        // Clearing every property record first leaves only the two properties this test creates in
        // the model, whatever earlier runs left behind.
        database.executeRDB("DELETE FROM {Class:Rule-Obj-Property} WHERE pxobjclass = 'Rule-Obj-Property'", null);
        ClipboardPage address = thread.createPage("Rule-Obj-Property", "");
        address.putString("pyClassName", "Data-Customer");
        address.putString("pyPropertyName", "Address");
        address.putString("pyPropertyMode", "Page");
        // Saved and committed before the manager is fetched, so the manager's reads see Address
        // next to the field it creates.
        database.save(address, false, false);
        database.commit();
        // Registers stub values for the Data-Field-Text class. The pyName column asserted below
        // lists these same two strings, one per model row.
        FieldValues.register("Data-Field-Text", "pyCaption", "FieldLabel", "Text");
        IFieldsDataModelManager manager = injector.getInstance(IFieldsDataModelManager.class);

        ClipboardPage field = thread.createPage("Data-Field-Text", "");
        field.putString("pyFieldName", "Name");
        field.putString("pyLabel", "Customer name");
        field.putString("pyClassName", "Data-Customer");
        manager.createOrUpdateProperty(tools, field);
        ClipboardPage model = manager.getDataModelForClass(tools, "Data-Customer", true);
        // The model lists the seeded page-mode Address next to the new Name. pyPropertyType is
        // Data-Field for the seeded property and the field's own class for the created one.
        assertEquals(List.of("Address", "Name"), values(model, "pyPropertyName"));
        assertEquals(List.of("Data-Field", "Data-Field-Text"), values(model, "pyPropertyType"));
        assertEquals(List.of("FieldLabel", "Text"), values(model, "pyName"));

        // Saving the same field page again with a new label updates the existing property rather
        // than adding a second one. Translation below returns a single Name entry, which would
        // repeat if a duplicate had been added.
        field.putString("pyLabel", "Full name");
        manager.createOrUpdateProperty(tools, field);
        // Translation returns only the field-backed property, as a Data-Field-Text page carrying
        // the updated label. The page-mode Address is not part of it.
        ClipboardPage fields = manager.translateDataModelForClass(tools, "Data-Customer");
        assertEquals(List.of("Name"), values(fields, "pyFieldName"));
        assertEquals(List.of("Full name"), values(fields, "pyLabel"));
        assertEquals("Data-Field-Text", fields.getProperty("pxResults").getPageValue(1).getClassName());

        manager.deleteProperty(tools, field);
        // Deletion is checked by reading the model again, this time with the flag false, and
        // expecting only the seeded Address.
        assertEquals(List.of("Address"), values(manager.getDataModelForClass(tools, "Data-Customer", false), "pyPropertyName"));
        // A page of a class with no registered field values translates to null rather than to a
        // property page.
        assertNull(manager.translateFieldToPropertyPage(tools, thread.createPage("Data-Party", "")));
    }
}
