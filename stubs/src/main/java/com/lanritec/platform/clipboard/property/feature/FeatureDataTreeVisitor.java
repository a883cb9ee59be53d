// Stand-in for the page layer's public feature tree visitor.
package com.lanritec.platform.clipboard.property.feature;

public interface FeatureDataTreeVisitor extends com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor {
}
