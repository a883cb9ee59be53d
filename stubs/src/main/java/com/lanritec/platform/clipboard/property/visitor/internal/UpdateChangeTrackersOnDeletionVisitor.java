// Stand-in for the page layer's visitor that brings change trackers up to date before a page is
// removed or passivated: drops the tracked changes kept as CHANGETRACKER data on each node.
package com.lanritec.platform.clipboard.property.visitor.internal;

import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;

public class UpdateChangeTrackersOnDeletionVisitor implements FeatureDataTree.FeatureDataTreeVisitor {
    @Override
    public void property(String aPropertyName, com.lanritec.platform.clipboard.property.feature.FeatureDataTree aNode) {
        if (aNode.getNodeInfo() instanceof FeatureDataImpl && aNode.getNodeInfo().getFeatureData(Feature.CHANGETRACKER) != null) {
            ((FeatureDataImpl) aNode.getNodeInfo()).setFeatureData(Feature.CHANGETRACKER, null);
        }
    }
}
