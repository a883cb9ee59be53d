// Stand-in for the page layer's feature tree visitor contract.
package com.lanritec.platform.clipboard.property.visitor.internal;

public interface FeatureDataTree {
    /** Visits the nodes of a feature tree; property is called for every named node below the start. */
    interface FeatureDataTreeVisitor {
        void property(String aPropertyName, com.lanritec.platform.clipboard.property.feature.FeatureDataTree aNode);
    }
}
