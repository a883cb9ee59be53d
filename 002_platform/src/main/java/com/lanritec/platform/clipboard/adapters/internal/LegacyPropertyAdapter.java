/*
 * Adapts one property of the newer clipboard model (a PropertyInternal reached through a
 * PageInternal parent) to the older ClipboardPropertyAPI interface. Each adapter keeps a reference
 * relative to its LegacyPageAdapter parent, optionally with a 1-based list subscript or a group
 * subscript, and resolves the underlying property lazily through getOrResolveProperty, which
 * caches it in mResolvedProperty and its dictionary info in mResolvedInfo. Reads mostly resolve
 * without creating, while writes pass createIfAbsent so missing scalars, pages and lists are
 * created through the ClipboardQueryResolver, with the parent's READONLY feature lifted where
 * needed. When the new model throws UnsupportedOperationException, many methods repeat the same
 * call on the parent's fail-safe page, addressed by getRef(). A number of operations throw
 * UnsupportedClipboardOperationException outright.
 */
package com.lanritec.platform.clipboard.adapters.internal;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.pegarules.data.external.access.VirtualPageList;
import com.lanritec.pegarules.data.external.clipboard.BasicReference;
import com.lanritec.pegarules.data.external.clipboard.ClipboardObject;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPropertyEncryptor;
import com.lanritec.pegarules.data.external.clipboard.ClipboardUtilities;
import com.lanritec.pegarules.data.external.clipboard.PropertyReference;
import com.lanritec.pegarules.data.external.clipboard.PropertyReferencePool;
import com.lanritec.pegarules.data.external.clipboard.ReferenceAndContext;
import com.lanritec.pegarules.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.pegarules.data.external.dictionary.EngineDictionary;
import com.lanritec.pegarules.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.pegarules.data.external.dictionary.PropertyInfoBaseAPI;
import com.lanritec.pegarules.exec.external.util.collections.ListOfObject;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.factory.StringBuilderFactory;
import com.lanritec.pegarules.priv.util.IntegerPool;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.pegarules.pub.clipboard.InvalidParameterException;
import com.lanritec.pegarules.pub.clipboard.InvalidValueException;
import com.lanritec.pegarules.pub.clipboard.VirtualPropertyException;
import com.lanritec.pegarules.pub.clipboard.WrongModeException;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.PageDirectory;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.FlatListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.StringMapProvider;
import com.lanritec.platform.clipboard.factories.internal.ImmutableInfos;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.factory.PageFactory;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.MessagingFeature;
import com.lanritec.platform.clipboard.feature.StacklessCannotResolveTopLevelPageException;
import com.lanritec.platform.clipboard.feature.StacklessUnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.DesignTimeTreeImpl;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.feature.internal.messages.MessagingFeatureImpl;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.internal.ListImpl;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.types.ValueType;
import com.lanritec.platform.clipboard.utils.internal.ClipboardQueryResolver;
import com.lanritec.platform.clipboard.utils.internal.FlatDataProviderConfigExtractor;
import com.lanritec.platform.clipboard.utils.internal.TypeUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * An adapter starts out in one of two states. Built from a Property, it is bound at once:
 * mResolvedProperty is set and its dictionary info is read. Built from a reference string with
 * optional subscripts, it is unbound and resolves on first use, then keeps the result, so the
 * instance stays tied to whatever property it first found or created.
 */
public class LegacyPropertyAdapter implements ClipboardPropertyAPI {

    /**
     * Selects between the lookup and the create lambda that getAction returns for a value type;
     * getter() and handleGroupSubscript try GET first and use CREATE only when the caller asked
     * for creation.
     */
    private enum OperationType {
        GET,
        CREATE
    }

    @FunctionalInterface
    interface QueryResolverAction {
        PropertyInternal perform(String reference, ClipboardQueryResolver resolver,
                                 PageInternal pageInternal, boolean avoidListAppends);
    }

    @FunctionalInterface
    interface ReduxPropertyGetter {
        PropertyInternal get(ValueType aType, PageInternal parentPage, boolean createIfAbsent, boolean avoidListAppendsFlag);
    }

    private static final String VERSION = ModuleVersion.register("$Id: LegacyPropertyAdapter.java 202483 2019-04-17 08:24:10Z devuser $");
    /**
     * Message prefix for the UnsupportedClipboardOperationException raised when a resolved
     * property lacks the ANCESTORLINK feature; callers append getReference().
     */
    static final String ANCESTOR_LINK_FEATURE_NOT_ENABLED_ON = "Ancestor link feature not enabled on ";
    /**
     * Message prefix shared by the operations this adapter does not implement; each thrower
     * appends the property's reference (getRef() in addToList).
     */
    protected static final String ON_PROPERTY_NAMED = "An unsupported operation was attempted on property named : ";

    /**
     * Within this class the logger is only used for debug traces in setValueOverride and
     * setValue(Object, Object, boolean), each logged with a new Exception so the caller's stack is
     * recorded.
     */
    public static final LogHelper oLog = new LogHelper("ClipboardRedux");

    /**
     * Cached underlying property; null means not yet resolved or not present. getOrResolveProperty
     * fills it on the first successful lookup or creation and afterwards returns it unchanged.
     * resolveOrCreatePage and setValue(ClipboardPage, boolean) overwrite it directly.
     */
    protected PropertyInternal mResolvedProperty;
    /**
     * Owning page adapter. parent() unwraps its base page, and it also supplies the fail-safe
     * page, the page factory, the adapter factory and the legacy converter used throughout.
     */
    LegacyPageAdapter mParent;
    /**
     * Reference relative to the parent page, either an atomic name (mIsAtomicReference) or a
     * compound path. It may be blank only when a list or group subscript is set, because
     * validateReference rejects the fully blank case before any resolution.
     */
    String mPropertyReference = "";
    /**
     * Cached dictionary info. getMode reads it before anything else, so once set it decides the
     * mode-based dispatch; fixResolvedInfo, getPropertyInfo, setEntryCode, setPropertyInfo and
     * setMode replace it.
     */
    private PropertyInfoAPI.I mResolvedInfo;
    /**
     * 1-based list position, with -1 meaning not a list element. Any value of 0 or more makes
     * isListElement true and routes resolution through handleListSubscript, while thisPropRef
     * writes the subscript into the reference only when it is above 0.
     */
    protected int mListSubscript = -1;
    /**
     * Group subscript; the empty string means the adapter does not address a group element. A
     * non-blank value takes priority over mListSubscript in thisPropRef.
     */
    protected String mGroupSubscript = "";
    /**
     * Resolver for compound references. resolver() substitutes LegacyPageAdapter.gAtomicResolver
     * when the reference is atomic, but the reference pool lookups, clearValue's type guess and
     * the child adapters use this field directly.
     */
    final ClipboardQueryResolver mQueryResolver;

    /**
     * Taken from the parent adapter at construction; it creates the new pages appended to page
     * lists and is passed to every page adapter this class builds.
     */
    private PageFactory mPageFactory;

    /**
     * True when mPropertyReference is a plain name. updateReference sets it from
     * ComplexQueryResolver.getNameIfAtomic, or the atomic-reference constructor sets it directly;
     * resolver() and setName read it.
     */
    private boolean mIsAtomicReference;

    /**
     * Unbound adapter for a reference that is not a list element; the list subscript is -1 and the
     * group subscript empty, so resolution takes the plain GET/CREATE path.
     */
    public LegacyPropertyAdapter(LegacyPageAdapter aParent, String aRefRelativeToParent, ClipboardQueryResolver aQueryResolver) {
        this(aParent, aRefRelativeToParent, -1, aQueryResolver);
    }

    LegacyPropertyAdapter(LegacyPageAdapter aParent, String aRefRelativeToParent, int aListIndex,
                          ClipboardQueryResolver aQueryResolver) {
        this(aParent, aRefRelativeToParent, aListIndex, "", aQueryResolver);
    }

    LegacyPropertyAdapter(LegacyPageAdapter aParent, String aRefRelativeToParent, String aGroupSubscript,
                          ClipboardQueryResolver aQueryResolver) {
        this(aParent, aRefRelativeToParent, -1, aGroupSubscript, aQueryResolver);
    }

    /**
     * Binds to an existing property and then derives the list position from it through indexOf.
     * For an element linked under a list, indexOf reads the ancestor link's 0-based name and adds
     * 1.
     */
    LegacyPropertyAdapter(LegacyPageAdapter aParent, Property aResolvedProp, ClipboardQueryResolver aQueryResolver) {
        this(aParent, aResolvedProp, aQueryResolver, -1);
        mListSubscript = indexOf();
    }

    /**
     * Binds to an already resolved property. The reference is recomputed from the ancestor links
     * so later fallbacks to the fail-safe page can address it, and the dictionary info is taken
     * straight from the property's design-time node.
     */
    LegacyPropertyAdapter(LegacyPageAdapter aParent, Property aResolvedProp, ClipboardQueryResolver aQueryResolver,
                          int index) {
        mParent = aParent;
        mPageFactory = aParent.getPageFactory();
        mResolvedProperty = (PropertyInternal) aResolvedProp;
        mQueryResolver = aQueryResolver;
        // If getReference throws UnsupportedOperationException here, the reference stays empty and
        // the adapter relies on the bound property alone.
        try {
            mPropertyReference = getReference(aParent);
        } catch (UnsupportedOperationException e) {
        }
        mListSubscript = index;
        mResolvedInfo = (PropertyInfoAPI.I) mResolvedProperty.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
    }

    /**
     * Binds to a resolved property under a caller-supplied reference and index and skips the
     * reference derivation; getPropertyValue(int) uses it with an empty reference for list
     * elements it has just fetched or appended.
     */
    LegacyPropertyAdapter(LegacyPageAdapter aParent, Property aResolvedProp, String aPropertyReference,
                          ClipboardQueryResolver aQueryResolver, int aIndex) {
        mParent = aParent;
        mPageFactory = aParent.getPageFactory();
        mResolvedProperty = (PropertyInternal) aResolvedProp;
        mQueryResolver = aQueryResolver;
        mResolvedInfo = (PropertyInfoAPI.I) mResolvedProperty.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
        mPropertyReference = aPropertyReference;
        mListSubscript = aIndex;
    }

    /**
     * Core unbound constructor. updateReference runs first, so a plain name is stored in atomic
     * form and later resolved with the atomic resolver. The subscripts are stored as given and are
     * not validated here.
     */
    LegacyPropertyAdapter(LegacyPageAdapter aParent, String aRefRelativeToParent, int aListIndex, String aGroupSubscript,
                          ClipboardQueryResolver aQueryResolver) {
        updateReference(aRefRelativeToParent);
        mPageFactory = aParent.getPageFactory();
        mParent = aParent;
        mListSubscript = aListIndex;
        mGroupSubscript = aGroupSubscript;
        mQueryResolver = aQueryResolver;
    }

    /**
     * Lets the caller declare the reference atomic. When true, the string is stored verbatim and
     * skips the getNameIfAtomic check that updateReference would apply; when false,
     * updateReference may still find it atomic.
     */
    LegacyPropertyAdapter(LegacyPageAdapter aParent, String aRefRelativeToParent, boolean aIsAtomicReference,
                          ClipboardQueryResolver aQueryResolver) {
        mIsAtomicReference = aIsAtomicReference;
        if (mIsAtomicReference) {
            mPropertyReference = aRefRelativeToParent;
        } else {
            updateReference(aRefRelativeToParent);
        }
        mPageFactory = aParent.getPageFactory();
        mParent = aParent;
        mListSubscript = -1;
        mGroupSubscript = "";
        mQueryResolver = aQueryResolver;
    }

    /**
     * Reads the scalar without creating it and converts the raw value to its string form with
     * TypeUtils.anyToPega; a missing property or null value yields the empty string. The
     * conversion runs inside the parent's stringValueGetter, which receives the resolved scalar,
     * possibly null.
     */
    public String getStringValue(boolean aAvoidAutoChain) {
        try {
            ScalarInternal<?> sScalar = (ScalarInternal) getOrResolveProperty(ValueType.SCALAR);
            return mParent.stringValueGetter(sScalar, prop -> {
                Object val;
                // The composite data provider is read directly when autochaining is to be avoided,
                // or when the scalar has neither AUTOCHAIN design data nor a READ_TRACKER feature.
                // Otherwise prop.getValue() is used, so those features take part in the read.
                if (aAvoidAutoChain || !needToBeAutoChained(prop)) {
                    ScalarDataProvider<?> provider = prop == null ? null : prop.getCompositeDataProvider();
                    val = provider != null ? provider.getValue() : null;
                } else {
                    val = prop != null ? prop.getValue() : null;
                }
                return val == null ? "" : (String) TypeUtils.anyToPega(TypeUtils.getType(prop), val);
            });
        } catch (StacklessCannotResolveTopLevelPageException e) {
            return mParent.withTopLevelPageSupport(mPropertyReference,
                    (page, ref) -> page != null ? page.getProperty(ref).getStringValue(aAvoidAutoChain) : "");
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).getStringValue(aAvoidAutoChain);
            }
            throw e;
        }
    }

    /**
     * Decides whether getStringValue must read through getValue. It is true only for a non-null
     * scalar whose design-time node has AUTOCHAIN data or which carries READ_TRACKER.
     */
    private boolean needToBeAutoChained(ScalarInternal<?> prop) {
        return prop != null && (prop.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.AUTOCHAIN) != null ||
                prop.hasFeature(Feature.READ_TRACKER));
    }

    public PageFactory getPageFactory() {
        return mPageFactory;
    }

    /**
     * Unlike getPageValueIfPresent, this returns a page adapter for a missing page too. It creates
     * the page when the parent is writable, or builds a detached dummy when the parent is
     * read-only.
     */
    public ClipboardPage getPageValue() {
        try {
            return createPageAdapter(resolveOrCreatePage());
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).getPageValue();
            }
            throw e;
        }
    }

    /**
     * Resolves the page without creating it, then fills the gap. For a group element such as
     * reference .Addresses with subscript Home, the .Addresses container is looked up or created
     * (a dummy when the parent is read-only), and Home is fetched or created inside it (a dummy
     * when the container has READONLY). Without a group subscript, the page itself is created or
     * dummied.
     */
    private Page resolveOrCreatePage() {
        Page val = (Page) getOrResolveProperty(ValueType.PAGE);
        if (val == null) {
            if (!StringUtils.isBlank(mGroupSubscript)) {
                Page group = resolver().getPage(mPropertyReference, parent());
                if (group == null) {
                    if (!mParent.isReadOnly()) {
                        group = createChildPage();
                    } else {
                        group = createPageDummy();
                    }
                }
                if (group != null) {
                    val = group.getPage(mGroupSubscript);
                    if (val == null) {
                        if (!group.hasFeature(Feature.READONLY)) {
                            val = group.createPage(mGroupSubscript);
                        } else {
                            val = createPageDummy();
                        }
                    }
                }
            } else if (!mParent.isReadOnly()) {
                val = createChildPage();
            } else {
                val = createPageDummy();
            }
        }

        // The page, a dummy included, is cached as the resolved property, so later calls on this
        // adapter return the same object instead of building another.
        mResolvedProperty = (PropertyInternal)val;
        return val;
    }

    /**
     * Atomic references use the resolver shared through LegacyPageAdapter.gAtomicResolver;
     * compound ones use this adapter's resolver.
     */
    private ClipboardQueryResolver resolver() {
            return mIsAtomicReference ? LegacyPageAdapter.gAtomicResolver : mQueryResolver;
    }

    /**
     * Non-creating variant that returns null when the page is absent. Its fail-safe fallback calls
     * getPageValue on the fail-safe property.
     */
    public ClipboardPage getPageValueIfPresent() {
        try {
            Page val = (Page) getOrResolveProperty(ValueType.PAGE);
            if (val == null) {
                return null;
            }
            return createPageAdapter(val);
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).getPageValue();
            }
            throw e;
        }
    }

    /**
     * Returns the string form of the 1-based scalar-list element, with the STRING default for
     * missing or null values. As in getNativeValue(int, ...), index -1 or size+1 appends a new
     * element.
     */
    public String getStringValue(int aIndex) {
        return (String) getNativeValue(aIndex, ClipboardObject.DefaultValueForType.STRING);
    }

    public Object getObjectValue(int aIndex) {
        return getNativeValue(aIndex, ClipboardObject.DefaultValueForType.TYPE_JAVAOBJECT);
    }

    /**
     * Fetches the element with getOrAddScalarOnList, so an index of -1 or one past the end appends
     * a blank scalar before reading. A null value or a null conversion result yields the target
     * type's default.
     */
    private <T> Object getNativeValue(int aIndex, ClipboardObject.DefaultValueForType aTargetType) {
        ScalarInternal<T> scalrval = null;
        try {
            scalrval = getOrAddScalarOnList(aIndex);
            Object val = (scalrval == null) ? null : scalrval.getValue();
            if (val == null) {
                return aTargetType.getDefaultValue();
            }
            val = TypeUtils.getTypeSpecificValueForGet(aTargetType.getType(), val, TypeUtils.getType(scalrval));
            return val == null ? aTargetType.getDefaultValue() : val;
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).getStringValue(aIndex);
            }
            throw e;
        } catch (InvalidValueException e) {
            if (scalrval != null) {
                scalrval = new ScalarImpl<>(scalrval.getDataProvider(), Nulls.gNullFeatureMetadataTree,
                        scalrval.getRuntimeTree(), scalrval.getFeatureFactory(), null);
                Object value = scalrval.getValue();
                if (value != null) {
                    return TypeUtils.getTypeSpecificValueForGet(aTargetType.getType(), value, TypeUtils.getType(scalrval));
                } else {
                    return aTargetType.getDefaultValue();
                }
            }

            throw e;
        }
    }

    /**
     * Returns a page-list element by 1-based index; -1 or size+1 appends a new page (see
     * getOrAddPageOnList). For an unresolvable top-level page the call is retried on that page,
     * and the original exception is rethrown when no page is available.
     */
    public ClipboardPage getPageValue(int aIndex) {
        try {
            Page page = getOrAddPageOnList(aIndex);
            return createPageAdapter(page);
        } catch (StacklessCannotResolveTopLevelPageException e) {
            return mParent.withTopLevelPageSupport(mPropertyReference,
                    (page, ref) -> {
                        if (page == null) {
                            throw e;
                        } else {
                            return page.getProperty(ref).getPageValue(aIndex);
                        }
                    });
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).getPageValue(aIndex);
            }
            throw e;
        }
    }

    /**
     * Worked cases for a list of 3 pages: -1 becomes 4 and appends, 4 appends, and 2 returns the
     * existing second page. With no list, 1 or -1 creates the list with one page, while any other
     * index throws IndexOutOfBoundsException, with the zeroth-element message for 0 or below. The
     * list is read with the same 1-based index used for appending.
     */
    private Page getOrAddPageOnList(int aIndex) {
        int index = aIndex;
        ListInternal<Page> list = (ListInternal) getOrResolveProperty(ValueType.PAGELIST);

        if (index == -1) {
            index = (list == null) ? 1 : list.size() + 1;
        }
        Page page;
        if ((list == null && index == 1) || ((list != null) && (list.size() + 1 == index))) {
            page = addPage(index, list);
        } else {
            if (list == null) {
                String errorMessage = (0 >= aIndex) ?
                                      String.format("Invalid reference to the zeroth(0) element in list, %s. Lists start from 1.",
                                                    getReference()) :
                                      String.format("Invalid reference to element %d on list %s which has %d element(s)",
                                                    aIndex, getReference(), 0);
                throw new IndexOutOfBoundsException(errorMessage);
            }
            page = list.get(index);
        }
        return page;
    }

    /**
     * Applies the same append-or-read rule as getOrAddPageOnList to scalar lists: -1 or size+1
     * appends via addScalar. With no list only position 1 is allowed, and the error message
     * reports the absolute reference and a count of 0.
     */
    private<T> ScalarInternal<T> getOrAddScalarOnList(int aIndex) {
        int index = aIndex;
        ListInternal<Scalar<T>> list = (ListInternal) getOrResolveProperty(ValueType.SCALARLIST);

        if (index == -1) {
            index = (list == null) ? 1 : list.size() + 1;
        }

        ScalarInternal<T> scalrval;
        if ((list == null && index == 1) || ((list != null) && (list.size() + 1 == index))) {
            scalrval = addScalar(index, list);
        } else {
            if (list == null) {
                throw new IndexOutOfBoundsException(String.format("Invalid reference to element %d on list %s which has %d element(s)", index,
                                                                  getAbsoluteReference(), 0));
            }
            scalrval = (ScalarInternal) list.get(index);
        }
        return scalrval;
    }

    /**
     * The index computed here (-1 becomes size+1) is used only when no element was produced. For
     * string lists, Java object lists and page lists, createAdditionalRowifNeeded fetches or
     * appends the element, which is wrapped as a bound adapter. Other modes get an unbound adapter
     * carrying the index, which createPropertyAdapter rejects when it is 0.
     */
    public ClipboardProperty getPropertyValue(int aIndex) {
        int index = aIndex;
        try {
            PropertyInternal prop = getOrResolveProperty(ValueType.UNKNOWN);
            if (index == -1) {
                index = (prop == null) ? 1 : prop.size() + 1;
            }

            Property propElement = createAdditionalRowifNeeded(aIndex);
            if (propElement != null) {
                return createPropertyAdapter(mParent, propElement, "", mQueryResolver, aIndex);
            }

            return createPropertyAdapter(mParent, mPropertyReference, index, mQueryResolver);
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).getPropertyValue(aIndex);
            }

            return createPropertyAdapter(mParent, mPropertyReference, aIndex, mQueryResolver);
        }

    }

    /**
     * Creates the group's page if needed through getPageValue, then looks the subscript up on that
     * page adapter.
     */
    public ClipboardPage getPageValue(String aGroupSubscript) {
        return getPageValue().getPage(aGroupSubscript);
    }

    /**
     * Resolves the group's page without creating it and asks the resolver for the subscript's
     * dictionary info on that page: string or Java object modes give the scalar, page modes the
     * embedded page. When nothing is found, or the page is absent, an unbound adapter carrying the
     * group subscript is returned, and a later write through it can create the element.
     */
    public ClipboardProperty getPropertyValue(String aGroupSubscript) {
        try {
            PageInternal page = (PageInternal) getOrResolveProperty(ValueType.PAGE);
            PropertyInternal resolvedGroupElement = null;
            if (page != null) {
                ImmutablePropertyInfo info = resolver().getChildInfo(aGroupSubscript, page);
                if (info.isModeString() || info.isModeJavaObject()) {
                    resolvedGroupElement = page.getScalar(aGroupSubscript);
                } else if (info.isModePage()) {
                    resolvedGroupElement = page.getPage(aGroupSubscript);
                }
            }

            return resolvedGroupElement != null ?
                   createPropertyAdapter(mParent, resolvedGroupElement, mQueryResolver) :
                   createPropertyAdapter(mParent, mPropertyReference, aGroupSubscript, mQueryResolver);
        } catch (UnsupportedOperationException e) {
            // A rejected call without a fail-safe page also falls back to that unbound
            // group-element adapter instead of throwing.
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).getPropertyValue(aGroupSubscript);
            }
            return createPropertyAdapter(mParent, mPropertyReference, aGroupSubscript, mQueryResolver);
        }
    }

    /**
     * Goes through getPageValue, so reading a missing group element still creates its container
     * page, or a dummy on a read-only parent.
     */
    public String getStringValue(String aGroupSubscript) {
        return getPageValue().getString(aGroupSubscript);
    }

    /**
     * Also creates the container page if missing, then returns the raw value stored under the
     * subscript without converting it.
     */
    public Object getObjectValue(String aGroupSubscript) {
        try {
            Page page = resolveOrCreatePage();
            if (page == null) {
                return null;
            }
            return page.getScalarValue(aGroupSubscript);
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).getObjectValue(aGroupSubscript);
            }
            throw e;
        }
    }

    /**
     * Derivation order: the cached info; else the bound property's DICTIONARY data; else default
     * info inferred from the value type (UNKNOWN when unbound, so the resolver's child info for
     * the reference is used). The result is adjusted for code-list classes and for list or group
     * elements, replaced by UNKNOWNINFO for the type's mode when still unknown, and cached. This
     * method does not resolve the property itself.
     */
    public PropertyInfoAPI.I getPropertyInfo() {
        if (mResolvedInfo != null) {
            return mResolvedInfo;
        }

        PropertyInfoAPI.I info = null;
        ValueType type = ValueType.UNKNOWN;
        if (mResolvedProperty != null) {
            info = (PropertyInfoAPI.I) mResolvedProperty.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
            type = mResolvedProperty.type();
        }
        if (info == null) {
            try {
                info = inferModeFromDataProvider(type);
            } catch (UnsupportedOperationException e) {
                return mParent.withTopLevelPageSupport(mPropertyReference,
                        (page, ref) -> page == null ? ImmutableInfos.UNKNOWNINFO :
                                ((ClipboardPropertyAPI) page.getProperty(ref)).getPropertyInfo());
            }
        }

        if (info != null) {
            info = checkCodePegaListCases(info);
        }

        if (info == null || info.isModeUnknown()) {
            info = (PropertyInfoAPI.I)DesignTimeTreeImpl.UNKNOWNINFO(type.getMode());
        }

        // Once cached, getMode and getType keep answering from this info until setEntryCode,
        // setPropertyInfo, setMode or a later resolution through fixResolvedInfo replaces it.
        mResolvedInfo = info;
        return info;
    }

    /**
     * For a known value type, returns ComplexQueryResolver's default info for that type. Otherwise
     * asks the resolver for the child info of the reference on the parent page; a bound adapter
     * with a blank reference uses its ancestor link name instead.
     */
    private PropertyInfoAPI.I inferModeFromDataProvider(ValueType type) {
        PropertyInfoAPI.I info;
        if (type != ValueType.UNKNOWN) {
            info = (PropertyInfoAPI.I) ComplexQueryResolver.getDefaultInfoForType(type);
        } else {
            if (mResolvedProperty != null && StringUtils.isBlank(mPropertyReference)) {
                AncestorLinkInfo linkInfo = mResolvedProperty.getAncestorLinkInfo();
                info = (PropertyInfoAPI.I) resolver().getChildInfo(linkInfo != null ? linkInfo.getName() : mPropertyReference, parent());
            } else {
                info = (PropertyInfoAPI.I) resolver().getChildInfo(mPropertyReference, parent());
            }
        }
        return info;
    }

    /**
     * When the embedded class is the code-list marker recognised by
     * ComplexQueryResolver.isCodePegaList, the real class is read from the parent page, and the
     * dictionary's default info for the same mode and that class replaces the original. Otherwise
     * the element adjustment in getInfoIfElement applies.
     */
    private PropertyInfoAPI.I checkCodePegaListCases(PropertyInfoAPI.I info) {
        String embedClass = info.getEmbeddedPageClass();
        if (ComplexQueryResolver.isCodePegaList(embedClass)) {
            embedClass = ComplexQueryResolver.getClassInfoFromParent(info, parent());
            return getDictionary().getDefaultInfoForMode(info.getMode(), embedClass);
        } else {
            return getInfoIfElement(info);
        }
    }

    private EngineDictionary.I getDictionary() {
        return (EngineDictionary.I) parent().getFeatureFactory().getDictionary();
    }

    /**
     * Turns a list or group definition into the definition of one element when this adapter
     * addresses an element; that check runs without resolving. Example: .Items(2) on a page list
     * whose class getClassInfoFromParent reports as X yields default Page ('S') info for X. Any
     * definition with a non-blank class also maps to 'S', and a string list without a class yields
     * default String ('s') info keyed by its type character. A class of "-" counts as none.
     */
    private PropertyInfoAPI.I getInfoIfElement(PropertyInfoAPI.I info) {
        if (info != null && isPotentialElement() && (isListElement(true) || isGroupElement(true))) {
            String classEmbedded = ComplexQueryResolver.getClassInfoFromParent(info, parent());
            if ("-".equals(classEmbedded)) {
                classEmbedded = "";
            }

            if (info.isModePageList() || !StringUtils.isBlank(classEmbedded)) {
                return getDictionary().getDefaultInfoForMode('S', classEmbedded);
            } else if (info.isModeStringList()) {
                return getDictionary().getDefaultInfoForMode('s', String.valueOf(info.getType()));
            }
        }

        return info;
    }

    /**
     * Cheap syntactic test used before the element checks. It is true with a list subscript of 0
     * or more, a non-blank group subscript, or a reference ending in ')' such as .Items(3); .Items
     * alone gives false.
     */
    private boolean isPotentialElement() {
        if (mListSubscript < 0 && StringUtils.isBlank(mGroupSubscript) &&
                (StringUtils.isBlank(mPropertyReference) ||
                        mPropertyReference.charAt(mPropertyReference.length() - 1) != ')')) {
            return false;
        }
        return true;
    }

    /**
     * Returns the type character from the dictionary info, or '?' when none is available.
     */
    public char getType() {
        try {
            ImmutablePropertyInfo info = getPropertyInfo();
            return info != null ? info.getType() : '?';
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).getType();
            }
            throw e;
        }
    }

    /**
     * List elements have no name of their own and return the empty string. Otherwise the ancestor
     * link name of a bound property wins, then the part after the last dot of the reference:
     * .Customer.Address gives Address, and a plain Address is returned as is. A group element
     * built from reference .Addresses reports Addresses, not its subscript.
     */
    public String getName() {
        if (isListElement(true)) {
            return "";
        }
        if (mResolvedProperty != null && mResolvedProperty.getAncestorLinkInfo() != null) {
            return mResolvedProperty.getAncestorLinkInfo().getName();
        }

        if (mPropertyReference != null) {
            int dotPosition = mPropertyReference.lastIndexOf('.');
            if (dotPosition >= 0) {
                return mPropertyReference.substring(dotPosition + 1);
            } else {
                return mPropertyReference;
            }
        } else {
            return "";
        }
    }

    /**
     * Answers from the cached info when present; otherwise getPropertyInfo derives the info and
     * caches it.
     */
    public char getMode() {
        if (mResolvedInfo != null) {
            return mResolvedInfo.getMode();
        } else {
            ImmutablePropertyInfo info = getPropertyInfo();
            return info != null ? info.getMode() : '?';
        }
    }

    /**
     * Returns 0 when no info is available.
     */
    public int getMaxLength() {
        ImmutablePropertyInfo info = getPropertyInfo();
        return info != null ? getPropertyInfo().getMaxLength() : 0;
    }

    public boolean setValue(Object aValue) {
        return setValue(aValue, false);
    }

    /**
     * Dispatches by value kind. Page adapters replace the page's content; properties are copied
     * through setValue(ClipboardProperty); anything else is stored as a scalar. Only the scalar
     * branch retries on the fail-safe page here.
     */
    public boolean setValue(Object aValue, boolean aAvoidChangeTracking) {
        if (aValue instanceof ClipboardPageAPI) {
            return setValue((ClipboardPage) aValue, aAvoidChangeTracking);
        } else if (aValue instanceof ClipboardProperty) {
            return setValue((ClipboardProperty) aValue);
        } else {
            try {
                return setScalarValue(aValue);
            } catch (UnsupportedOperationException e) {
                if (mParent.getFailSafePage() != null) {
                    return mParent.getFailSafePage().getProperty(getRef()).setValue(aValue);
                }
                throw e;
            }
        }
    }

    /**
     * A null value returns false without resolving or creating anything. Otherwise the scalar is
     * resolved, created when missing, given the value and stripped of its messages, and true is
     * returned.
     */
    private <T> boolean setScalarValue(T aValue) {
        if (aValue == null) {
            return false;
        }
        Scalar<Object> prop = (Scalar<Object>) getOrResolveProperty(ValueType.SCALAR, true);
        prop.setValue(aValue);
        clearMessagesIfPresent(prop);
        return true;
    }

    /**
     * Setting a value clears the scalar's messages when it carries the MESSAGES feature; scalars
     * without it are left alone.
     */
    private static void clearMessagesIfPresent(Scalar<Object> prop) {
        if (!prop.hasFeature(Feature.MESSAGES)) {
            return;
        }

        final MessagingFeature mf = (MessagingFeature) prop.getFeature(Feature.MESSAGES);
        mf.clearMessages();
    }

    /**
     * Resolves or creates the target page, empties it and repopulates it from the legacy page
     * through the adapter factory. The existing page object is kept rather than replaced.
     */
    boolean setValue(ClipboardPage page, boolean aAvoidChangeTracking) {
        try {
            final PageInternal existingPage = (PageInternal) getOrResolveProperty(ValueType.PAGE, true);
            existingPage.clear();
            mParent.getAdapterFactory().populatePageUsingLegacyPage(existingPage, page, false, false, existingPage.getRuntimeTree());
            mResolvedProperty = existingPage;
            return true;
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).setValue(page);
            }
            throw e;
        }
    }

    /**
     * Iterates by mode. Page lists, string lists and Java object lists yield one element adapter
     * per 1-based position; pages and groups yield the values of the page adapter, creating the
     * page if needed. Other modes go to the fail-safe page when there is one, and otherwise
     * produce an empty iterator.
     */
    public Iterator iterator() {
        try {
            char mode = getMode();
            if (mode == 'L') {
                ListImpl<Page> pageList = (ListImpl<Page>) getOrResolveProperty(ValueType.PAGELIST);
                return getPropertyListIterator((ListImpl<Page>) pageList);
            } else if (mode == 'l' || mode == 'o') {
                ListImpl<Scalar> scalarList = (ListImpl<Scalar>) getOrResolveProperty(ValueType.SCALARLIST);
                return getPropertyListIterator((ListImpl<Scalar>) scalarList);
            } else if (mode == 'S' || mode == 'g' || mode == 'G' || mode == 'O') {
                return getPageValue().values().iterator();
            } else if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).iterator();
            }
        } catch (StacklessCannotResolveTopLevelPageException e) {
            return mParent.withTopLevelPageSupport(mPropertyReference,
                    (page, ref) -> page == null ? Collections.emptyIterator() : page.getProperty(ref).iterator());
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).iterator();
            }
            throw e;
        }

        return Collections.emptyIterator();
    }

    /**
     * The group modes are String Group ('g'), Page Group ('G') and Java Object Group ('O'); isPage
     * counts the same three as pages as well.
     */
    public boolean isGroup() {
        char mode = getMode();
        return mode == 'g' || mode == 'G' || mode == 'O';
    }

    /**
     * The list modes are String List, Page List, Java Object List and Java Property List.
     */
    public boolean isList() {
        char theMode = getMode();
        return theMode == 'l' || theMode == 'L' || theMode == 'o' || theMode == 'y';
    }

    public boolean isPage() {
        char theMode = getMode();
        return theMode == 'S' || theMode == 'g' || theMode == 'G' || theMode == 'O';
    }

    /**
     * Only the String mode counts. A Java Object ('J') is not a scalar here, and isString gives
     * the same answer as this method.
     */
    public boolean isScalar() {
        return getMode() == 's';
    }

    public boolean isJavaObject() {
        return getMode() == 'J';
    }

    public String getStringValue() {
        return getStringValue(false);
    }

    /**
     * A bound property with ANCESTORLINK reports the link's full reference. Otherwise the own part
     * from thisPropRef is joined to the parent's link reference, with a dot added only when the
     * own part lacks a leading one: parent Work with .Items(2) gives Work.Items(2), and with Name
     * gives Work.Name. Without a parent link, the own part is returned alone.
     */
    public String getReference() {
        if ((null != mResolvedProperty) && mResolvedProperty.hasFeature(Feature.ANCESTORLINK)) {
            AncestorLinkFeature parentfeature = (AncestorLinkFeature) mResolvedProperty.getFeature(Feature.ANCESTORLINK);
            return parentfeature.getReference();
        }

        String thisRef = thisPropRef();
        if (parent().hasFeature(Feature.ANCESTORLINK)) {
            AncestorLinkFeature parentfeature = (AncestorLinkFeature) parent().getFeature(Feature.ANCESTORLINK);
            String ref = parentfeature.getReference();
            return thisRef.startsWith(".") ? StringUtils.concat(0, ref,  thisRef) : StringUtils.concat(0, ref,  ".", thisRef);
        }
        return thisRef;
    }

    /**
     * Builds the relative reference including subscripts: .Addresses with group Home gives
     * .Addresses(Home), and .Items with list position 3 gives .Items(3). A list position of 0 or
     * less, or a blank reference, leaves the reference unchanged.
     */
    private String thisPropRef() {
        String thisRef = "";
        if (!StringUtils.isBlank(mGroupSubscript)) {
            thisRef = StringUtils.concat(0, mPropertyReference, "(", mGroupSubscript, ")");
        } else {
            if (mListSubscript > 0 && !StringUtils.isBlank(mPropertyReference)) {
                thisRef = StringUtils.concat(0, mPropertyReference, "(", String.valueOf(mListSubscript), ")");
            } else {
                thisRef = mPropertyReference;
            }
        }
        return thisRef;
    }

    public char checkMode() {
        return getMode();
    }

    public boolean isListElement() {
        return isListElement(false);
    }

    public boolean isGroupElement() {
        return isGroupElement(false);
    }

    /**
     * A stored list subscript answers at once. Otherwise the property counts as a list element
     * when its ancestor link's parent is a list. Passing true inspects only the cached property,
     * which keeps getPropertyInfo from re-entering getOrResolveProperty, since resolving an
     * UNKNOWN type can itself reach getPropertyInfo through inferValueType and getMode.
     */
    public boolean isListElement(boolean aAvoidResolve) {
        try {
            if (mListSubscript >= 0) {
                return true;
            }

            PropertyInternal prop = aAvoidResolve ? mResolvedProperty : getOrResolveProperty(ValueType.UNKNOWN);
            if (prop == null) {
                return false;
            }

            AncestorLinkInfo info = prop.getAncestorLinkInfo();
            if (info == null || !(info.getParent() instanceof ListInternal)) {
                return false;
            }

            return true;
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return ((ClipboardPropertyAPI) (mParent.getFailSafePage().getProperty(
                        getRef()))).isListElement();
            }
            throw e;
        }
    }

    /**
     * A stored group subscript answers at once. Otherwise the property must hang under a page
     * whose dictionary info has a group mode. The aAvoidResolve flag serves the same purpose as in
     * isListElement.
     */
    public boolean isGroupElement(boolean aAvoidResolve) {
        if (!StringUtils.isBlank(mGroupSubscript)) {
            return true;
        }

        try {
            PropertyInternal prop = aAvoidResolve ? mResolvedProperty : getOrResolveProperty(ValueType.UNKNOWN);
            if (prop == null) {
                return false;
            }

            AncestorLinkInfo f = prop.getAncestorLinkInfo();
            if (f == null || !(f.getParent() instanceof PageInternal)) {
                return false;
            }

            ImmutablePropertyInfo info = (ImmutablePropertyInfo) ((PageInternal) f.getParent()).getDesignTimeTree().getNodeInfo()
                    .getFeatureData(Feature.DICTIONARY);
            return (null != info) && (info.isModeGroup());
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return (mParent.getFailSafePage().getProperty(getRef())).isGroupElement();
            }
            throw e;
        }
    }

    public boolean isString() {
        return isScalar();
    }

    public boolean isUnknown() {
        return getMode() == '?';
    }

    /**
     * Readable mode names used in WrongModeException messages; '?' and any unlisted character fall
     * through to Unknown.
     */
    public String getModeName() {
        switch (getMode()) {
            case 's':
                return "String";
            case 'S':
                return "Page";
            case 'l':
                return "String List";
            case 'o':
                return "Java Object List";
            case 'y':
                return "Java Property List";
            case 'L':
                return "Page List";
            case 'J':
                return "Java Object";
            case 'r':
                return "Java Property";
            case 'g':
                return "String Group";
            case 'G':
                return "Page Group";
            case 'O':
                return "Java Object Group";
            case 'u':
                return "List of Unknowns";
            case 'U':
                return "Group of Unknowns";
            case '?':
        }

        return "Unknown";
    }

    /**
     * Resolves without creating; a missing property, or one without the MESSAGES feature, reports
     * no messages.
     */
    public boolean hasMessages() {
        try {
            Property prop = getOrResolveProperty(ValueType.UNKNOWN);
            if (prop == null || !prop.hasFeature(Feature.MESSAGES)) {
                return false;
            }

            MessagingFeature messages = (MessagingFeature) prop.getFeature(Feature.MESSAGES);
            return messages.hasMessages();
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return ((ClipboardPropertyAPI) (mParent.getFailSafePage().getProperty(getRef()))).hasMessages();
            }
            throw e;
        }
    }

    /**
     * Returns null, not an empty list, when there is no property or no MESSAGES feature;
     * getRawMessages, getMessages and getMessageCount all check for that.
     */
    public List getMessageList() {
        try {
            Property prop = getOrResolveProperty(ValueType.UNKNOWN);
            if (prop == null || !prop.hasFeature(Feature.MESSAGES)) {
                return null;
            }

            MessagingFeature messages = (MessagingFeature) prop.getFeature(Feature.MESSAGES);
            return messages.getMessages();
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return ((ClipboardPropertyAPI) (mParent.getFailSafePage().getProperty(getRef())))
                        .getMessageList();
            }
            throw e;
        }
    }

    /**
     * Formats the message list with ClipboardUtilities.messageListToString, passing false as its
     * flag; getMessages differs only in passing true.
     */
    public String getRawMessages() {
        List messages = getMessageList();
        if ((messages != null) && !messages.isEmpty()) {
            return ClipboardUtilities.messageListToString(messages, false);
        }
        return "";
    }

    /**
     * All message overloads funnel into the four-argument addMessageWithKey, passing null for the
     * parts they lack.
     */
    public void addMessage(String aMsgDescr) {
        addMessageWithKey(null, aMsgDescr, null, null);
    }

    public void addMessage(String aMsgDescr, String aFieldName) {
        addMessageWithKey(null, aMsgDescr, aFieldName, null);
    }

    public void addMessageWithKey(String aMsgDescr, String aPzInsKey) {
        addMessageWithKey(null, aMsgDescr, null, aPzInsKey);
    }

    public void addMessage(String aSourceId, String aMsgDescr, String aPropName) {
        addMessageWithKey(aSourceId, aMsgDescr, aPropName, null);
    }

    public void addMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey) {
        addMessageWithKey(null, aMsgDescr, aFieldName, aPzInsKey);
    }

    @Override
    public void addMessageWithKey(String aSourceId, String aMsgDescr, String aFieldName, String aPzInsKey) {
        try {
            Property prop = getOrResolveProperty(ValueType.UNKNOWN, true, true);
            if (prop != null) {
                try {
                    MessagingFeatureImpl messages = (MessagingFeatureImpl) prop.getFeature(Feature.MESSAGES);
                    messages.addMessage(aSourceId, aMsgDescr, aFieldName, aPzInsKey, getParentPage().getClassName());
                } catch (UnsupportedFeatureException e) {
                    throw new UnsupportedClipboardOperationException(
                            "Messaging feature not enabled on " + getReference());
                }
            }
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                ((ClipboardPropertyAPI) (mParent.getFailSafePage().getProperty(getRef())))
                        .addMessageWithKey(aSourceId, aMsgDescr, aFieldName, aPzInsKey);
                return;
            }
            throw e;
        }
    }

    public String getMessages() {
        List messages = getMessageList();
        if ((messages != null) && !messages.isEmpty()) {
            return ClipboardUtilities.messageListToString(messages, true);
        }
        return "";
    }

    public int getMessageCount() {
        List<String[]> list = getMessageList();
        return list == null ? 0 : getMessageList().size();
    }

    @Override
    public void clearMessages() {
        try {
            Property prop = getOrResolveProperty(ValueType.UNKNOWN);
            if ((prop != null) && prop.hasFeature(Feature.MESSAGES)) {
                MessagingFeatureImpl messages = (MessagingFeatureImpl) prop.getFeature(Feature.MESSAGES);
                messages.clearEmbeddedMessages();
            }
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                mParent.getFailSafePage().getProperty(getRef()).clearMessages();
                return;
            }
            throw e;
        }
    }

    /**
     * Removes only the first message whose source id (the first element of each entry) equals
     * aSourceId, and reports whether one was removed. It works on the list returned by
     * getMessagesList and has no fail-safe fallback.
     */
    public boolean clearMessage(String aSourceId) {
        List<String[]> messages = getMessagesList();
        if ((messages == null) || messages.isEmpty()) {
            return false;
        }

        Iterator<String[]> iter = messages.iterator();
        while (iter.hasNext()) {
            String[] mess = iter.next();
            if ((mess[0] != null) && mess[0].equals(aSourceId)) {
                iter.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike getMessageList, this reads getMessagesList from the feature, whose String[] entries
     * hold the source id first, and makes no fail-safe retry.
     */
    private List<String[]> getMessagesList() {
        Property prop = getOrResolveProperty(ValueType.UNKNOWN);
        if ((prop == null) || !prop.hasFeature(Feature.MESSAGES)) {
            return null;
        }
        MessagingFeature messages = (MessagingFeature) prop.getFeature(Feature.MESSAGES);
        return messages.getMessagesList();
    }

    /**
     * Removes every message whose source id starts with aSourceIdMustStart and starts with none of
     * the aSourceIdDoesntStart prefixes; a null exclusion array excludes nothing. Example: ids
     * Val.A, Val.B and Other with must-start Val. and excluded Val.B remove only Val.A. Entries
     * with a null source id are kept.
     */
    public boolean clearMessage(String aSourceIdMustStart, String[] aSourceIdDoesntStart) {
        List<String[]> messages = getMessagesList();
        if ((messages == null) || messages.isEmpty()) {
            return false;
        }

        boolean deletedAtLeastOneMessage = false;
        List<Integer> messagesToRemove = new ArrayList<>(messages.size());
        for (int i = 0; i < messages.size(); i++) {
            String[] currentDescr = (String[]) messages.get(i);
            if ((currentDescr[0] != null) && currentDescr[0].startsWith(aSourceIdMustStart)) {
                boolean matchesAtLeastOne = false;
                if (aSourceIdDoesntStart != null) {
                    for (int j = 0; (!matchesAtLeastOne) && (j < aSourceIdDoesntStart.length); j++) {
                        matchesAtLeastOne = currentDescr[0].startsWith(aSourceIdDoesntStart[j]);
                    }
                }

                if (!matchesAtLeastOne) {
                    messagesToRemove.add(Integer.valueOf(i));
                }
            }
        }

        // as we delete from bottom up ensures indexes don't change after deletion
        Collections.sort(messagesToRemove, Collections.reverseOrder());
        for (int indexOfMessageToRemove : messagesToRemove) {
            // The loop variable is an int, so this calls remove(int) by position rather than
            // remove(Object) with a boxed Integer.
            messages.remove(indexOfMessageToRemove);
            deletedAtLeastOneMessage = true;
        }

        return deletedAtLeastOneMessage;
    }

    /**
     * Size depends on mode: the element count for page and string lists, the child count for pages
     * and groups, and for a String the length of its value's string form ("abc" gives 3; an empty
     * or missing value gives 0). Other modes ask the fail-safe page or return 0.
     */
    public int size() {
        try {
            switch (getMode()) {
                case 'L': {
                    ListInternal<Page> list = (ListInternal<Page>) getOrResolveProperty(ValueType.PAGELIST);
                    return list == null ? 0 : list.size();
                }
                case 'l': {
                    ListInternal<Scalar> slist = (ListInternal<Scalar>) getOrResolveProperty(ValueType.SCALARLIST);
                    return slist == null ? 0 : slist.size();
                }
                case 'g':
                case 'G':
                case 'O':
                case 'S':
                    Page page = (Page) getOrResolveProperty(ValueType.PAGE);
                    return page == null ? 0 : page.size();
                case 's': {
                    ScalarInternal sScalar = (ScalarInternal) getOrResolveProperty(ValueType.SCALAR);
                    return mParent.stringValueGetter(sScalar,
                            prop -> prop != null && !prop.isEmpty() ? prop.getValue().toString().length() : 0);
                }
                default:
                    if (mParent.getFailSafePage() != null) {
                        return mParent.getFailSafePage().getProperty(getRef()).size();
                    }
                    break;
            }
            return 0;
        } catch (StacklessCannotResolveTopLevelPageException e) {
            // The lambda's result comes back through withTopLevelPageSupport and is cast to
            // Integer here; no top-level page gives 0.
            return (Integer) mParent.withTopLevelPageSupport(mPropertyReference,
                    (page, ref) -> page == null ? 0 : page.getProperty(ref).size());
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).size();
            }
            throw e;
        }
    }

    /**
     * Returns the 1-based position. A positive stored subscript wins. A bound property under a
     * list uses its ancestor link name, a 0-based position, so name 2 gives 3, while a non-numeric
     * name or a non-list parent gives -1. Otherwise the pool parses the reference, .Items(4)
     * giving 4, and a reference without subscripts throws WrongModeException; no pool or no
     * reference gives -1.
     */
    public int indexOf() {
        if (mListSubscript > 0) {
            return mListSubscript;
        }
        if (mResolvedProperty != null && mResolvedProperty.hasFeature(Feature.ANCESTORLINK)) {
            try {
                AncestorLinkFeature f = (AncestorLinkFeature) mResolvedProperty.getFeature(Feature.ANCESTORLINK);
                if (!(f.getParent() instanceof ListInternal)) {
                    return -1;
                }

                return Integer.parseInt(f.getName()) + 1;
            } catch (NumberFormatException e) {
                return -1;
            }
        } else if (!StringUtils.isBlank(mPropertyReference)) {
            PropertyReferencePool.StaticI pool = mQueryResolver.getReferencePool();

            if (pool != null) {
                PropertyReference.I ref = pool.get(mPropertyReference);
                if (!ref.hasSubscripts()) {
                    throw new WrongModeException("Cannot get index of nonListProperty: \"" + ref + "\"");
                }
                return ref.getSubscriptInt(ref.size() - 1);
            }
            return -1;
        } else {
            return -1;
        }

    }

    /**
     * Returns values by requested mode. Page and group modes return the page adapter, creating the
     * page when missing; String returns the string form; Java Object returns the native object.
     * Every other mode throws InvalidParameterException.
     */
    public Object getValue(char aMode, boolean aAvoidAutoChain) {
        switch (aMode) {
            case 'S':
            case 'G':
            case 'O':
            case 'g':
                return getPageValue();
            case 's':
                return getStringValue(aAvoidAutoChain);
            case 'J':
                return getNativeValue(aAvoidAutoChain, ClipboardObject.DefaultValueForType.TYPE_JAVAOBJECT);
        }

        throw new InvalidParameterException("aMode", getClass().getName(), "getValue(char)",
                "invalid mode '" + getMode() + "'.  Only JavaObject, String, or Page is allowed");
    }

    public Object getValue(char aCheckMode) {
        return getValue(aCheckMode, false);
    }

    public HashStringMap getmRuntimeQualifierMap() {
        return null;
    }

    public boolean isBad() {
        return false;
    }

    public boolean isVirtualProperty() {
        return false;
    }

    public boolean isLightweight() {
        return false;
    }

    public Object remove(int aIndex) {
        return remove(aIndex, true, false);
    }

    /**
     * Treats the resolved property as a list and removes the element at aIndex; a missing property
     * returns null. With aOverrideReadOnly on a read-only list, READONLY is removed for the
     * removal and added back in the finally block, so the flag is restored even when remove
     * throws. The return value of removeFeatures replaces the local reference before the removal.
     */
    public Object remove(int aIndex, boolean aTrackChange, boolean aOverrideReadOnly) {
        try {
            ListInternal<?> listProperty = (ListInternal<?>) getOrResolveProperty(ValueType.UNKNOWN);
            if (listProperty == null) {
                return null;
            }

            boolean removeAndApplyReadOnlyFeature = aOverrideReadOnly && isReadOnly();
            try {
                if (removeAndApplyReadOnlyFeature) {
                    listProperty = (ListInternal<?>) listProperty.removeFeatures(Feature.READONLY);
                }
                return listProperty.remove(aIndex);
            } finally {
                if (removeAndApplyReadOnlyFeature) {
                    listProperty.addFeatures(Feature.READONLY);
                }
            }
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).remove(aIndex);
            }
            throw e;
        }
    }

    /**
     * Looks up new info by entry code only when no info is cached or the cached entry code
     * differs; aEntryCode must not be null.
     */
    public void setEntryCode(String aEntryCode) {
        if (mResolvedInfo == null || !aEntryCode.equals(mResolvedInfo.getEntryCode())) {
            FeatureFactory f = parent().getFeatureFactory();
            EngineDictionary.I dict = (EngineDictionary.I) f.getDictionary();
            mResolvedInfo = dict.getInfoUsingEntryCode(aEntryCode);
        }
    }

    public void lookupDictionaryDefinition() {
    }

    public String getTypeName() {
        return TypeUtils.getTypeName(getPropertyInfo().getType());
    }

    /**
     * Tests the READONLY bit in the runtime node's combined feature mask; a missing property
     * counts as writable.
     */
    public boolean isReadOnly() {
        try {
            PropertyInternal prop = getOrResolveProperty(ValueType.UNKNOWN);
            if (prop == null) {
                return false;
            }

            return (prop.getRuntimeTree().getNodeInfo().getFeaturesCombination() & Feature.READONLY.featureID()) ==
                    Feature.READONLY.featureID();
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).isReadOnly();
            }
            throw e;
        }

    }

    public Object getObjectValue() {
        return getNativeValue(false, ClipboardObject.DefaultValueForType.TYPE_JAVAOBJECT);
    }

    /**
     * Converts the scalar to Boolean, returning the BOOLEAN default when the scalar or its value
     * is missing.
     */
    public boolean toBoolean() {
        return (Boolean) getNativeValue(false, ClipboardObject.DefaultValueForType.BOOLEAN);
    }

    public boolean toBoolean(PegaAPI aPega) {
        return toBoolean();
    }

    /**
     * Performs the same conversion, but aDefault replaces the type's default for a missing
     * property, a null value or a null conversion result.
     */
    public boolean toBoolean(boolean aDefault) {
        return (Boolean) getNativePrivate(false, ClipboardObject.DefaultValueForType.BOOLEAN.getType(), aDefault, ClipboardObject.DefaultValueForType.BOOLEAN);
    }

    public Date toDate() {
        return (Date) getNativeValue(false, ClipboardObject.DefaultValueForType.DATE);
    }

    public Date toDate(PegaAPI aPega) {
        return toDate();
    }

    public double toDouble() {
        return (Double) getNativeValue(false, ClipboardObject.DefaultValueForType.DOUBLE);
    }

    public double toDouble(PegaAPI aPega) {
        return toDouble();
    }

    public BigDecimal toBigDecimal() {
        return (BigDecimal) getNativeValue(false, ClipboardObject.DefaultValueForType.BIGDECIMAL);
    }

    public BigDecimal toBigDecimal(PegaAPI aPega) {
        return toBigDecimal();
    }

    public int toInteger() {
        return (Integer) getNativeValue(false, ClipboardObject.DefaultValueForType.INTEGER);
    }

    public int toInteger(PegaAPI aPega) {
        return toInteger();
    }

    public String toString(PegaAPI aPega) {
        return (String) getNativeValue(false, ClipboardObject.DefaultValueForType.STRING);
    }

    public Object getNativeValue(boolean aAvoidAutoChain, ClipboardObject.DefaultValueForType aTargetType) {
        return getNativePrivate(aAvoidAutoChain, aTargetType.getType(), aTargetType.getDefaultValue(), aTargetType);
    }

    /**
     * Resolves the scalar without creating it. When asked to avoid autochaining on a scalar that
     * has AUTOCHAIN, the feature is removed for the read and restored in the finally block, so a
     * failing read still puts it back. Conversion to aType goes through
     * TypeUtils.getTypeSpecificValueForGet.
     */
    private Object getNativePrivate(boolean aAvoidAutoChain, char aType, Object aDefaultValue,
                                    ClipboardObject.DefaultValueForType aTargetType) {
        try {
            ScalarInternal<?> scalar = (ScalarInternal) getOrResolveProperty(ValueType.SCALAR);
            if (scalar == null) {
                return aDefaultValue;
            }

            final boolean isAutochainEnabled = scalar.hasFeature(Feature.AUTOCHAIN);
            try {
                if (isAutochainEnabled && aAvoidAutoChain) {
                    scalar.removeFeatures(Feature.AUTOCHAIN);
                }
                Object value = scalar.getValue();
                if (value == null) {
                    return aDefaultValue;
                }

                value = TypeUtils.getTypeSpecificValueForGet(aType, value, TypeUtils.getType(scalar));
                return value == null ? aDefaultValue : value;
            } finally {
                if (isAutochainEnabled && aAvoidAutoChain) {
                    scalar.addFeatures(Feature.AUTOCHAIN);
                }
            }
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef()))
                        .getNativeValue(aAvoidAutoChain, aTargetType);
            }
            throw e;
        }
    }

    public Iterator iterator(boolean aAvoidExpand) {
        return iterator();
    }

    public boolean hasAttrError() {
        return hasMessages();
    }

    public boolean hasAttrIncompatible() {
        return false;
    }

    public boolean hasAttrProtected() {
        return false;
    }

    public boolean hasAttrUndefined() {
        return false;
    }

    /**
     * Resolves with the read-only bypass, creating the property when its reference is not atomic.
     * A missing list or group element maps to an unbound adapter on the list or group property
     * itself, with subscripts dropped; any other missing property defers to the parent adapter. A
     * present property returns its link's parent property, unless that is a top-level page, in
     * which case null is returned.
     */
    public ClipboardProperty getParentProperty() {
        try {
            Property prop = getOrResolveProperty(ValueType.UNKNOWN, (ComplexQueryResolver.getNameIfAtomic(mPropertyReference) == null),
                                                 true);
            if (prop == null) {
                if (mListSubscript >= 0 || !StringUtils.isBlank(mGroupSubscript)) {
                    return createPropertyAdapter(mParent, mPropertyReference, -1, mQueryResolver);
                } else {
                    return mParent.getParentProperty();
                }
            }

            try {
                AncestorLinkFeature link = (AncestorLinkFeature) prop.getFeature(Feature.ANCESTORLINK);
                final Property parent = link.getParentProperty();
                if ((parent != null) && isNotTopLevelPage(parent)) {
                    return createPropertyAdapter(mParent, parent, mQueryResolver);
                }
                return null;
            } catch (UnsupportedFeatureException e) {
                throw new UnsupportedClipboardOperationException("Messaging feature not enabled " + getReference());
            }
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).getParentProperty();
            }
            throw e;
        }
    }

    /**
     * A page counts as top-level when its own link has no parent or its parent is a PageDirectory.
     */
    private boolean isNotTopLevelPage(Property aParent) {
        try {
            AncestorLinkFeature link = (AncestorLinkFeature) aParent.getFeature(Feature.ANCESTORLINK);
            return (link.getParent() != null) && !(link.getParent() instanceof PageDirectory);
        } catch (UnsupportedFeatureException e) {
            throw new UnsupportedClipboardOperationException(ANCESTOR_LINK_FEATURE_NOT_ENABLED_ON + getReference());
        }
    }

    /**
     * A missing property, or one without ANCESTORLINK, reports the parent page as the top-level
     * page; otherwise the link's top-level page is wrapped.
     */
    public ClipboardPage getTopLevelPage() {
        try {
            Property prop = getOrResolveProperty(ValueType.UNKNOWN);
            if (prop == null) {
                return createPageAdapter(parent());
            } else {
                try {
                    AncestorLinkFeature f = (AncestorLinkFeature) prop.getFeature(Feature.ANCESTORLINK);
                    return createPageAdapter(f.getTopLevelPage());
                } catch (UnsupportedFeatureException e) {
                    return createPageAdapter(parent());
                }
            }
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return ((ClipboardObject) mParent.getFailSafePage().getProperty(getRef())).getTopLevelPage();
            }
            throw e;
        }
    }

    /**
     * A missing property reports the parent page. Otherwise the link's parent decides the result:
     * a PageDirectory is returned as is, a page gets a page adapter, and anything else, such as
     * the list holding an element, gets a bound property adapter.
     */
    public ClipboardObject getParent() {
        try {
            Property prop = getOrResolveProperty(ValueType.UNKNOWN);
            if (prop == null) {
                return createPageAdapter(parent());
            } else {
                try {
                    AncestorLinkFeature link = (AncestorLinkFeature) prop.getFeature(Feature.ANCESTORLINK);
                    if (link.getParent() instanceof PageDirectory) {
                        return (ClipboardObject)link.getParent();
                    }
                    final Property parent = (Property) link.getParent();
                    return parent.type() == ValueType.PAGE ? createPageAdapter((Page) parent) :
                           createPropertyAdapter(mParent, parent, mQueryResolver);
                } catch (UnsupportedFeatureException e) {
                    throw new UnsupportedClipboardOperationException(ANCESTOR_LINK_FEATURE_NOT_ENABLED_ON + getReference());
                }
            }
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return ((ClipboardObject) mParent.getFailSafePage().getProperty(getRef())).getParent();
            }
            throw e;
        }
    }

    /**
     * Finds the page that holds this property. For a list element, the link's parent is the list,
     * so one more link is followed: .Items(2) yields the page holding Items. A group element
     * likewise skips its group page, and any other property returns the link's parent directly.
     */
    public ClipboardPage getParentPage() {
        try {
            Property prop = getOrResolveProperty(ValueType.UNKNOWN);
            if (prop == null) {
                return createPageAdapter(parent());
            } else {
                try {
                    AncestorLinkFeature link = (AncestorLinkFeature) prop.getFeature(Feature.ANCESTORLINK);
                    ValueType type = ((Property) link.getParent()).type();
                    if ((type == ValueType.PAGELIST) || (type == ValueType.SCALARLIST)) {
                        link = (AncestorLinkFeature) ((Property) link.getParent()).getFeature(Feature.ANCESTORLINK);
                        return createPageAdapter((Page) link.getParent());
                    }

                    if (!isGroupElement()) {
                        return createPageAdapter((Page) link.getParent());
                    }

                    link = (AncestorLinkFeature) ((Property) link.getParent()).getFeature(Feature.ANCESTORLINK);
                    return createPageAdapter((Page) link.getParent());
                } catch (UnsupportedFeatureException e) {
                    throw new UnsupportedClipboardOperationException(ANCESTOR_LINK_FEATURE_NOT_ENABLED_ON + getReference());
                }
            }
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return ((ClipboardObject) mParent.getFailSafePage().getProperty(getRef())).getParentPage();
            }
            throw e;
        }
    }

    public char checkType() {
        return getPropertyInfo().getType();
    }

    /**
     * Iterates the values of one page-list element, fetched with list.get without appending. Every
     * other mode throws WrongModeException, and a missing list yields an empty iterator.
     */
    public Iterator iterator(int aIndex) {
        try {
            if (checkMode() != 'L') {
                throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "iterator(int)", "Page List");
            } else {
                ListInternal list = (ListInternal) getOrResolveProperty(ValueType.UNKNOWN);
                if (list != null) {
                    ClipboardPage page = createPageAdapter((Page) list.get(aIndex));
                    return page.values().iterator();
                } else {
                    return Collections.emptyIterator();
                }
            }
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return ((ClipboardPropertyAPI) (mParent.getFailSafePage().getProperty(
                        getRef()))).iterator(aIndex);
            }

            throw e;
        }
    }

    public String getStringValue(PegaAPI aPega) {
        return getStringValue();
    }

    /**
     * Precision comes from the dictionary info, given the containing page's class and the
     * dictionary name, which for list and group elements is the parent property's name.
     */
    public int getDecimalPrecision() {
        ClipboardPage parentPage = getParentPage();
        ImmutablePropertyInfo pInfo = getPropertyInfo();
        String className = parentPage.getClassName();
        String propertyName = getDictionaryName(this);
        return pInfo.getDecimalPrecision(className, propertyName, parentPage);
    }

    /**
     * Parses the full reference through PropertyReferencePool to get its entry handle.
     */
    public String getEntryHandle() {
        PropertyReference.I ref = PropertyReferencePool.get(getReference());
        return ref.getEntryHandle();
    }

    public String getEntryHandle(boolean aIncludeSubscripts, boolean isNoteInputProperty) {
        return getEntryHandle(aIncludeSubscripts);
    }

    public String getLocalizedText() {
        return getLocalizedText(getStringValue());
    }

    /**
     * Uses this property's dictionary info. When none is found and the parent is a property, such
     * as a list, the parent's info is used instead, and a page parent gives the empty string.
     * lookupDictionaryDefinition is a no-op here.
     */
    public String getLocalizedText(String aString) {
        lookupDictionaryDefinition();
        ImmutablePropertyInfo pi = getPropertyInfoFromDictionary();
        if (pi != null) {
            return pi.getLocalizedText(this, aString);
        } else {
            ClipboardObject parent = getParent();
            if (parent instanceof ClipboardProperty) {
                pi = ((LegacyPropertyAdapter) parent).getPropertyInfoFromDictionary();
                return pi.getLocalizedText(this, aString);
            } else {
                return "";
            }
        }
    }

    /**
     * Uses the same fallback to the parent property's info as getLocalizedText.
     */
    public String getStandardText(String aKey) {
        ImmutablePropertyInfo pi = getPropertyInfoFromDictionary();
        if (pi != null) {
            return pi.getStandardText(this, aKey);
        } else {
            ClipboardObject parent = getParent();
            if (parent instanceof ClipboardProperty) {
                pi = ((LegacyPropertyAdapter) parent).getPropertyInfoFromDictionary();
                return pi.getStandardText(this, aKey);
            } else {
                return "";
            }
        }
    }

    /**
     * Equal adapters compare as 0 before any mode check. Otherwise both must be in String mode,
     * and the comparison follows this property's type: 'E' compares as doubles, 'N' as integers
     * and 'R' as BigDecimal. Other types throw WrongModeException.
     */
    public int compareTo(Object o) {
        LegacyPropertyAdapter otherProp = (LegacyPropertyAdapter) o;
        if (otherProp.equals(this)) {
            return 0;
        }

        if (this.getMode() != 's') {
            throw new WrongModeException(this.getName(), this.getModeName(), "ClipboardPropertyImpl", "compareTo()", "string");
        }
        if (otherProp.getMode() != 's') {
            throw new WrongModeException(otherProp.getName(), otherProp.getModeName(), "ClipboardPropertyImpl", "compareTo()", "string");
        }
        switch (getType()) {
            case 'E':
                return Double.compare(toDouble(), otherProp.toDouble());
            case 'N':
                return IntegerPool.get(toInteger()).compareTo(IntegerPool.get(otherProp.toInteger()));
            case 'R':
                return toBigDecimal().compareTo(otherProp.toBigDecimal());
            default:
                throw new WrongModeException(getName(), getTypeName(), "ClipboardPropertyImpl", "compareTo()", "integer, decimal, or double");
        }
    }

    /**
     * Falls back to the property's own name when it is not an element or when its parent property
     * is null.
     */
    private static String getDictionaryName(ClipboardProperty aProperty) {
        String propName = null;
        // list and group elements use the name of the parent property
        if ((aProperty.isListElement()) || (aProperty.isGroupElement())) {
            ClipboardProperty parentProp = aProperty.getParentProperty();
            if (null != parentProp) {
                propName = parentProp.getName();
            }
        }
        if (propName == null) {
            propName = aProperty.getName();
        }
        return propName;
    }

    public ImmutablePropertyInfo getPropertyInfoFromDictionary() {
        return getPropertyInfo();
    }

    /**
     * Resolving first, without creation, lets getReference use the bound property's ancestor link,
     * so the full path is returned instead of only the relative reference.
     */
    public String getAbsoluteReference() {
        try {
            getOrResolveProperty(ValueType.UNKNOWN);
            return getReference();
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).getAbsoluteReference();
            }
            throw e;
        }
    }

    /**
     * Only Page ('S'), Page Group ('G') and Page List ('L') modes have a class, taken from the
     * info's embedded page class; every other mode gives the empty string.
     */
    public String getClassName() {
        switch (checkMode()) {
            case 'S':
            case 'G':
            case 'L':
                return getPropertyInfo().getEmbeddedPageClass();
        }
        return "";
    }

    public boolean isEmpty() {
        return isEmpty(false);
    }

    public boolean isEmpty(boolean aAvoidAutoChain) {
        return isEmpty(aAvoidAutoChain, false);
    }

    /**
     * A missing property is empty. With aAvoidAutoChain, the AUTOCHAIN feature is lifted during
     * the check and restored in the finally block. A scalar is empty when it reports isEmpty or
     * its string form is "", evaluated inside the parent's stringValueGetter; other kinds use
     * their own isEmpty. A rejected call without a fail-safe page reports empty instead of
     * throwing.
     */
    public boolean isEmpty(boolean aAvoidAutoChain, boolean aAvoidAssociationCheck) {
        PropertyInternal<?> prop =null;
        try {
            prop = getOrResolveProperty(ValueType.UNKNOWN);
            if (prop == null) {
                return true;
            }

            final boolean isAutochainEnabled = prop.hasFeature(Feature.AUTOCHAIN);
            try {
                if (isAutochainEnabled && aAvoidAutoChain) {
                    prop.removeFeatures(Feature.AUTOCHAIN);
                }

                if (prop.type() == ValueType.SCALAR) {
                    return mParent.stringValueGetter((ScalarInternal) prop, property -> {
                        return property.isEmpty() || ("".equals(property.toString()));
                    });
                } else {
                    return prop.isEmpty() ||
                           ((prop.type() == ValueType.SCALAR)) && ("".equals(prop.toString()));
                }
            } finally {
                if (isAutochainEnabled && aAvoidAutoChain) {
                    prop.addFeatures(Feature.AUTOCHAIN);
                }
            }
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return  ((ClipboardPropertyAPI) mParent.getFailSafePage().getProperty(getRef()))
                       .isEmpty(aAvoidAutoChain, aAvoidAssociationCheck);
            }

            return true;
        }
    }

    /**
     * Resolves without creating and with avoidListAppends set, which the resolver receives for
     * page and scalar lookups; an already cached property counts as present.
     */
    public boolean isNotPresent() {
        return getOrResolveProperty(ValueType.UNKNOWN, false, false, true) == null;
    }

    /**
     * Unknown ('?') counts both as an indistinct list and as an indistinct group.
     */
    public boolean isIndistinctList() {
        char theMode = checkMode();
        return theMode == '?' || theMode == 'u';
    }

    public boolean isIndistinctGroup() {
        char theMode = checkMode();
        return theMode == '?' || theMode == 'U';
    }

    public void parseAttribute(String aAttr) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public String getAttribute() {
        StringBuilder sbCustomResult = null;
        ImmutablePropertyInfo info = getPropertyInfo();
        String sAttribute = PropertyInfoBaseAPI.getSimpleAttributeForEntryCode(info.getEntryCode());
        if (sAttribute == null) {
            sbCustomResult = StringBuilderFactory.acquire(256);
            sbCustomResult.append("@Z:").append(info.getEntryCode()).append(':');
        }

        if (sbCustomResult == null) {
           return sAttribute;
        }

        return StringBuilderFactory.exchangeForString(sbCustomResult);
    }

    public String toStringDebug() {
        return toString();
    }

    public String getRawStringValue() {
        return toString();
    }

    public boolean supportsDictionartValidations() {
        return false;
    }

    public void trackChangeForAJAXStreams(String aOldValue) {
    }

    public void trackChange(String aOldValue) {
    }

    public void setIsDefinedAsTransient(char aValue) {
    }

    /**
     * Returns 'y' when isDefinedAsTransient holds, else 'n'.
     */
    public char getIsTransientProperty() {
        return isDefinedAsTransient() ? 'y' : 'n';
    }

    public boolean isDefinedAsAssociation() {
        return false;
    }

    public boolean isLightWeightList() {
        return false;
    }

    public boolean hasBackReference() {
        return false;
    }

    public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aReturnCopyOfBackRefs) {
        return Collections.emptySet();
    }

    public boolean hasPropertyStream() {
        return false;
    }

    public boolean hasValue() {
        return !isEmpty();
    }

    /**
     * Parses the relative reference held by this adapter through the resolver's pool; without a
     * pool the operation is unsupported.
     */
    public PropertyReference.I getReferenceObject(ClipboardPage aRelativeTo) {
        if (mQueryResolver.getReferencePool() != null) {
            return mQueryResolver.getReferencePool().get(mPropertyReference);
        } else {
            throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
        }
    }

    public void setPropertyInfo(PropertyInfoAPI.I aPropertyInfo) {
        mResolvedInfo = aPropertyInfo;
    }

    public boolean isInThreadFamily() {
        return false;
    }

    public PRThread getThread() {
        return ThreadContainer.get();
    }

    public void setParent(ClipboardObject aParent) {
        setParent(aParent, false);
    }

    /**
     * With a parent adapter, the directory comes from the parent page's adapter. Otherwise the
     * resolved property's ancestor links are followed upward.
     */
    public PageDirectory getDirectory() {
        if (mParent != null) {
            return createPageAdapter(parent()).getDirectory();
        }

        Property prop = null;
        try {
            prop = getOrResolveProperty(ValueType.UNKNOWN);
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return ((ClipboardPropertyAPI) (mParent.getFailSafePage().getProperty(
                        getRef()))).getDirectory();
            }
            throw e;
        }

        if (prop != null) {
            try {
                AncestorLinkFeature link = (AncestorLinkFeature) prop.getFeature(Feature.ANCESTORLINK);
                // Walks up through link parents until one is a PageDirectory. A parent without
                // ANCESTORLINK ends the walk with null, as does a link whose parent is null.
                while (link.getParent() != null) {

                    try {
                        Object parent = link.getParent();
                        if (parent instanceof PageDirectory) {
                            return (PageDirectory) parent;
                        }
                        link = (AncestorLinkFeature) ((Property) parent).getFeature(Feature.ANCESTORLINK);
                    } catch (UnsupportedFeatureException e) {
                        return null;
                    }
                }
            } catch (UnsupportedFeatureException e) {
                throw new UnsupportedClipboardOperationException(ANCESTOR_LINK_FEATURE_NOT_ENABLED_ON + getReference());
            }
        }
        return null;
    }

    /**
     * With a parent adapter, the answer is the parent page's top-level page. Otherwise it comes
     * from the resolved property's link, or null when there is none.
     */
    public ClipboardPage getTopLevelPage(String aExcludingClass) {
        if (mParent != null) {
            return createPageAdapter(parent()).getTopLevelPage();
        }
        Property prop = null;
        try {
            prop = getOrResolveProperty(ValueType.UNKNOWN);
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(
                        getRef()).getTopLevelPage();
            }
            throw e;
        }

        if (prop != null) {
            try {
                AncestorLinkFeature f = (AncestorLinkFeature) prop.getFeature(Feature.ANCESTORLINK);
                Page topPage = f.getTopLevelPage();
                if (topPage == null) {
                    return null;
                }
                return createPageAdapter(topPage);
            } catch (UnsupportedFeatureException e) {
                throw new UnsupportedClipboardOperationException(ANCESTOR_LINK_FEATURE_NOT_ENABLED_ON + getReference());
            }
        }

        return null;
    }

    public String getTopLevelPageClass(String aExcludingClass) {
        return getTopLevelPage().getClassName();
    }

    /**
     * For pxLightweightResults, matched ignoring case, the value is read straight from the list's
     * data provider at the 0-based position aIndex - 1 without building a page; the list is
     * created if missing. Any other property reads through getPageValue(int), which may append a
     * page.
     */
    public String getStringValue(int aIndex, String aPropertyName) {
        if ("pxLightweightResults".equalsIgnoreCase(getName())) {
            ListInternal<Page> list = (ListInternal<Page>) getOrResolveProperty(ValueType.PAGELIST, true);
            final PageDataProvider pageProvider = (PageDataProvider) list.getDataProvider().get(aIndex - 1);
            return (String) pageProvider.getScalarValue(aPropertyName);
        }
        return getPageValue(aIndex).getString(aPropertyName);
    }

    /**
     * Prefers the resolved property's link entry handle. A missing property falls back to parsing
     * the full reference, and a property without ANCESTORLINK throws.
     */
    public String getEntryHandle(boolean aIncludeSubscripts) {
        Property prop = null;
        try {
            prop = getOrResolveProperty(ValueType.UNKNOWN);
        } catch (StacklessCannotResolveTopLevelPageException e) {
            return mParent.withTopLevelPageSupport(mPropertyReference,
                    (page, ref) -> page != null ? page.getProperty(ref).getEntryHandle(aIncludeSubscripts) : "");
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return mParent.getFailSafePage().getProperty(getRef()).getEntryHandle(aIncludeSubscripts);
            }
            throw e;
        }

        if (prop != null) {
            try {
                AncestorLinkFeature f = (AncestorLinkFeature) prop.getFeature(Feature.ANCESTORLINK);
                return f.getEntryHandle();
            } catch (UnsupportedFeatureException e) {
                throw new UnsupportedClipboardOperationException(
                        ANCESTOR_LINK_FEATURE_NOT_ENABLED_ON + getReference());
            }
        }

        return getEntryHandle();
    }

    /**
     * Lists and groups are rejected. A relative reference is appended to this property's full
     * reference, with a dot added only when missing: Work.Customer with .Name or with Name gives
     * Work.Customer.Name. An absolute reference, or an empty own reference, is used as given.
     */
    public String getEntryHandle(String aPropertyReference) {
        if (isList() || isGroup()) {
            throw new WrongModeException(getReference(), getModeName(), "ClipboardPropertyBase",
                                         "getEntryHandle(String)", "non-List, non-Group");
        }

        String fullRef = null;
        String thisPropRef = getReference();
        if (BasicReference.isRelative(aPropertyReference) && (thisPropRef.length() > 0)) {
            if (aPropertyReference.charAt(0) == '.') {
                fullRef = StringUtils.concat(0, thisPropRef, aPropertyReference);
            } else {
                fullRef = StringUtils.concat(0, thisPropRef,  ".",  aPropertyReference);
            }
        }
        if (fullRef == null) {
            fullRef = aPropertyReference;
        }
        return PropertyReferencePool.get(fullRef).getEntryHandle();
    }

    /**
     * Looks up a child by mode. Pages and the unknown mode go through the page value, which is
     * created if missing; groups go through getPropertyValue(String); lists go through
     * getPropertyValue(int) with the reference parsed as a 1-based number, so a non-numeric
     * reference throws NumberFormatException. Other modes, such as String, throw
     * WrongModeException.
     */
    public ClipboardProperty getProperty(String aReference) {
        switch (checkMode()) {
            case 'S':
            case '?':
                return getPageValue().getProperty(aReference);
            case 'G':
            case 'g':
            case 'O':
            case 'U':
                return getPropertyValue(aReference);
            case 'L':
            case 'l':
            case 'y':
            case 'o':
            case 'u':
                return getPropertyValue(Integer.parseInt(aReference));
            default:
                throw new WrongModeException(getReference(), getModeName(), getClass().getName(), "getProperty(String)",
                        "a non-String", "encountered while trying to get " + aReference);
        }
    }

    public boolean seekValue(PublicAPI aTools) {
        return true;
    }

    public boolean seekValue(PublicAPI aTools, boolean aAlwaysRecompute) {
        return true;
    }

    /**
     * Uses the link to compute the reference relative to aRelativeTo, which must be a
     * LegacyPageAdapter. A missing property, or one without ANCESTORLINK, returns the adapter's
     * own relative reference.
     */
    public String getReference(ClipboardPage aRelativeTo) {
        try {
            Property property = getOrResolveProperty(ValueType.UNKNOWN);
            if (property != null && property.hasFeature(Feature.ANCESTORLINK)) {
                AncestorLinkFeature linkFeature = (AncestorLinkFeature) property.getFeature(Feature.ANCESTORLINK);
                return linkFeature.getReference(((LegacyPageAdapter) aRelativeTo).getBasePage());
            }
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return ((ClipboardPropertyAPI) (mParent.getFailSafePage().getProperty(
                        getRef()))).getReference(aRelativeTo);
            }
            throw e;
        }

        return mPropertyReference;
    }

    public boolean alreadyTracked(int aScope) {
        return false;
    }

    /**
     * Nothing happens without a parent. When the parent property is a Page Group, pxSubscript is
     * first removed from this property's page value, which getPageValue creates if absent. The
     * property is then removed by name from a page parent, or by 1-based position from a property
     * parent such as a list.
     */
    public void removeFromClipboard() {
        ClipboardObject parent = getParent();
        if (parent == null) {
            return;
        }

        final ClipboardPropertyAPI prop = (ClipboardPropertyAPI)getParentProperty();
        if (prop != null && prop.checkMode() == 'G') {
            getPageValue().remove("pxSubscript");
        }

        if (parent instanceof ClipboardPage) {
            ((ClipboardPage) parent).remove(getName());
        } else {
            ((ClipboardProperty) parent).remove(indexOf());
        }

        setParent(null);
    }

    public boolean isModifiable() {
        return !hasAttrProtected();
    }

    public boolean isSpecial() {
        try {
            ImmutablePropertyInfo info = getPropertyInfo();
            return info != null ? info.hasAccessSpecial() : false;
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return (mParent.getFailSafePage().getProperty(getRef())).isSpecial();
            }
            throw e;
        }
    }

    public ClipboardPage getParentPageOrGroup() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    /**
     * Without a fail-safe page, this adapter itself is returned, so the caller shares it rather
     * than receiving a copy.
     */
    public ClipboardProperty copy() {
        if (mParent.getFailSafePage() != null) {
            return ((ClipboardPropertyAPI) (mParent.getFailSafePage().getProperty(getRef())))
                  .copy();
        }

        return this;
    }

    public void setQualifier(String aName, String aValue) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public String getQualifier(String aName) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public String getRelativeReference() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void setParent(ClipboardObject aParent, boolean aIsInThreadFamily) {
    }

    public ClipboardPage getTopLevelPageOfClass(String aClass) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public Set getPropertiesThatReference() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public boolean isSpecialJavaProperty() {
        return false;
    }

    public FilteredClipboardProperty getFromListByKeys(StringMap aKeys) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public List getColumnNames() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public List getColumnInfos() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public boolean moveValue(Object aSourceValue) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    /**
     * A value counts as good when the property exists and has no messages.
     */
    public boolean hasGoodValue() {
        return hasValidValue() && !hasAttrError();
    }

    public boolean hasInvalidValue() {
        return !hasValidValue();
    }

    /**
     * Resolves without creating; only presence is checked, not the value.
     */
    public boolean hasValidValue() {
        return getOrResolveProperty(ValueType.UNKNOWN) != null;
    }

    /**
     * This reference operation is forwarded only to the fail-safe page; without one the call does
     * nothing.
     */
    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty) {
        if (mParent.getFailSafePage() != null) {
            mParent.getFailSafePage().getProperty(getRef())
                 .setAsReference(aThread, aSourceProperty);
        }
    }

    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty, StringMap aParams) {
        if (mParent.getFailSafePage() != null) {
            mParent.getFailSafePage().getProperty(getRef())
                    .setAsReference(aThread, aSourceProperty, aParams);
        }
    }

    public boolean resetReferenceInformation() {
        if (mParent.getFailSafePage() != null) {
            return mParent.getFailSafePage().getProperty(getRef()).resetReferenceInformation();
        }
        return false;
    }

    public String getReferenceInformation() {
        if (mParent.getFailSafePage() != null) {
            return mParent.getFailSafePage().getProperty(getRef()).getReferenceInformation();
        }
        return "";
    }

    /**
     * Forwards only when the property is defined as a reference and a fail-safe page exists;
     * otherwise returns false.
     */
    public boolean hasReference() {
        if (isDefinedAsReference() && mParent.getFailSafePage() != null) {
            return mParent.getFailSafePage().getProperty(getRef()).hasReference();
        }
        return false;
    }

    /**
     * With a dictionary on the parent, a bound property tests bit value 1 of its design-time
     * feature data, and an unbound one asks the resolver to test the same bit for the reference.
     * Without a dictionary, the fail-safe page answers, or false is returned.
     */
    public boolean isDefinedAsReference() {
        if (parent().hasFeature(Feature.DICTIONARY)) {
            if (mResolvedProperty != null) {
                return isFeatureBitSet(1);
            } else {
                return resolver().isFeaturePresent(mPropertyReference, parent(), 1);
            }
        } else if (mParent.getFailSafePage() != null) {
            return mParent.getFailSafePage().getProperty(getRef()).isDefinedAsReference();
        }

        return false;
    }

    /**
     * Follows the same structure as isDefinedAsReference, with bit value 64.
     */
    public boolean isDefinedAsTransient() {
        if (parent().hasFeature(Feature.DICTIONARY)) {
            if (mResolvedProperty != null) {
                return isFeatureBitSet(64);
            } else {
                return resolver().isFeaturePresent(mPropertyReference, parent(), 64);
            }
        } else if (mParent.getFailSafePage() != null) {
            return ((ClipboardPropertyAPI) (mParent.getFailSafePage().getProperty(
                    getRef()))).isDefinedAsTransient();
        }

        return false;
    }

    /**
     * Reads the Integer stored under the null key on the design-time node and requires every bit
     * of featureBit to be set; missing data gives false.
     */
    private boolean isFeatureBitSet(int featureBit) {
        Integer f = (Integer) mResolvedProperty.getDesignTimeTree().getNodeInfo().getFeatureData(null);
        return f != null ? ((f & featureBit) == featureBit) : false;
    }

    public String getReferenceString() {
        if (mParent.getFailSafePage() != null) {
            return mParent.getFailSafePage().getProperty(getRef()).getReferenceString();
        }
        return "";
    }

    public String getGatewayPageName(ClipboardPage aPage, String aGatewayClass) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void setAsReference(PRThread aThread, String aPageName) {
        if (mParent.getFailSafePage() != null) {
            mParent.getFailSafePage().getProperty(getRef()).setAsReference(aThread, aPageName);
        }
    }

    public void setAsReference(PRThread aThread, String aPageName, ParameterPage aParams) {
        if (mParent.getFailSafePage() != null) {
            mParent.getFailSafePage().getProperty(getRef())
                  .setAsReference(aThread, aPageName, aParams);
        }
    }

    public void adoptLightweightList(String aDataTransFormName) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public boolean isSynchronized() {
        return false;
    }

    public void setSynchronized(boolean aIsSynchronized) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void setIsBeingEncoded(boolean aIsBeingEncoded) {
    }

    public void setIsBeingDecoded(boolean aIsBeingDecoded) {
    }

    public boolean isBeingEncoded() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public boolean isBeingDecoded() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    /**
     * Lifts the parent's READONLY feature around the append and restores it in the finally block,
     * so the append runs with READONLY removed and the flag survives a failing add.
     */
    public void addDuringDatabaseList(Object aValue) {
        PageInternal parent = parent();
        boolean isReadOnly = parent.hasFeature(Feature.READONLY);
        if (isReadOnly) {
            parent.removeFeatures(Feature.READONLY);
        }
        try {
            add(aValue);
        } finally {
            if (isReadOnly) {
                parent.addFeatures(Feature.READONLY);
            }
        }
    }

    public void setTracked(int aScope) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void expandStream() {
    }

    public List<ReferenceAndContext> getAllReferences() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public ReferencePropertyLink.I getForwardReference() {
        if (mParent.getFailSafePage() != null) {
            return ((ClipboardPropertyAPI) (mParent.getFailSafePage().getProperty(
                    getRef()))).getForwardReference();
        }
        return null;
    }

    public void expandStream(boolean aExpandAllLevels) {
        expandStream();
    }

    public void setIsReadOnly(boolean aValue) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void setAsIncompatible() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void setAsCompatible() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void setAsInitialized() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void setAsInvalid() {
    }

    public void setAsValid() {
    }

    public void setAttrUndefined() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void setMaxLength(int aNewMaxLength) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void setType(char aType) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

   /**
    * Resolving first lets fixResolvedInfo populate mResolvedInfo for an unbound adapter; the
    * cached info is then replaced by what changeMode returns for the new mode.
    */
   public void setMode(char aMode) {
      getOrResolveProperty(ValueType.UNKNOWN);
      mResolvedInfo = mResolvedInfo.changeMode(aMode);
   }

    /**
     * A non-null native value takes precedence over aValue.
     */
    public boolean setValueOverride(Object aValue, Object aNativeValue, boolean aOverrideReadOnly,
                                    boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper) {
        if (aNativeValue != null) {
            return setValueOverride(aNativeValue, aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper);
        } else {
            return setValueOverride(aValue, aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper);
        }
    }

    /**
     * The flags only affect debug logging, which records a stack trace for each flag set; the
     * value is stored through setValue(Object) in every case.
     */
    public boolean setValueOverride(Object aValue, boolean aOverrideReadOnly, boolean aTrackChange,
                                    boolean aClearMessages, boolean aSetJavaWrapper) {
        if (oLog.isDebugEnabled()) {
            if (aClearMessages) {
                oLog.debug("Clearing messages is not currently supported. aClearMessages must be false", new Exception());
            }
            if (aSetJavaWrapper) {
                oLog.debug("Using a java wrapper is not currently supported. aSetJavaWrapper must be false", new Exception());
            }
            if (aOverrideReadOnly) {
                oLog.debug("Overriding readonly is not currently supported. aOverrideReadOnly must be false", new Exception());
            }
        }
        return setValue(aValue);
    }

    /**
     * Returns true whatever setValue reports. With debug enabled, a call that does not avoid
     * change tracking is logged with a stack trace.
     */
    public boolean setValue(Object aValue, Object aNativeValue, boolean aAvoidChangeTracking) {
        if (oLog.isDebugEnabled() && !aAvoidChangeTracking) {
            oLog.debug("Change Tracking is not supported in redux. aAvoidChangeTracking must be set to true", new Exception());
        }
        setValue(aValue);
        return true;
    }

    public boolean setValueWithoutClearingMessages(Object aValue) {
        return setValue(aValue);
    }

    /**
     * Uses an exact, case-sensitive match on pxObjClass or pySubscript; a blank name is not
     * reserved.
     */
    public boolean hasAccessReserved() {
        String propName = getName();
        if (StringUtils.isBlank(propName)) {
            return false;
        }

        boolean ispxObjClass = (propName.compareTo("pxObjClass") == 0);
        boolean ispySubscript = (propName.compareTo("pySubscript") == 0);

        return ispxObjClass || ispySubscript;
    }

    public void clearTracked(int aScope) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void prune() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public boolean hasValueBeenSet() {
        return true;
    }

    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer) {
        return adoptVirtualPageList(aThread, aContainer, false);
    }

    /**
     * Reads the pyMapping property of the parent page and passes it on.
     */
    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer, boolean aCleanupVirtualList) {
        ClipboardPageAPI parent = (ClipboardPageAPI) getParentPage();
        ClipboardProperty mappings = parent.getProperty("pyMapping");
        return adoptVirtualPageList(aThread, aContainer, mappings, aCleanupVirtualList);
    }

    /**
     * A null container throws VirtualPropertyException. The column configuration is extracted from
     * this property and the container. The parent's data provider then gets a new default flat
     * page list under this property's name, and that list's provider is filled from the
     * container's column names and table data. Returns true once done.
     */
    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer, ClipboardProperty aMappings,
                                        boolean aCleanupVirtualList) {
        if (aContainer == null) {
            throw new VirtualPropertyException("null container, cannot populate page");
        }

        final FlatDataProviderConfigExtractor.FlatDataProviderConfig config =
                new FlatDataProviderConfigExtractor(parent().getFeatureFactory(), mQueryResolver.getReferencePool()).extractor(this, aContainer);

        PageDataProvider pageProvider = parent().getDataProvider();
        pageProvider.putPageList(getName(), Values.acquireDefaultFlatPageListProvider());

        final FlatListDataProvider dataProvider = (FlatListDataProvider) parent().getPageList(getName()).getDataProvider();
        dataProvider.adoptToFlatDataSource(aContainer.getColumnNames(), aContainer.getDataAsTable(), config.getColumns(),
                                           true);

        return true;
    }

    public String getReferencePageNameString() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public ClipboardPage createInternalPage() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void resolveReferenceProperty() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void resolveReferenceProperty(int aIndex) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void resolveReferenceProperty(IPRThread aThread) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void resolveReferenceProperty(String aSubscript) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public int getReferenceParentLevel() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public String getVirtualStreamName() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public int getEstimatedVirtualSize() {
        return 0;
    }

    public String getExpectedSize() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public boolean sortVirtualPageList(String[] aSortKey, boolean[] aSortOrder, Method[] aComparators) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public ClipboardProperty removeResultRow(int aRow) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void appendValuesToList(ListOfObject aTarget) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public int expandedSize() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public boolean isVirtualListPropertyElementWrapper() {
        return false;
    }

    public int getFeaturesApplicable() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    /**
     * Asks the resolver to guess the type from the parent's data provider; when it cannot, the
     * type follows the dictionary mode through getMode.
     */
    protected ValueType inferValueType() {
        ValueType type = resolver().guessTypeViaDataProvider(parent(), mPropertyReference);
        if (type == ValueType.UNKNOWN) {
            type = ValueType.getType(getMode());
        }
        return type;
    }

    /**
     * Default settings: no creation, no read-only bypass, and list appends allowed.
     */
    protected <T extends PropertyInternal> T getOrResolveProperty(ValueType aType) {
        return getOrResolveProperty(aType, false);
    }

    protected <T extends PropertyInternal> T getOrResolveProperty(ValueType aType, boolean createIfAbsent) {
        return getOrResolveProperty(aType, createIfAbsent, false);
    }

    protected <T extends PropertyInternal> T getOrResolveProperty(ValueType aType, boolean createIfAbsent,
                                                                  boolean byPassReadOnly) {
        return getOrResolveProperty(aType, createIfAbsent, byPassReadOnly, false);
    }

    /**
     * Only an unresolved adapter does any work here. The reference is validated, an UNKNOWN type
     * is inferred, and getter() runs under withROPossibleBypassed; a found or created property is
     * cached and its dictionary info fixed. Once cached, later calls return it regardless of aType
     * or createIfAbsent. A null result is not cached, so each call on an absent property queries
     * the resolver again.
     */
    protected <T extends PropertyInternal> T getOrResolveProperty(ValueType aType, boolean createIfAbsent,
                                                                  boolean byPassReadOnly, boolean aavoidListAppendsFlag) {
        if (mResolvedProperty == null) {
            ValueType type = aType;
            validateReference();
            if (aType == ValueType.UNKNOWN) {
                type = inferValueType();
            }
            try {
                mResolvedProperty = withROPossibleBypassed(getter(), parent(), type, createIfAbsent, byPassReadOnly, aavoidListAppendsFlag);
            } finally {
                if (null != mResolvedProperty) {
                    fixResolvedInfo(type);
                }
            }
        }

        // Every result passes checkUnsupported, so the unsupported check also applies to a
        // property cached by an earlier call.
        return (T) checkUnsupported(mResolvedProperty);
    }

    /**
     * When a bypass is requested on a read-only parent, READONLY is removed for the resolution and
     * restored in the finally block. A property found or created meanwhile is marked READONLY too,
     * so it matches its parent.
     */
    PropertyInternal withROPossibleBypassed(ReduxPropertyGetter getter, PageInternal parentPage, ValueType type,
                                            boolean createIfAbsent, boolean byPassReadOnly, boolean aavoidListAppendsFlag) {
        boolean readOnlyFlipNeeded = byPassReadOnly && parentPage.hasFeature(Feature.READONLY);
        PropertyInternal newProp = null;
        try {
            if (readOnlyFlipNeeded) {
                parentPage.removeFeatures(Feature.READONLY);
            }
            newProp = getter.get(type, parentPage, createIfAbsent, aavoidListAppendsFlag);
        } finally {
            if (readOnlyFlipNeeded) {
                parentPage.addFeatures(Feature.READONLY);
                if (newProp != null) {
                    newProp.addFeatures(Feature.READONLY);
                }
            }
        }

        return newProp;
    }

    /**
     * Maps a value type to a resolver call. Only page and scalar lookups receive avoidListAppends.
     * Types without their own entry create a scalar; their lookup throws
     * StacklessUnsupportedClipboardOperationException when a fail-safe page exists, which sends
     * callers into the fail-safe fallback, and otherwise returns null.
     */
    private QueryResolverAction getAction(ValueType type, OperationType createOrGet) {
        switch (type) {
            case PAGE:
                return createOrGet == OperationType.CREATE ?
                        ((reference, resolver, page, avoidListAppends) -> resolver.createPage(reference, page)) :
                        ((reference, resolver, page, avoidListAppends) -> resolver.getPage(reference, page, avoidListAppends));
            case PAGELIST:
                return createOrGet == OperationType.CREATE ?
                        ((reference, resolver, page, avoidListAppends) -> resolver.createPageList(reference, page)) :
                        ((reference, resolver, page, avoidListAppends) -> resolver.getPageList(reference, page));
            case SCALAR:
                return createOrGet == OperationType.CREATE ?
                        ((reference, resolver, page, avoidListAppends) -> resolver.createScalar(reference, page)) :
                        ((reference, resolver, page, avoidListAppends) -> resolver.getScalar(reference, page, avoidListAppends));
            case SCALARLIST:
                return createOrGet == OperationType.CREATE ?
                        ((reference, resolver, page, avoidListAppends) -> resolver.createScalarList(reference, page)) :
                        ((reference, resolver, page, avoidListAppends) -> resolver.getScalarList(reference, page));
            default:
                return createOrGet == OperationType.CREATE ?
                        ((reference, resolver, page, avoidListAppends) -> resolver.createScalar(reference, page)) :
                        ((reference, resolver, page, avoidListAppends) -> {
                            if (mParent.getFailSafePage() != null) {
                                throw new StacklessUnsupportedClipboardOperationException("Mode not supported", getReference());
                            }

                            return null;
                        });
        }
    }

    /**
     * Chooses the resolution path. A list subscript of 0 or more goes to handleListSubscript,
     * which does not take createIfAbsent; a group subscript goes to handleGroupSubscript;
     * otherwise the reference is looked up and, when absent and creation was requested, created.
     */
    private ReduxPropertyGetter getter() {
        return (type, parentPage, createIfAbsent, avoidListAppendsFlag) -> {
            Property newProp = null;
            if (mListSubscript >= 0) {
                newProp = handleListSubscript(type, parentPage);
            } else if (!StringUtils.isBlank(mGroupSubscript)) {
                newProp = handleGroupSubscript(type, parentPage, createIfAbsent);
            } else {
                newProp = getAction(type, OperationType.GET).perform(mPropertyReference, resolver(), parentPage, avoidListAppendsFlag);
                if (newProp == null && createIfAbsent) {
                    newProp = getAction(type, OperationType.CREATE).perform(mPropertyReference, resolver(), parentPage, avoidListAppendsFlag);
                }
            }

            return (PropertyInternal) newProp;
        };
    }

    /**
     * Finds the container page at the reference, creating it through createChildPage when allowed,
     * then looks up the subscript inside it, creating that entry when allowed. List appends are
     * never suppressed here.
     */
    private Property handleGroupSubscript(ValueType type, PageInternal parentPage, boolean createIfAbsent) {
        Property newProp = null;
        PageInternal pageEmbedded = resolver().getPage(mPropertyReference, parentPage);
        if (pageEmbedded == null && createIfAbsent) {
            pageEmbedded = createChildPage();
        }
        if (pageEmbedded != null) {
            newProp = getAction(type, OperationType.GET).perform(mGroupSubscript, resolver(), pageEmbedded, false);
            if (newProp == null && createIfAbsent) {
                newProp = getAction(type, OperationType.CREATE).perform(mGroupSubscript, resolver(), pageEmbedded, false);
            }
        }
        return newProp;
    }

    /**
     * A PAGE type reads a page list and any other type a scalar list. Position size+1 appends
     * (position 1 also creates a missing list), even for a plain read: with 2 elements, subscript
     * 3 appends and subscript 2 reads. With no list, any other subscript throws
     * IndexOutOfBoundsException reporting 0 elements.
     */
    private Property handleListSubscript(ValueType type, PageInternal parentPage) {
        Property newProp = null;
        boolean isPage = type == ValueType.PAGE;
        ListInternal list = isPage ? resolver().getPageList(mPropertyReference, parentPage)
                                   : resolver().getScalarList(mPropertyReference, parentPage);
        if ((list == null && mListSubscript == 1) || ((list != null) && (list.size() + 1 == mListSubscript))) {
            newProp = isPage ? addPage(mListSubscript, list) : addScalar(mListSubscript, list);
        } else {
            if (list == null) {
                throw new IndexOutOfBoundsException(String.format("Invalid reference to element %d on list %s which has %d element(s)",
                                                                  mListSubscript, mPropertyReference, 0));
            }
            newProp = list.get(mListSubscript);
        }
        return newProp;
    }

    /**
     * Dictionary data on the resolved property replaces the cached info after the code-list and
     * element adjustments. When the result is still missing, or is unknown while the requested
     * type is known, UNKNOWNINFO for that type's mode is used.
     */
    private void fixResolvedInfo(ValueType type) {
        ImmutablePropertyInfo dictionaryInfo = (ImmutablePropertyInfo) mResolvedProperty.getDesignTimeTree()
                                                                                        .getNodeInfo()
                                                                                        .getFeatureData(Feature.DICTIONARY);
        if (dictionaryInfo != null) {
            mResolvedInfo = checkCodePegaListCases((PropertyInfoAPI.I)dictionaryInfo);
        }

        if (mResolvedInfo == null ||
                (mResolvedInfo.isModeUnknown() &&
                        type != ValueType.UNKNOWN)) {
            mResolvedInfo = (PropertyInfoAPI.I)ImmutableInfos.UNKNOWNINFO(type.getMode());
        }
    }

    /**
     * A property backed by Nulls.unsupportedDataProvider raises
     * StacklessUnsupportedClipboardOperationException when a fail-safe page exists, so the
     * operation can be redirected there; without a fail-safe page it is returned as is.
     */
    private PropertyInternal checkUnsupported(PropertyInternal prop) {
        if (prop != null) {
            if (mParent.getFailSafePage() != null && prop.getDataProvider() == Nulls.unsupportedDataProvider) {
                throw new StacklessUnsupportedClipboardOperationException("Mode not supported", getReference());
            } else {
                return prop;
            }

        } else {
            return prop;
        }
    }

    /**
     * An adapter with a blank reference and no list or group subscript has nothing to resolve, so
     * it throws.
     */
    protected void validateReference() {
        if (StringUtils.isBlank(mPropertyReference) && (mListSubscript < 0) && StringUtils.isBlank(mGroupSubscript)) {
            throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
        }
    }

    /**
     * Cursor over 1-based positions, with the size taken at creation; next wraps each position
     * through getPropertyValue(int).
     */
    private Iterator getPropertyListIterator(final ListImpl aList) {
        return new ListIterator<ClipboardProperty>() {

            int size = aList == null ? 0 : aList.size();
            int currentIndex = 1;

            public boolean hasNext() {
                return currentIndex <= size;
            }

            public ClipboardProperty next() {
                return getPropertyValue(currentIndex++);
            }

            public boolean hasPrevious() {
                return currentIndex > 0;
            }

            public ClipboardProperty previous() {
                throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
            }

            public int nextIndex() {
                return currentIndex + 1;
            }

            public int previousIndex() {
                return currentIndex - 1;
            }

            // Removes the element last returned by next, using the same 1-based numbering, then
            // refreshes the size and steps back so the following next returns the element that
            // moved into its place. Example: with three elements, after next returned 2, remove
            // deletes it and next returns the former third element at position 2.
            public void remove() {
                aList.remove(currentIndex - 1);
                size = aList.size();
                currentIndex--;
            }

            public void set(ClipboardProperty aE) {
                throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
            }

            public void add(ClipboardProperty aE) {
                throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
            }
        };
    }

    public void setAsSpecialJavaProperty(boolean aValue) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    /**
     * Reordering is forwarded only to the fail-safe page; without one it is unsupported.
     */
    public void reorder(int aSourceIndex, int aTargetIndex) {
        if (mParent.getFailSafePage() != null) {
            ((ClipboardPropertyAPI) (mParent.getFailSafePage().getProperty(getRef()))).reorder(aSourceIndex, aTargetIndex);
            return;
        }
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void setListKeys(Set<String> aKeys, boolean aAllowDuplicates) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void moveToList(Object aSource) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void moveToList(int aAtPosition, Object aSource) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    /**
     * Inserts into a group. The container page is resolved or created, without the read-only
     * handling of resolveOrCreatePage. Page values are converted and stored under the subscript,
     * other values are stored as scalars, and properties are rejected.
     */
    public void add(String aGroupSubscript, Object aValue) {
        Page page = ((Page) getOrResolveProperty(ValueType.PAGE));
        if (page == null) {
            page = createChildPage();
        }
        if (aValue instanceof ClipboardPage) {
            addPage(aGroupSubscript, aValue, page);
        } else if (aValue instanceof ClipboardProperty) {
            throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
        } else {
            addScalar(aGroupSubscript, aValue, page);
        }
    }

    /**
     * Converts the legacy page into a new-model page through the adapter factory and stores it on
     * the container under the subscript.
     */
    private void addPage(String aGroupSubscript, Object aValue, Page parentPage) {
        if (aValue instanceof ClipboardPage) {
            Page subscriptPage = mParent.getAdapterFactory().acquirePageUsingLegacyPage((ClipboardPage) aValue, false, false);

            parentPage.putPage(aGroupSubscript, subscriptPage);
        } else {
            throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
        }
    }

    private void addScalar(String aGroupSubscript, Object aValue, Page parentPage) {
        parentPage.putScalarValue(aGroupSubscript, aValue);
    }

    /**
     * Creates the page at the reference on the parent. For a page-mode definition with an embedded
     * class, pxObjClass is set to that class, except when this adapter addresses a group element.
     */
    private PageInternal createChildPage() {
        final PageInternal page = resolver().createPage(mPropertyReference, parent());
        final ImmutablePropertyInfo info = getPropertyInfo();
        final boolean isPage = info != null && info.isModePage();
        final String pageClass = isPage ? info.getEmbeddedPageClass() : "";
        if (!StringUtils.isBlank(pageClass) && !isGroupElement()) {
            page.putScalarValue("pxObjClass", pageClass);
        }
        return page;
    }

    /**
     * Builds a page that this method does not put into the parent's data provider. It uses a
     * default data provider, sets pxObjClass from the dictionary when the definition is a page
     * with a class, and takes the parent's design-time and runtime child nodes for the reference
     * without its leading dot (.Customer becomes Customer). It also gets an ancestor link to the
     * parent. resolveOrCreatePage uses it for reads on read-only parents.
     */
    private Page createPageDummy() {
        final ImmutablePropertyInfo info = getPropertyInfo();
        final PageDataProvider dProvider = Values.acquireDefaultPageDataProvider();
        final boolean isPage = info != null && info.isModePage();
        final String pageClass = isPage ? info.getEmbeddedPageClass() : "";
        if (!StringUtils.isBlank(pageClass)) {
            dProvider.putScalarValue("pxObjClass", pageClass);
        }

        String propertyRef = mPropertyReference;
        if (mPropertyReference != null && mPropertyReference.startsWith(".")) {
            propertyRef = propertyRef.substring(1);
        }

        final Page page = new PageImpl(dProvider, parent().getDesignTimeTree().getChildNodeInfo(propertyRef),
                                       parent().getRuntimeTree().getChildNodeInfo(propertyRef),
                                       parent().getFeatureFactory(),
                                       new AncestorLinkInfo(propertyRef, parent()));
        return page;
    }

    public Object remove(String aGroupSubscript) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    public void clearAttrProtected() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    /**
     * Clears the value in place without creating anything. An unbound adapter first asks for a
     * type guess and returns when the guess is unknown; a bound adapter clears its cached
     * property.
     */
    public void clearValue() {
        ValueType type = ValueType.UNKNOWN;
        if (mResolvedProperty == null) {
            type = mQueryResolver.guessTypeViaDataProvider(parent(), mPropertyReference);
            if (type == ValueType.UNKNOWN) {
                return;
            }
        }

        PropertyInternal property = getOrResolveProperty(type);
        if (null != property) {
            property.clear();
        }
    }

    public void setAttrProtected() {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    /**
     * The typed setters box the value and store it through setScalarValue; a null Date or
     * BigDecimal returns false and stores nothing.
     */
    public boolean setValue(boolean aValue) {
        return setValue(aValue, false);
    }

    public boolean setValue(boolean aValue, boolean aAvoidChangeTracking) {
        return setScalarValue(aValue);
    }

    public boolean setValue(Date aValue) {
        return  setValue(aValue, false);
    }

    public boolean setValue(Date aValue, boolean aAvoidChangeTracking) {
        return setScalarValue(aValue);
    }

    public boolean setValue(double aValue) {
        return  setValue(aValue, false);
    }

    public boolean setValue(double aValue, boolean aAvoidChangeTracking) {
        return setScalarValue(aValue);
    }

    public boolean setValue(int aValue) {
        return setValue(aValue, false);
    }

    public boolean setValue(int aValue, boolean aAvoidChangeTracking) {
        return setScalarValue(aValue);
    }

    public boolean setValue(BigDecimal aValue) {
        return setValue(aValue, false);
    }

    public boolean setValue(BigDecimal aValue, boolean aAvoidChangeTracking) {
        return setScalarValue(aValue);
    }

    public boolean setValueFromLocalizedString(String aLocale, String aValue) {
        return setValue(aValue);
    }

    /**
     * A source of unknown mode is ignored and still reports true. Otherwise this property is
     * resolved or created with the source's mode. If the source is an adapter whose property
     * resolves and is identical, the copy is skipped; else this property is cleared and refilled
     * by the legacy converter. The source's messages are then added one by one.
     */
    public boolean setValue(ClipboardProperty aValue) {
        try {
            char mode = aValue.getMode();
            if (mode != '?') {
                PropertyInternal thisProp = getOrResolveProperty(ValueType.getType(mode), true);
                boolean isSetValueNecessary = true;
                if (aValue instanceof LegacyPropertyAdapter) {
                    PropertyInternal sourceProp = ((LegacyPropertyAdapter)aValue).getOrResolveProperty(ValueType.getType(mode));
                    if (sourceProp != null) {
                        isSetValueNecessary = !thisProp.isIdentical(sourceProp);
                    }
                }

                if (isSetValueNecessary) {
                    thisProp.clear();
                    mParent.getLegacyConverter().putLegacyPropertyOnReduxProperty(aValue, thisProp, mParent.getAdapterFactory());
                }

                if (aValue instanceof ClipboardPropertyAPI) {
                    List messageList = ((ClipboardPropertyAPI) aValue).getMessageList();
                    if (messageList != null) {
                        for (Object message : messageList) {
                            addMessage((String) message);
                        }
                    }
                }
            }
            return true;
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return ((ClipboardPropertyAPI)mParent.getFailSafePage().getProperty(getRef())).setValue(aValue);
            }
            throw e;
        }
    }

    public void add(Object aValue) {
        add(aValue, false);

    }

    public void add(Object aValue, boolean aChangeTracking) {
        // Appends at size() + 1, so the position follows the current mode's notion of size.
        add(size() + 1, aValue);
    }

    /**
     * Dispatches list inserts. Pages go to add(int, ClipboardPage). Scalar properties insert their
     * string value at the position, while page properties are appended at the end. A StringMap is
     * wrapped in a StringMapProvider and inserted straight into the page list's data provider at
     * the 0-based position aAtPosition - 1. Other values become scalar elements.
     */
    public void add(int aAtPosition, Object aValue) {
        if (aValue instanceof ClipboardPage) {
            add(aAtPosition, (ClipboardPage)aValue);
        } else if (aValue instanceof ClipboardProperty) {
            if (((ClipboardProperty)aValue).isScalar()) {
                addScalarValue(aAtPosition, ((ClipboardProperty)aValue).getStringValue(), false);
            } else if (((ClipboardProperty)aValue).isPage()){
                add( ((ClipboardProperty) aValue).getPageValue(), false);
            }
        } else if (aValue instanceof StringMap) {
            ListInternal<Page> list = (ListInternal<Page>) getOrResolveProperty(ValueType.PAGELIST, true);
            list.getDataProvider().add(aAtPosition - 1, new StringMapProvider((StringMap) aValue));
        } else {
            addScalarValue(aAtPosition, aValue, false);
        }
    }

    /**
     * A LegacyPageAdapter's base page is inserted as a data provider at the 0-based position when
     * eligible for fast copy, and otherwise added as a page. Any other page is inserted as a new
     * empty page at the 1-based position and then filled from the legacy page.
     */
    void add(int aAtPosition, ClipboardPage aPage) {
        ListInternal<Page> list = (ListInternal<Page>) getOrResolveProperty(ValueType.PAGELIST, true);

        if (aPage instanceof LegacyPageAdapter) {
            PageInternal reduxPage = ((LegacyPageAdapter)aPage).getBasePage();
            if (isEligibleForFastCopy(list, reduxPage)) {
                list.getDataProvider()
                        .add(aAtPosition - 1, reduxPage.getDataProvider());
            } else {
                list.add(aAtPosition, reduxPage);
            }
        } else {
            list.add(aAtPosition, mPageFactory.createPage());
            PageInternal targetPage = (PageInternal) list.get(aAtPosition);
            mParent.getAdapterFactory().populatePageUsingLegacyPage(targetPage, aPage, false, false, targetPage.getRuntimeTree());
        }
    }

    /**
     * Fast copy needs a list without CHANGETRACKER and a page with no ancestor link, or with a
     * link that has no parent. A page already attached elsewhere therefore goes through list.add
     * instead of sharing its data provider.
     */
    private boolean isEligibleForFastCopy(ListInternal<Page> list, PageInternal reduxPage) {
        return !list.hasFeature(Feature.CHANGETRACKER) &&
                (reduxPage.getAncestorLinkInfo() == null ||
                        reduxPage.getAncestorLinkInfo()
                                .getParent() == null);
    }

    /**
     * Creates a new scalar, sets the value and inserts it at the 1-based position, creating the
     * scalar list when missing.
     */
    void addScalarValue(int aAtPosition, Object value, boolean aChangeTracking) {
        ListInternal<Scalar<Object>> list = (ListInternal<Scalar<Object>>) getOrResolveProperty(ValueType.SCALARLIST, true);

        Scalar<Object> scalar = Values.acquireScalar();
        scalar.setValue(value);
        list.add(aAtPosition, scalar);
    }

    /**
     * Mixes the subscripts, parent page, reference, resolver and the cached info and property.
     * Because those caches fill lazily, an adapter's hash can differ before and after its first
     * resolution.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mGroupSubscript == null) ? 0 : mGroupSubscript.hashCode());
        result = prime * result + mListSubscript;
        result = prime * result + ((mParent == null) ? 0 : parent().hashCode());
        result = prime * result + ((mPropertyReference == null) ? 0 : mPropertyReference.hashCode());
        result = prime * result + ((mQueryResolver == null) ? 0 : resolver().hashCode());
        result = prime * result + ((mResolvedInfo == null) ? 0 : mResolvedInfo.hashCode());
        result = prime * result + ((mResolvedProperty == null) ? 0 : mResolvedProperty.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if ((getClass() != obj.getClass()) && !(obj instanceof LegacyPropertyAdapter)) {
            return false;
        }
        LegacyPropertyAdapter other = (LegacyPropertyAdapter)obj;

        try {
            Property thisProp = getOrResolveProperty(ValueType.UNKNOWN);
            Property thatProp = other.getOrResolveProperty(ValueType.UNKNOWN);
            if (thisProp == null) {
                if (thatProp != null) {
                    return false;
                } else {
                    return true;
                }
            }
            if (thisProp.equals(thatProp)) {
                return true;
            }
            else {
                return false;
            }

        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                final ClipboardProperty thisProp = mParent.getFailSafePage().getProperty(getRef());
                final ClipboardProperty thatProp = other.mParent.getFailSafePage().getProperty(getRef());
                if (thisProp == null) {
                    if (thatProp != null) {
                        return false;
                    }
                } else if (!thisProp.equals(thatProp)) {
                    return false;
                }
            }
            throw e;
        }
    }

    public boolean isReferenceIsValidFlag() {
        return true;
    }

    public boolean isDefAsAllowDuplicates() {
        return false;
    }

    /**
     * Resolves without creating; returns null when absent.
     */
    public PropertyInternal getBaseProperty() {
        return getOrResolveProperty(ValueType.UNKNOWN);
    }

    public List getListValues() {
        return new PegaListToJavaListAdapter(this);
    }

    protected PageInternal parent() {
        return mParent.getBasePage();
    }

    /**
     * Drops everything before the first dot of the full reference, keeping the dot, so the same
     * property can be addressed on the fail-safe page: Work.Items(2).Name gives .Items(2).Name. A
     * reference without a dot is returned unchanged.
     */
    String getRef() {
        String fullRef = getReference();
        int index = fullRef.indexOf('.');
        return index >= 0 ? fullRef.substring(fullRef.indexOf('.')) : fullRef;
    }

    /**
     * Renames by rewriting the reference. An atomic reference is replaced by the new name; a
     * compound one keeps the path up to its last property and appends a dot and the new name;
     * without a pool, the new name replaces the reference. The cached property and info are left
     * untouched, and the method always returns true.
     */
    public boolean setName(String aName, boolean aAllowNullName, boolean aFromStorageForm,
                            boolean aSkipValidIdentiferCheck) {
        if (mIsAtomicReference) {
            updateReference(aName);
        } else {
            PropertyReferencePool.StaticI pool = mQueryResolver.getReferencePool();
            if (pool != null) {
                PropertyReference.I reference = pool.get(mPropertyReference);
                PropertyReference.I parentPageRef = reference.removeLastProperty();
                StringBuilder strB = new StringBuilder(parentPageRef.toString());
                mPropertyReference = strB.append(".").append(aName).toString();
            } else {
                updateReference(aName);
            }
        }

        return true;
    }

    /**
     * A plain name is stored in its atomic form and flagged; anything else is stored as given,
     * with the flag cleared.
     */
    private void updateReference(String aReference) {
        String atomicReference = ComplexQueryResolver.getNameIfAtomic(aReference);
        if (null == atomicReference) {
            mIsAtomicReference = false;
            mPropertyReference = aReference;
        } else {
            mIsAtomicReference = true;
            mPropertyReference = atomicReference;
        }
    }

    public void addToList(boolean aUsePosition, int aAtPosition, Object aValue, boolean aBypassReadOnly,
                          boolean aTrackChange, boolean aExpandingStream) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getRef());
    }

    /**
     * String-mode properties return their string value; all others return the empty string.
     */
    public String toString() {
        if (isString())
            return (String) getValue('s');
        else
            return "";
    }

    /**
     * Only string lists, Java object lists and page lists produce an element, fetched or appended
     * as in getOrAddScalarOnList and getOrAddPageOnList; every other mode gives null.
     */
    private Property createAdditionalRowifNeeded(int index) {
        Property propElement = null;
        switch (getMode()) {
            case 'l': case 'o':
                propElement = getOrAddScalarOnList(index);
                break;
            case 'L':
                propElement = getOrAddPageOnList(index);
        }

        return propElement;
    }

    /**
     * Appends a new page at a 1-based index. pxObjClass is set from the page list's embedded class
     * unless that class is blank or the code-list marker. The parent's READONLY feature is lifted
     * while the list is created or re-fetched through the resolver and the page added, then
     * restored. The element read back from the list is returned, not the local page.
     */
    private Page addPage(int index, ListInternal<Page> aList) {
        ListInternal<Page> list = aList;
        Page page = mPageFactory.createPage();
        ImmutablePropertyInfo info = getPropertyInfo();
        boolean isPageList = info != null && info.isModePageList();
        String elementClass = isPageList ? info.getEmbeddedPageClass() : "";
        boolean isClassBlank = StringUtils.isBlank(elementClass);
        boolean isClassCodePegaList = ComplexQueryResolver.isCodePegaList(elementClass);

        if (!isClassBlank && !isClassCodePegaList) {
            page.putScalarValue("pxObjClass", elementClass);
        }

        PageInternal parent = parent();
        boolean isReadOnly = parent.hasFeature(Feature.READONLY);
        if (isReadOnly) {
            parent.removeFeatures(Feature.READONLY);
        }
        if (list == null) {
            list = resolver().createPageList(mPropertyReference, parent());
            list.add(index, page);
        } else {
            list = resolver().getPageList(mPropertyReference, parent());
            list.add(index, page);
        }

        if (isReadOnly) { // restore the read-only state of the parent
            parent.addFeatures(Feature.READONLY);
        }

        return (Page) list.get(index);
    }

    /**
     * Scalar counterpart of addPage, with the same read-only handling; an existing list is
     * re-fetched from the parent page directly rather than through the resolver.
     */
    private<T> ScalarInternal<T> addScalar(int index, ListInternal<Scalar<T>> aList) {
        ListInternal<Scalar<T>> list = aList;
        PageInternal parent = parent();
        boolean isReadOnly = parent.hasFeature(Feature.READONLY);
        Scalar<T> scalar = Values.acquireScalar();
        if (isReadOnly) {
            parent.removeFeatures(Feature.READONLY);
        }
        if (list == null) {
            list = resolver().createScalarList(mPropertyReference, parent());
            list.add(index, scalar);
        } else {
            list = parent.getScalarList(mPropertyReference);
            list.add(index, scalar);
        }

        if (isReadOnly) { // restore the read-only state of the parent
            parent.addFeatures(Feature.READONLY);
        }

        return (ScalarInternal<T>)list.get(index);
    }

    public Object getEntryHandle(ClipboardPage aTopPage, boolean aIncludeSubscripts) {
        return getEntryHandle(aIncludeSubscripts);
    }

    /**
     * Returns the same property on the fail-safe page, or null when there is none.
     */
    public ClipboardPropertyAPI getFailSafeProperty() {
        if (mParent.getFailSafePage() != null) {
            return (ClipboardPropertyAPI) (mParent.getFailSafePage().getProperty(getRef()));
        }

        return null;
    }

    /**
     * Returns the raw String[] entries from the feature, with a fail-safe retry, unlike the
     * private getMessagesList.
     */
    public List<String[]> getMessageListInternal() {
        try {
            Property prop = getOrResolveProperty(ValueType.UNKNOWN);
            if ((prop == null) || !prop.hasFeature(Feature.MESSAGES)) {
                return null;
            }

            MessagingFeature messages = (MessagingFeature) prop.getFeature(Feature.MESSAGES);
            return messages.getMessagesList();
        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return ((ClipboardPropertyAPI) (mParent.getFailSafePage().getProperty(getRef()))).getMessageListInternal();
            }
            throw e;
        }
    }

    @Deprecated
    public boolean isNewGenProperty() {
        return true;
    }

    /**
     * Child page adapters share this adapter's page factory, fail-safe page and resolver, so the
     * fallback carries down the tree.
     */
    protected ClipboardPageAPI createPageAdapter(Page aPage) {
        return new LegacyPageAdapter(aPage, mPageFactory, mParent.getFailSafePage(), mQueryResolver);
    }

    /**
     * Bound adapter whose list position is derived by indexOf.
     */
    protected ClipboardPropertyAPI createPropertyAdapter(LegacyPageAdapter aParent, Property aResolvedProp,
                                                         ClipboardQueryResolver aQueryResolver) {
        return new LegacyPropertyAdapter(aParent, aResolvedProp, aQueryResolver);
    }

    /**
     * Position 0 is rejected because lists start at 1; -1 and other values pass through.
     */
    protected ClipboardPropertyAPI createPropertyAdapter(LegacyPageAdapter aParent, String aPropertyReference,
                                                         int aIndex, ClipboardQueryResolver aQueryResolver) {
        if (0 == aIndex) {
            throw new IndexOutOfBoundsException(String.format("Invalid reference to the zeroth(0) element in list, %s. Lists start from 1.",
                                                              getReference()));
        }

        return new LegacyPropertyAdapter(aParent, aPropertyReference, aIndex, aQueryResolver);
    }

    protected ClipboardPropertyAPI createPropertyAdapter(LegacyPageAdapter aParent, String aRefRelativeToParent,
                                                         String aGroupSubscript, ClipboardQueryResolver aQueryResolver) {
        return new LegacyPropertyAdapter(aParent, aRefRelativeToParent, aGroupSubscript, aQueryResolver);
    }

    /**
     * Bound adapter with a reference and index supplied by the caller.
     */
    protected ClipboardProperty createPropertyAdapter(LegacyPageAdapter mParent,
                                                      Property propElement,
                                                      String reference,
                                                      ClipboardQueryResolver mQueryResolver, int aIndex) {
        return new LegacyPropertyAdapter(mParent, propElement, reference, mQueryResolver, aIndex);
    }

    public VirtualPageList getVirtualListContainer() {
        return null;
    }

    public void encrypt(ClipboardPropertyEncryptor aEncryptable) {
        throw new UnsupportedClipboardOperationException(ON_PROPERTY_NAMED + getReference());
    }

    /**
     * Reports false whether or not the property exists. Resolving first lets an unsupported mode
     * reach the fail-safe page, whose answer is then used.
     */
    public boolean isEncrypted() {
        try {
            Property prop = getOrResolveProperty(ValueType.UNKNOWN);
            if (prop == null) {
                return false;
            }
            return false;

        } catch (UnsupportedOperationException e) {
            if (mParent.getFailSafePage() != null) {
                return ((ClipboardPropertyAPI)mParent.getFailSafePage().getProperty(getRef())).isEncrypted();
            }

            return false;
        }
    }

}
