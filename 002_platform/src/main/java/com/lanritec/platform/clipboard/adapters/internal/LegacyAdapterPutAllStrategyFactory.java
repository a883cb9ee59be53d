/*
 * Builds putAll strategies for legacy page adapters and carries out the copy they describe. Each
 * getStrategy overload turns its option into one overwrite flag and returns a consumer that calls
 * putAll with that flag. putAll either copies a source adapter's data providers straight into the
 * target's provider through putCopy, or walks a plain map and hands each entry to put. put
 * recurses into putAll for nested maps and map elements of lists, always with overwrite on.
 */
package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.pegarules.data.external.clipboard.MergeStrategy;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;

import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * How putAll moves a map into a page adapter. A legacy page adapter's data is copied as a whole.
 * Any other map is read entry by entry: a property is set, a page is put, a map becomes an embedded
 * page, a list becomes a page list (of maps) or a scalar list, and anything else a scalar value.
 * Option 0 (and KEEP_EXISTING) keeps the names the page already has; every other option
 * (OVERWRITE) replaces them.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class LegacyAdapterPutAllStrategyFactory {
    // The only byte option that keeps existing names; any other byte, such as the 1 passed by the
    // page adapter factory, overwrites.
    private static final byte KEEP_EXISTING_OPTION = 0;

    private LegacyAdapterPutAllStrategyFactory() {
    }

    // The flag is worked out once, when the strategy is built, so the returned consumer can be
    // reused for any target and source: option 0 gives false, option 1 gives true.
    public static BiConsumer<LegacyPageAdapter, Map> getStrategy(byte aPutAllOption) {
        return (target, source) -> putAll(target, source, aPutAllOption != KEEP_EXISTING_OPTION);
    }

    // Any constant other than KEEP_EXISTING overwrites, and so does a null strategy, since null !=
    // KEEP_EXISTING.
    public static BiConsumer<LegacyPageAdapter, Map> getStrategy(MergeStrategy aStrategy) {
        return (target, source) -> putAll(target, source, aStrategy != MergeStrategy.KEEP_EXISTING);
    }

    private static void putAll(LegacyPageAdapter aTarget, Map aSource, boolean aOverwrite) {
        // A source adapter is copied at the data-provider level, without going through property
        // objects.
        if (aSource instanceof LegacyPageAdapter) {
            PageDataProvider target = aTarget.getBasePage().getDataProvider();
            ((LegacyPageAdapter) aSource).getBasePage().getDataProvider().accept((name, value) -> {
                // With overwrite off, a name the target already holds is skipped, so its existing
                // value wins.
                if (aOverwrite || !target.containsKey(name)) {
                    // The target receives the result of copy(), not the source's own provider
                    // object.
                    putCopy(target, name, value.copy());
                }
            });
            // Returning here keeps an adapter source from being walked a second time as a plain
            // map.
            return;
        }
        for (Object entryObject : aSource.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObject;
            // Keys of any type become names, for example an Integer key 5 becomes "5" and a null
            // key becomes "null".
            String name = String.valueOf(entry.getKey());
            if (aOverwrite || !aTarget.containsKey(name)) {
                put(aTarget, name, entry.getValue());
            }
        }
    }

    private static void putCopy(PageDataProvider aTarget, String aName, DataProvider aCopy) {
        // Removing first frees the name when the old and new values have different types, for
        // example a scalar being replaced by a page.
        aTarget.remove(aName);
        // The copy's type picks the typed put; any type not listed is cast to a scalar provider.
        switch (aCopy.type()) {
            case PAGE:
                aTarget.putPage(aName, (PageDataProvider) aCopy);
                break;
            case PAGELIST:
                aTarget.putPageList(aName, (ListDataProvider) aCopy);
                break;
            case SCALARLIST:
                aTarget.putScalarList(aName, (ListDataProvider) aCopy);
                break;
            default:
                aTarget.putScalar(aName, (ScalarDataProvider) aCopy);
        }
    }

    private static void put(LegacyPageAdapter aTarget, String aName, Object aValue) {
        if (aValue instanceof ClipboardProperty) {
            aTarget.getProperty(aName).setValue(aValue);
        } else if (aValue instanceof ClipboardPage) {
            aTarget.putPage(aName, (ClipboardPage) aValue);
        } else if (aValue instanceof Map) {
            // The name is cleared so the embedded page is rebuilt from the nested map alone, which
            // is why overwrite is true in the recursive call.
            aTarget.remove(aName);
            putAll((LegacyPageAdapter) aTarget.getProperty(aName).getPageValue(), (Map) aValue, true);
        } else if (aValue instanceof List) {
            // Old elements are removed so that a shorter list leaves no stale entries past its
            // end.
            aTarget.remove(aName);
            List elements = (List) aValue;
            for (int i = 0; i < elements.size(); i++) {
                // Element i of the Java list goes to subscript i + 1: with name "Items", index 0
                // becomes "Items(1)".
                ClipboardProperty element = aTarget.getProperty(aName + "(" + (i + 1) + ")");
                if (elements.get(i) instanceof Map) {
                    putAll((LegacyPageAdapter) element.getPageValue(), (Map) elements.get(i), true);
                } else {
                    // A null element is stored as an empty string.
                    element.setValue(elements.get(i) == null ? "" : elements.get(i));
                }
            }
        } else {
            // A null value is stored as an empty string rather than left unset.
            aTarget.getProperty(aName).setValue(aValue == null ? "" : aValue);
        }
    }
}
