package com.lanritec.platform.indexer.internal.storage.srs.flow;

import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.indexer.engine.model.EntityType;
import com.lanritec.platform.indexer.internal.publication.flow.FlowSourceUtility;
import com.lanritec.platform.indexer.publication.flow.FlowTransformer;
import com.lanritec.platform.indexer.publication.model.PublishedClass;
import com.lanritec.platform.indexer.publication.model.PublishedDataModel;

public class AddVirtualEntityTransformer implements FlowTransformer {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(AddVirtualEntityTransformer.class);

    @Override
    public void transform(PublishedDataModel publishedDataModel) {
        // Each virtual entity is added only when its base class is in the model, because
        // createVirtualEntity reads the fetched parent's class name and links it as a parent.
        if (publishedDataModel.hasClass("Rule-")) {
            addVirtualEntity(publishedDataModel, "@AllRules", "All Rules", "Rule-");
        }
        if (publishedDataModel.hasClass("Data-")) {
            addVirtualEntity(publishedDataModel, "@OtherDataInstances", "Other Data Instances", "Data-");
        }
    }

    /**
     * Adds virtual entity (in fact not virtual but real class for indexing)
     * This entity is holding similar instances as the real (base class) name, but those instances that doesn't
     * have own entity
     *
     * @param publishedDataModel model to which entity will be added
     * @param className          virtual class name
     * @param label              virtual entity label
     * @param parentClass        name of the parent class
     */
    private void addVirtualEntity(PublishedDataModel publishedDataModel, String className, String label, String parentClass) {
        publishedDataModel.addClass(createVirtualEntity(publishedDataModel, className, label, publishedDataModel.fetchClass(parentClass)));
    }

    /**
     * The result is a concrete, unstructured class flagged as purely virtual, keyed by pzInsKey
     * and inheriting from the given parent.
     */
    private PublishedClass createVirtualEntity(PublishedDataModel model, String className, String label, PublishedClass parentClass) {
        if (oLog.isDebugEnabled()) {
            oLog.debug("[Model publication][%s][Track: '%s'] Adding virtual entity '%s' inheriting from '%s'",
                    model.getAppName(), model.getTrackingId().orElse(""), className, parentClass.getClassName());
        }
        String parentClassName = parentClass.getClassName();
        PublishedClass publishedClass = new PublishedClass(className);
        // The metadata type comes from the parent's name, so "@AllRules" gets the type known for
        // "Rule-".
        publishedClass.setMetadataType(FlowSourceUtility.fetchKnownMetadataType(parentClassName));
        publishedClass.addParent(parentClass);
        publishedClass.setUnstructuredData(true);
        publishedClass.setEntityType(EntityType.CONCRETE);
        publishedClass.setPurelyVirtualClass(true);
        publishedClass.addClassKey("pzInsKey");
        publishedClass.setLabel(label);

        return publishedClass;
    }
}
