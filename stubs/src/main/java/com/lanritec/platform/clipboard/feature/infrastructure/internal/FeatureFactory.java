// Stand-in for the page layer's feature factory: hands out the dictionary, the clipboard utility, the
// blob reader factory and the design-time metadata of a class.
package com.lanritec.platform.clipboard.feature.infrastructure.internal;

import com.lanritec.pegarules.data.external.clipboard.BlobReaderFactory;
import com.lanritec.pegarules.data.external.clipboard.ClipboardUtilities;
import com.lanritec.pegarules.data.external.dictionary.EngineDictionary;
import com.lanritec.pegarules.data.external.dictionary.SimpleDictionary;
import com.lanritec.pegarules.pub.dictionary.Dictionary;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;

public class FeatureFactory {
    private static final FeatureFactory DEFAULT = new FeatureFactory(new SimpleDictionary(), new ClipboardUtilities.StaticI());

    private final EngineDictionary.I dictionary;
    private final ClipboardUtilities.StaticI clipboardUtility;

    public FeatureFactory(EngineDictionary.I aDictionary, ClipboardUtilities.StaticI aClipboardUtility) {
        dictionary = aDictionary;
        clipboardUtility = aClipboardUtility;
    }

    public static FeatureFactory getDefault() {
        return DEFAULT;
    }

    public Dictionary getDictionary() {
        return dictionary;
    }

    public ClipboardUtilities.StaticI getClipboardUtility() {
        return clipboardUtility;
    }

    /** Streams are decoded whole by Values.acquirePageDataProvider; no index-based blob reader is made. */
    public BlobReaderFactory getBlobReaderFactory() {
        return aBytes -> {
            throw new UnsupportedOperationException("index-based blob reading is not supported");
        };
    }

    public FeatureDataTree getDesignTimeFeatureMetaData(String aClassName) {
        return new DesignTimeTreeImpl(aClassName);
    }
}
