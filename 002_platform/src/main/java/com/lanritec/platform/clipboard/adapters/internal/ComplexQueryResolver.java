/*
 * Turns a text reference into the property it names on a page, by finding it or by creating it
 * together with the pages on its path. Each public lookup and create method passes a target type
 * and two flags to resolve. resolve guesses the type from the page's data when it is UNKNOWN,
 * splits the reference with nodes, walks all but the last node with container and hands the last
 * node to element. element chooses between a plain property, a group member and a list element,
 * and it is the only place where a list grows. The static pool is shared by every instance, and
 * nodes is the step a subclass can override to split references another way.
 */
package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.pegarules.data.external.clipboard.PropertyReference;
import com.lanritec.pegarules.data.external.clipboard.PropertyReferencePool;
import com.lanritec.pegarules.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.clipboard.factories.internal.ImmutableInfos;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.StacklessCannotResolveTopLevelPageException;
import com.lanritec.platform.clipboard.factories.internal.PageFactoryImpl;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.types.ValueType;
import com.lanritec.platform.clipboard.utils.internal.ClipboardQueryResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Resolves references of several nodes against a page: ".a", "a.b", "list(1).c", "list(<APPEND>)",
 * "list(<LAST>)" and group subscripts such as "Addr(Home)" (the keywords in any case). List subscripts are 1-based; naming the
 * element after the last appends one when creating, and <APPEND> appends when creating or when it
 * ends a reference that is read without avoiding list appends; an index further on is out of
 * bounds. Pages on the way are created only by the create methods. A first node that is no property
 * of the page but names a top-level page of the current thread is left to the caller.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ComplexQueryResolver implements ClipboardQueryResolver {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    // Both keywords are compared with equalsIgnoreCase, so "<append>" and "<Last>" also match.
    static final String APPEND = "<APPEND>";
    static final String LAST = "<LAST>";
    private static final String CODE_PEGA_LIST = "Code-Pega-List";
    // A name starts with a letter, underscore, $ or @ and continues with word characters, $ or @.
    // So "a.b" and "a(1)" do not match and are not atomic.
    private static final Pattern NAME = Pattern.compile("[A-Za-z_$@][\\w$@]*");
    // One pool for all instances. It parses references in nodes and is handed out by
    // getReferencePool.
    private static final PropertyReferencePool.StaticI POOL = new PropertyReferencePool.StaticI();

    /** The property name of a reference of one plain node ("a" or ".a"), else null. */
    public static String getNameIfAtomic(String aReference) {
        if (aReference == null) {
            return null;
        }
        // Only one leading dot is removed, so "..a" leaves ".a", which fails the pattern and gives
        // null.
        String name = aReference.startsWith(".") ? aReference.substring(1) : aReference;
        return NAME.matcher(name).matches() ? name : null;
    }

    public static boolean isCodePegaList(String aClassName) {
        return CODE_PEGA_LIST.equals(aClassName);
    }

    /** The class of the elements: the info's embedded class, or for a Code-Pega-List the parent's result class. */
    public static String getClassInfoFromParent(PropertyInfoAPI.I aInfo, PageInternal aParent) {
        String embedded = aInfo.getEmbeddedPageClass();
        // With a null parent the embedded class is returned unchanged, even when it is
        // Code-Pega-List. A parent without pxResultClass gives the empty string.
        if (isCodePegaList(embedded) && aParent != null) {
            Object resultClass = aParent.getScalarValue("pxResultClass");
            return resultClass == null ? "" : resultClass.toString();
        }
        return embedded;
    }

    public static ImmutablePropertyInfo getDefaultInfoForType(ValueType aType) {
        return ImmutableInfos.UNKNOWNINFO(aType.getMode());
    }

    /** The nodes of a reference, each a name and a subscript or null. */
    protected List<String[]> nodes(String aReference) {
        // The list is filled first and checked afterwards, so a reference the pool parses to no
        // nodes throws IllegalArgumentException instead of returning an empty list.
        PropertyReference.I reference = POOL.get(aReference);
        List<String[]> nodes = new ArrayList<>();
        for (int i = 0; i < reference.size(); i++) {
            nodes.add(new String[] {reference.getNodeName(i), reference.getSubscriptString(i)});
        }
        if (nodes.isEmpty()) {
            throw new IllegalArgumentException("empty property reference");
        }
        return nodes;
    }

    @Override
    public PropertyReferencePool.StaticI getReferencePool() {
        return POOL;
    }

    private static boolean isIndex(String aSubscript) {
        // Only plain digits count as an index. "-1" or "+2" is taken as a group subscript, while
        // "0" counts as an index and later fails the bounds check.
        return aSubscript.matches("\\d+") || APPEND.equalsIgnoreCase(aSubscript) || LAST.equalsIgnoreCase(aSubscript);
    }

    /** The page that holds the last node, or null when a page on the way is missing and not created. */
    private PageInternal container(String aReference, List<String[]> aNodes, PageInternal aPage, boolean aCreate) {
        PageInternal current = aPage;
        // The last node is skipped, so a one-node reference returns aPage unchanged. The walk
        // stops early once a page on the way is missing.
        for (int i = 0; i < aNodes.size() - 1 && current != null; i++) {
            String name = aNodes.get(i)[0];
            // The check applies only to the first node of a reference without a leading dot, and
            // only when the page lacks that name. With no thread or no such page, the node is
            // resolved on the page as usual.
            if (i == 0 && !aReference.startsWith(".") && !current.containsKey(name) && isTopLevelPage(name)) {
                throw new StacklessCannotResolveTopLevelPageException(aReference);
            }
            // Passing !aCreate as aAvoidListAppends means a read never appends on the way, so
            // "L(<APPEND>).x" appends to L only when creating.
            current = (PageInternal) element(current, name, aNodes.get(i)[1], ValueType.PAGE, aCreate, !aCreate);
        }
        return current;
    }

    private static boolean isTopLevelPage(String aName) {
        PRThread thread = ThreadContainer.get();
        return thread != null && thread.findPage(aName) != null;
    }

    /** A node of the page: the property itself, or its element or group member when it has a subscript. */
    private PropertyInternal element(PageInternal aPage, String aName, String aSubscript, ValueType aType, boolean aCreate,
                                     boolean aAvoidListAppends) {
        if (aSubscript == null) {
            PropertyInternal existing = get(aPage, aName, aType);
            // A missing property is created only when aCreate is set; otherwise null is returned.
            return existing != null || !aCreate ? existing : create(aPage, aName, aType);
        }
        if (!isIndex(aSubscript)) {
            // A group subscript names a member of the page called aName. The subscript is then
            // resolved as a plain property name inside that page, and the group page is created
            // first when creating.
            PageInternal group = aPage.getPage(aName);
            if (group == null && aCreate) {
                group = (PageInternal) aPage.createPage(aName);
            }
            return group == null ? null : element(group, aSubscript, null, aType, aCreate, aAvoidListAppends);
        }
        // A PAGE target looks in a page list; any other target type looks in a scalar list.
        ValueType listType = aType == ValueType.PAGE ? ValueType.PAGELIST : ValueType.SCALARLIST;
        ListInternal list = (ListInternal) get(aPage, aName, listType);
        int size = list == null ? 0 : list.size();
        // With size 3, <APPEND> gives 4 and <LAST> gives 3. With an empty or missing list, <LAST>
        // gives 1. A digit string too large for an int makes parseInt throw NumberFormatException.
        int index = APPEND.equalsIgnoreCase(aSubscript) ? size + 1 : LAST.equalsIgnoreCase(aSubscript) ? Math.max(size, 1) : Integer.parseInt(aSubscript);
        if (index >= 1 && index <= size) {
            // Indexes are 1-based, so index 1 returns the first element.
            return (PropertyInternal) list.get(index);
        }
        // With size 3, "0" and "5" throw, while "4" passes on to the append decision.
        if (index < 1 || index > size + 1) {
            throw new IndexOutOfBoundsException(String.format("Invalid reference to element %d on list %s which has %d element(s)",
                                                              index, aName, size));
        }
        // Reading "L(4)" on a three-element list returns null. Reading "L(<APPEND>)" without
        // avoiding appends adds element 4, and any create adds it.
        boolean append = index == size + 1 && (aCreate || (APPEND.equalsIgnoreCase(aSubscript) && !aAvoidListAppends));
        if (!append) {
            return null;
        }
        // A missing list is created only once an append is decided, so reads never leave an empty
        // list behind.
        if (list == null) {
            list = (ListInternal) create(aPage, aName, listType);
        }
        // A page element is built with the containing page's feature factory; a scalar element
        // comes from Values.acquireScalar.
        Property value = aType == ValueType.PAGE ? new PageFactoryImpl(aPage.getFeatureFactory()).createPage() : Values.acquireScalar();
        list.add(index, value);
        // The element is read back from the list after the add, so the caller gets what the list
        // holds at that index and not the value just built.
        return (PropertyInternal) list.get(index);
    }

    private static PropertyInternal get(PageInternal aPage, String aName, ValueType aType) {
        switch (aType) {
            case PAGE:
                return aPage.getPage(aName);
            case PAGELIST:
                return aPage.getPageList(aName);
            case SCALARLIST:
                return aPage.getScalarList(aName);
            case SCALAR:
                return aPage.getScalar(aName);
            // UNKNOWN and any other type fall back to getProperty, which does not filter by kind.
            default:
                return aPage.getProperty(aName);
        }
    }

    private static PropertyInternal create(PageInternal aPage, String aName, ValueType aType) {
        switch (aType) {
            case PAGE:
                return (PropertyInternal) aPage.createPage(aName);
            case PAGELIST:
                // A list is stored as a new provider in the data provider and then read back
                // through the page, so the returned object is the page's view of it.
                aPage.getDataProvider().putPageList(aName, aPage.getDataProvider().createPageListProvider(null));
                return aPage.getPageList(aName);
            case SCALARLIST:
                aPage.getDataProvider().putScalarList(aName, aPage.getDataProvider().createScalarListProvider(null));
                return aPage.getScalarList(aName);
            default:
                // SCALAR and any other type create a scalar with a null value.
                aPage.putScalarValue(aName, null);
                return aPage.getScalar(aName);
        }
    }

    private PropertyInternal resolve(String aReference, PageInternal aPage, ValueType aType, boolean aCreate, boolean aAvoidListAppends) {
        ValueType type = aType == ValueType.UNKNOWN ? guessTypeViaDataProvider(aPage, aReference) : aType;
        // When the data cannot tell the type, nothing is resolved or created and null is returned.
        if (type == ValueType.UNKNOWN) {
            return null;
        }
        List<String[]> nodes = nodes(aReference);
        PageInternal container = container(aReference, nodes, aPage, aCreate);
        if (container == null) {
            return null;
        }
        String[] leaf = nodes.get(nodes.size() - 1);
        return element(container, leaf[0], leaf[1], type, aCreate, aAvoidListAppends);
    }

    @Override
    public <T> ScalarInternal<T> getScalar(String aReference, PageInternal aPage) {
        // Plain reads default to not avoiding appends, so getScalar on "L(<APPEND>)" adds an
        // element to L.
        return getScalar(aReference, aPage, false);
    }

    @Override
    public <T> ScalarInternal<T> getScalar(String aReference, PageInternal aPage, boolean aAvoidListAppends) {
        return (ScalarInternal<T>) resolve(aReference, aPage, ValueType.SCALAR, false, aAvoidListAppends);
    }

    @Override
    public PageInternal getPage(String aReference, PageInternal aPage) {
        return getPage(aReference, aPage, false);
    }

    @Override
    public PageInternal getPage(String aReference, PageInternal aPage, boolean aAvoidListAppends) {
        return (PageInternal) resolve(aReference, aPage, ValueType.PAGE, false, aAvoidListAppends);
    }

    @Override
    public ListInternal getPageList(String aReference, PageInternal aPage) {
        // List reads always avoid appends; with an index subscript their list target maps to a
        // scalar list.
        return (ListInternal) resolve(aReference, aPage, ValueType.PAGELIST, false, true);
    }

    @Override
    public ListInternal getScalarList(String aReference, PageInternal aPage) {
        return (ListInternal) resolve(aReference, aPage, ValueType.SCALARLIST, false, true);
    }

    @Override
    public PageInternal createPage(String aReference, PageInternal aPage) {
        // Create methods pass aCreate, which makes every missing page, list and leaf on the path
        // be created.
        return (PageInternal) resolve(aReference, aPage, ValueType.PAGE, true, false);
    }

    @Override
    public ListInternal createPageList(String aReference, PageInternal aPage) {
        return (ListInternal) resolve(aReference, aPage, ValueType.PAGELIST, true, false);
    }

    @Override
    public <T> ScalarInternal<T> createScalar(String aReference, PageInternal aPage) {
        return (ScalarInternal<T>) resolve(aReference, aPage, ValueType.SCALAR, true, false);
    }

    @Override
    public ListInternal createScalarList(String aReference, PageInternal aPage) {
        return (ListInternal) resolve(aReference, aPage, ValueType.SCALARLIST, true, false);
    }

    /**
     * The dictionary's info for the property, else the default info of the type its data has. A
     * property not on the page yet takes the definition its rule gives in the page's class.
     */
    @Override
    public ImmutablePropertyInfo getChildInfo(String aReference, PageInternal aPage) {
        // Resolving with UNKNOWN creates nothing; a reference whose property is not in the data
        // yet gives null here.
        PropertyInternal property = resolve(aReference, aPage, ValueType.UNKNOWN, false, true);
        Object info = property == null ? definedInfo(aReference, aPage)
                : property.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
        if (info instanceof ImmutablePropertyInfo) {
            return (ImmutablePropertyInfo) info;
        }
        // A missing property takes the default info for UNKNOWN, and so does one whose dictionary
        // feature holds no ImmutablePropertyInfo only when its type is UNKNOWN.
        return getDefaultInfoForType(property == null ? ValueType.UNKNOWN : property.type());
    }

    /** The thread dictionary's definition of a property of the page itself, or null when none is known. */
    private ImmutablePropertyInfo definedInfo(String aReference, PageInternal aPage) {
        List<String[]> nodes = nodes(aReference);
        PRThread thread = ThreadContainer.get();
        Object pageClass = aPage == null ? null : aPage.getScalarValue("pxObjClass");
        // Only a one-node reference without a subscript qualifies, and only on a page with a
        // non-empty pxObjClass while a thread is present.
        if (thread == null || nodes.size() != 1 || nodes.get(0)[1] != null || pageClass == null || pageClass.toString().isEmpty()) {
            return null;
        }
        ImmutablePropertyInfo info = thread.getDictionary().getImmutablePropertyInfo(pageClass.toString(), nodes.get(0)[0]);
        // Info whose mode is unknown counts as no definition, so the caller falls back to the
        // default info.
        return info == null || info.isModeUnknown() ? null : info;
    }

    @Override
    public ValueType guessTypeViaDataProvider(PageInternal aPage, String aReference) {
        List<String[]> nodes = nodes(aReference);
        PageInternal container = container(aReference, nodes, aPage, false);
        if (container == null) {
            return ValueType.UNKNOWN;
        }
        String[] leaf = nodes.get(nodes.size() - 1);
        if (leaf[1] != null && !isIndex(leaf[1])) {
            // For "Addr(Home)" the type of Home is read from the data provider of the page Addr.
            PageInternal group = container.getPage(leaf[0]);
            return group == null ? ValueType.UNKNOWN : group.getDataProvider().getChildType(leaf[1]);
        }
        ValueType type = container.getDataProvider().getChildType(leaf[0]);
        if (leaf[1] != null) {
            // An indexed leaf gives the element type: "L(2)" with L a PAGELIST gives PAGE, with L
            // a SCALARLIST gives SCALAR, and anything else gives UNKNOWN.
            return type == ValueType.PAGELIST ? ValueType.PAGE : type == ValueType.SCALARLIST ? ValueType.SCALAR : ValueType.UNKNOWN;
        }
        return type;
    }

    @Override
    public boolean isFeaturePresent(String aReference, PageInternal aPage, int aFeatureMask) {
        PropertyInternal property = resolve(aReference, aPage, ValueType.UNKNOWN, false, true);
        // True when any bit of the mask is among the property's features; a missing property gives
        // false.
        return property != null && (property.getFeaturesCombination() & aFeatureMask) != 0;
    }

    @Override
    public void putScalarValue(String aReference, String aValue, PageInternal aPage) {
        // Creation makes the pages on the path and the scalar when missing, and then the value is
        // set.
        ScalarInternal<String> scalar = createScalar(aReference, aPage);
        scalar.setValue(aValue);
    }
}
