// Stand-in for the page layer's runtime feature tree: nodes keyed by property name or element index,
// made on first access with the features of their parent node.
package com.lanritec.platform.clipboard.feature.infrastructure.internal;

import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class RuntimeTreeImpl implements FeatureDataTree, Serializable {
    private static final long serialVersionUID = 1L;

    private final FeatureDataImpl node;
    private final Map<Object, FeatureDataTree> children = new LinkedHashMap<>();

    public RuntimeTreeImpl(FeatureDataImpl aNode) {
        node = aNode;
    }

    @Override
    public FeatureDataImpl getNodeInfo() {
        return node;
    }

    @Override
    public boolean containsKey(Object key) {
        return children.containsKey(key);
    }

    @Override
    public void accept(FeatureDataTreeVisitor aVisitor) {
        children.forEach((key, child) -> {
            aVisitor.property(String.valueOf(key), child);
            child.accept(aVisitor);
        });
    }

    @Override
    public void accept(String aString, FeatureDataTreeVisitor aVisitor) {
        if (!aString.isEmpty()) {
            aVisitor.property(aString, this);
        }
        accept(aVisitor);
    }

    @Override
    public void accept(int aIndex, FeatureDataTreeVisitor aVisitor) {
        accept(String.valueOf(aIndex), aVisitor);
    }

    @Override
    public boolean hasChildren() {
        return !children.isEmpty();
    }

    @Override
    public Iterator<Map.Entry<Object, FeatureDataTree>> iterator() {
        return children.entrySet().iterator();
    }

    @Override
    public FeatureDataTree copy() {
        RuntimeTreeImpl copy = new RuntimeTreeImpl(node.copy());
        children.forEach((key, child) -> copy.children.put(key, child.copy()));
        return copy;
    }

    @Override
    public int childrenSize() {
        return children.size();
    }

    @Override
    public FeatureDataTree getChildNodeInfo(String aReference) {
        return child(aReference);
    }

    @Override
    public FeatureDataTree getElementNodeInfo(int aIdx) {
        return child(aIdx);
    }

    private FeatureDataTree child(Object aKey) {
        return children.computeIfAbsent(aKey, key -> newChild());
    }

    /** A new child node carries this node's features, read-only aside, and none of its data. */
    protected FeatureDataTree newChild() {
        FeatureDataImpl data = new FeatureDataImpl(null);
        data.addFeatures(node.getFeaturesCombination() & ~Feature.READONLY.featureID());
        return new RuntimeTreeImpl(data);
    }

    /** Drops the node of a removed property or element. */
    public void removeChild(Object aKey) {
        children.remove(aKey);
    }

    @Override
    public ValueType type() {
        return ValueType.UNKNOWN;
    }

    @Override
    public void clearExcept(Predicate<Feature> featurePredicate) {
        for (Feature feature : Feature.values()) {
            if (!featurePredicate.test(feature)) {
                node.removeFeature(feature);
            }
        }
        children.values().forEach(child -> child.clearExcept(featurePredicate));
    }

    @Override
    public FeatureDataTree mimic(Feature aFeature, PropertyInternal sourceProperty) {
        FeatureDataTree source = sourceProperty.getRuntimeTree();
        node.setFeatureData(aFeature, source.getNodeInfo().getFeatureData(aFeature));
        return this;
    }

    @Override
    public FeatureDataTree getWithoutFeatures(PropertyInternal aProp, Feature... aFeature) {
        for (Feature feature : aFeature) {
            node.removeFeature(feature);
        }
        return this;
    }

    @Override
    public FeatureDataTree addFeatures(Feature... aFeatures) {
        for (Feature feature : aFeatures) {
            node.addFeatures(feature.featureID());
        }
        return this;
    }

    @Override
    public void clear() {
        children.clear();
    }

    @Override
    public FeatureDataTree getWithFeatureAndData(Feature aFeature, PropertyInternal aProp, Object... aData) {
        node.setFeatureData(aFeature, aData.length == 0 ? null : aData[0]);
        return this;
    }
}
