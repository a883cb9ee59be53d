package com.lanritec.platform.clipboard.adapters.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.pegarules.data.external.clipboard.BasicReference;
import com.lanritec.pegarules.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.pegarules.data.external.clipboard.ClipboardObject;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.pegarules.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.pegarules.data.external.clipboard.ClipboardUtilities;
import com.lanritec.pegarules.data.external.clipboard.LightWeightClipboardPageChangeIndicator;
import com.lanritec.pegarules.data.external.clipboard.MergeStrategy;
import com.lanritec.pegarules.data.external.clipboard.PageEncodeParameters;
import com.lanritec.pegarules.data.external.clipboard.PropertyReference;
import com.lanritec.pegarules.data.external.clipboard.PropertyReferencePool;
import com.lanritec.pegarules.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.pegarules.data.external.clipboard.StacklessUnsupportedOperationException;
import com.lanritec.pegarules.data.external.clipboard.StorageStream;
import com.lanritec.pegarules.data.external.dictionary.EngineClassInfo;
import com.lanritec.pegarules.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.pegarules.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.pegarules.exec.external.util.collections.ListOfObject;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.priv.clipboard.IClipboardPageChangeIndicator;
import com.lanritec.pegarules.priv.clipboard.PegaClipboardPage;
import com.lanritec.pegarules.priv.clipboard.sourceresolver.SourceResolver;
import com.lanritec.pegarules.priv.factory.StringBuilderFactory;
import com.lanritec.pegarules.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.pegarules.pub.PRRuntimeException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.clipboard.InvalidParameterException;
import com.lanritec.pegarules.pub.clipboard.InvalidStreamError;
import com.lanritec.pegarules.pub.clipboard.InvalidValueException;
import com.lanritec.pegarules.pub.clipboard.PRObjectWrapper;
import com.lanritec.pegarules.pub.clipboard.PRStringFormat;
import com.lanritec.pegarules.pub.clipboard.ReadOnlyException;
import com.lanritec.pegarules.pub.clipboard.UnmodifiablePropertyException;
import com.lanritec.pegarules.pub.clipboard.WrongModeException;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.PageDirectory;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.database.RulesetContext;
import com.lanritec.pegarules.pub.dictionary.ClassInfo;
import com.lanritec.pegarules.pub.dictionary.Dictionary;
import com.lanritec.pegarules.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.pegarules.pub.runtime.ParameterPage;
import com.lanritec.pegarules.pub.util.StringMap;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.mgmt.IExecutable;
import com.lanritec.pegarules.session.external.mgmt.IPRThread;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.BlobPageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.CompositePageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.FlatPageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.MapProvider;
import com.lanritec.platform.clipboard.factories.internal.Nulls;
import com.lanritec.platform.clipboard.factories.internal.PageFactoryImpl;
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
import com.lanritec.platform.clipboard.feature.internal.messages.MessagesPropertyVisitor;
import com.lanritec.platform.clipboard.feature.internal.messages.MessagesUnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.internal.messages.MessagingFeatureImpl;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTreeVisitor;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageImpl;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarImpl;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.property.visitor.internal.PageProviderEntrySetIterator;
import com.lanritec.platform.clipboard.property.visitor.internal.UpdateChangeTrackersOnDeletionVisitor;
import com.lanritec.platform.clipboard.types.ValueType;
import com.lanritec.platform.clipboard.utils.internal.ClipboardQueryResolver;
import com.lanritec.platform.clipboard.utils.internal.LegacyToReduxConverter;
import com.lanritec.platform.clipboard.utils.internal.TypeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * {@link ClipboardPageAPI} implementation that delegates to redux {@link Page}.
 */
@SuppressWarnings({"FeatureEnvy", "OverloadedMethodsWithSameNumberOfParameters", "OverloadedMethodsWithSamePackage", "ClassOnlyUsedInOnePackage", "WeakerAccess", "ThisEscapedInObjectConstruction", "JavaDoc", "EnumeratedClass", "FieldCanBeLocal", "MethodWithTooExceptionsDeclared", "TypeMayBeWeakened", "InnerClassMayBeStatic", "UtilityClass", "AccessingNonPublicFieldOfAnotherObject", "MagicCharacter", "LocalVariableAlsoFieldAssignment"})
public class LegacyPageAdapter implements ClipboardPageAPI {

    //~ Static fields/initializers ---------------------------------------------

    private static final String VERSION = ModuleVersion.register("$Id:$");

    // Logger used by the two named-page forward-link methods, which log a warning on each call, or
    // at debug level a stack trace that shows the caller.
    private static final LogHelper oLog = new LogHelper(LegacyPageAdapter.class);

    // Prefix for the message of the UnsupportedClipboardOperationException thrown by the
    // operations this adapter does not carry out. getReference() is appended directly after the
    // colon and space, so the exception text ends with the page reference.
    protected static final String ON_PAGE_NAMED = "An unsupported operation was attempted on page named : ";
    // String.format pattern for the error raised when a message is added to a page without the
    // MESSAGES feature. The %s receives either a reference built by getRef from the field name or
    // the page reference, depending on which add-message path failed.
    private static final String MESSAGING_FEATURE_NOT_ENABLED = "Messaging feature not enabled on page named : %s";

    // Resolver substituted whenever the four-argument constructor receives a null resolver, and
    // always given to the minimal-feature adapter built by create. Being static and final, it is
    // one instance shared by every adapter.
    public static final ClipboardQueryResolver gAtomicResolver = new AtomicReferenceQueryResolver();

    /*
     * 'gComplexResolver' instance starts off as null and will be set to the
     * first non-null resolver encountered.
     */
    private static LegacyToReduxConverter legacyConverter = null;
    // Read at call time by the constructors that take no resolver argument. While it is still
    // null, the four-argument constructor swaps that null for gAtomicResolver, so adapters created
    // before any complex resolver is recorded use the atomic resolver, and later ones use the
    // first complex resolver recorded.
    private static ClipboardQueryResolver gComplexResolver = null;

    // Bit masks for mBooleanSettings, one bit each: shortcut is 1, async load 2,
    // in-declarative-load 4 and valid 8, and the two private masks below are 16 and 32. Setting
    // valid on a byte holding 1 gives 1 | 8 = 9, and clearing it again gives 9 & ~8 = 1.
    // Subclasses can test the protected masks through getBooleanFlag.
    protected static final byte IS_SHORTCUT = 1;
    protected static final byte IS_ASYNC_LOAD = 1 << 1;
    protected static final byte IS_IN_DECLARATIVELOAD = 1 << 2;
    protected static final byte IS_VALID = 1 << 3;
    // Bits 16 (load-only) and 32 (pending passivation) are read and written only through
    // setLoadOnly/isLoadOnly and setPendingPassivation/getPendingPassivation.
    private static final byte IS_LOAD_ONLY = 1 << 4;
    private static final byte IS_PENDING_PASSIVATION = 1 << 5;

    //~ Instance fields --------------------------------------------------------

    PageInternal mPage;
    // Created lazily by getPageChangeIndicator() and then reused for the life of the adapter.
    IClipboardPageChangeIndicator changeIndicator;
    // Optional legacy page consulted when the redux page cannot serve a request; with null, those
    // paths rethrow or return a default. createPageAdapter and ensureDictionary hand this same
    // instance to the adapters they build, while copy() gives the copy its own copy of it.
    private ClipboardPageAPI mFailSafePage;
    // Turns reference strings into scalars, pages and lists on mPage. The four-argument
    // constructor replaces a null argument with gAtomicResolver, but the full constructor stores
    // whatever it is given.
    protected ClipboardQueryResolver mQueryResolver;
    // Handed to child adapters, copies and the adapter factory; getPageFactory returns it.
    protected PageFactory mPageFactory;
    // Packed boolean state using the IS_* masks. copy() passes the whole byte to the copy, but
    // adapters built through the four-argument constructor, such as those from createPageAdapter
    // and ensureDictionary, start at 0.
    private byte mBooleanSettings = 0;

    // Load time of a declare page, set by setDeclarePageLoadTime and carried into copies; 0 when
    // never set. It is part of both equals and hashCode.
    private long mDeclarePageLoadTime = 0;
    // Tenant id: null unless passed to the full constructor or set by setTenantId. It is carried
    // into copies and included in equals and hashCode.
    private String mTentantID;

    //~ Constructors -----------------------------------------------------------

    public LegacyPageAdapter(final Page aPage,
                             final PageFactory aPageFactory) {
        // Uses whatever complex resolver has been recorded so far, which may still be null. The
        // chain ends in the four-argument constructor, where a null resolver becomes
        // gAtomicResolver.
        this(aPage,
             aPageFactory,
             gComplexResolver);
    }

    public LegacyPageAdapter(final Page aPage,
                             final PageFactory aPageFactory,
                             final ClipboardQueryResolver aQueryResolver) {
        // No fail-safe page. A non-null resolver given here may become the shared complex resolver
        // in the four-argument constructor.
        this(aPage,
             aPageFactory,
             null,
             aQueryResolver);
    }

    public LegacyPageAdapter(final Page aPage,
                             final PageFactory aPageFactory,
                             final ClipboardPageAPI aLegacyPageForFailSafe) {
        // Reads gComplexResolver at call time, so an adapter built before any complex resolver is
        // recorded falls back to gAtomicResolver.
        this(aPage,
             aPageFactory,
             aLegacyPageForFailSafe,
             gComplexResolver);
    }

    public LegacyPageAdapter(final Page aPage,
                             final PageFactory aPageFactory,
                             final ClipboardPageAPI aLegacyPageForFailSafe,
                             final ClipboardQueryResolver aQueryResolver) {
        // Starts with no flags set, load time 0 and no tenant id. A null resolver is replaced by
        // gAtomicResolver for this adapter only.
        this(aPage,
             aPageFactory,
             aLegacyPageForFailSafe,
             aQueryResolver == null? gAtomicResolver : aQueryResolver,
             (byte)0,
             0l,
             null);
        // The first non-null resolver passed here becomes the shared default for the constructors
        // without a resolver argument, and later ones never replace it. The test uses
        // aQueryResolver rather than the substituted value, so gAtomicResolver is never recorded
        // as the shared default.
        if (gComplexResolver == null && aQueryResolver != null) {
            gComplexResolver = aQueryResolver;
        }
    }

    public LegacyPageAdapter(final Page aPage,
                             final PageFactory aPageFactory,
                             final ClipboardPageAPI aFailSafePage,
                             final ClipboardQueryResolver aQueryResolver,
                             final byte aBooleanSettings,
                             final long aDeclarePageLoadTime,
                             final String aTentantID) {
        // The cast requires aPage to implement PageInternal; any other Page type fails here with
        // ClassCastException. The remaining arguments are stored exactly as given, including a
        // null resolver.
        mPage = (PageInternal)aPage;
        mPageFactory = aPageFactory;
        mFailSafePage = aFailSafePage;
        mQueryResolver = aQueryResolver;
        mBooleanSettings = aBooleanSettings;
        mDeclarePageLoadTime = aDeclarePageLoadTime;
        mTentantID = aTentantID;
    }

    public PageFactory getPageFactory() {
        return mPageFactory;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public String getString(final String aReference) {
        // Reads through the query resolver, allows autochaining and yields "" rather than null for
        // a missing value. The string overloads funnel into the protected five-argument getString,
        // whose last flag selects the if-present behaviour.
        return getString(false,
                         aReference,
                         false,
                         null,
                         false);
    }

    @Override
    public String getString(final boolean aIsAtomicReference,
                            final String aReference,
                            final boolean aAvoidAutoChain) {
        // aIsAtomicReference becomes the simple-reference flag, which makes the lookup call
        // mPage.getScalar with the name directly instead of having the resolver parse the
        // reference.
        return getString(aIsAtomicReference,
                         aReference,
                         aAvoidAutoChain,
                         null,
                         false);
    }

    @Override
    public String getString(final String aReference,
                            final boolean aAvoidAutoChain,
                            PropertyReference.I aRef) {
        return getString(false,
                         aReference,
                         aAvoidAutoChain,
                         null,
                         false);
    }

    public String getString(final boolean aIsSimpleReference,
                            final String aReference,
                            final boolean aAvoidAutoChain,
                            PropertyReference.I aRef)
    {
       return getString(aIsSimpleReference,
                         aReference,
                         aAvoidAutoChain,
                         aRef,
                         false);
    }


    public String getString(final PegaAPI aPega,
                            final String aReference,
                            final boolean aAvoidAutoChain) {
        // When the caller is an IExecutable that is backward chaining, the value comes from the
        // executable's chaining getter applied to the property adapter for the reference.
        // Otherwise the ordinary string read runs with the given autochain flag.
        if (aPega instanceof IExecutable && aPega.isBackwardChaining()) {
            return ((IExecutable)aPega).getStringValueForChaining(getProperty(aReference));
        }
        else {
            return getString(aReference,
                             aAvoidAutoChain);
        }
    }

    @Override
    public String getString(final String aReference,
                            final boolean aAvoidAutoChain)
    {
        return getString(false,
                         aReference,
                         aAvoidAutoChain,
                         null,
                         false);
    }

    public String getStringIfPresent(final String aReference,
                                     final boolean aAvoidAutoChain, boolean isAtomic)
    {
        // If-present variant: a reference that resolves to no scalar returns null instead of "",
        // and an IndexOutOfBoundsException during resolution also returns null.
        return getString(isAtomic,
                         aReference,
                         aAvoidAutoChain,
                         null,
                         true);
    }

    @Override
    public String getStringIfPresent(final String aReference,
                                     final boolean aAvoidAutoChain)
    {
        return getString(false,
                         aReference,
                         aAvoidAutoChain,
                         null,
                         true);
    }

    @Override
    public String getStringIfPresent(final String aReference,
                                     final boolean aAvoidAutoChain,
                                     PropertyReference.I aRef)
    {
        return getString(false,
                         aReference,
                         aAvoidAutoChain,
                         aRef,
                         true);
    }



    @Override
    public String getRawString(final String aPropertyName,
                               final boolean aIfPresent) {

        // Raw read: autochain is always suppressed, so the value is taken straight from the
        // composite data provider rather than through the scalar's feature-aware getValue.
        return getString(false, aPropertyName, true, null, aIfPresent);
    }

    @Override
    public String getStringIndirect(final String aReference)
    {
        // Follows one level of indirection: if the stored value starts with '=' and has at least
        // one more character, the rest is read as a reference. For example, a stored value
        // "=.Target" returns getString(".Target"). A lone "=" is returned as is, and a value found
        // through the indirection is not followed again.
        String value = getString(aReference);
        if (isIndirectReference(value))
        {
            value = getString(value.substring(1));
        }
        return value;
    }

    private boolean isIndirectReference(final String reference)
    {
        // The length must exceed 1 so that a lone "=" is treated as a plain value rather than as a
        // reference to the empty string.
        return reference.length()>1 && reference.charAt(0) == '=';
    }


    public String getString(final PegaAPI aPega,
                            final String aReference) {
        return getString(aPega,
                         aReference,
                         false);
    }


    @Override
    public String getStringIfPresent(final String aReference) {
        return getString(false,
                         aReference,
                         false,
                         null,
                         true);
    }

    <R> R stringValueGetter(ScalarInternal<?> prop, Function<ScalarInternal<?>, R> func) {

        // Applies func to the scalar. When func throws InvalidValueException, the call is retried
        // once on a new scalar that keeps the data provider, runtime tree and feature factory but
        // uses the null design-time metadata tree, so the value is read without dictionary type
        // information. A null scalar cannot be retried, and its exception is rethrown.
        try {
            return func.apply(prop);
        }
        catch (InvalidValueException ex) {
            if (prop != null) {

                // Backout any data that may have been updated before the exception
                PRThread thread = getThread();
                if(null != thread && null != thread.getStepStatus()){
                    thread.getStepStatus().backoutWorst();
                }

                // Invalid Scalar (Set non-scalar value to scalar property):
                // Get value ignoring current type
                ScalarInternal<?> scalar = new ScalarImpl<>(
                        prop.getDataProvider(),
                        Nulls.gNullFeatureMetadataTree,
                        prop.getRuntimeTree(),
                        prop.getFeatureFactory(),
                        null);
                // The retry is not guarded, so a second InvalidValueException propagates to the
                // caller.
                return func.apply(scalar);
            }
            throw ex;
        }
    }

    protected String getString(
            final boolean aIsSimpleReference,
            final String aReference,
            final boolean aAvoidAutoChain,
            final PropertyReference.I aRef,
            final boolean aIfPresent) {
        try {
            // aIsSimpleReference chooses between a direct single-name lookup on mPage and full
            // reference parsing by the query resolver. Either path can throw the exceptions
            // handled below.
            final ScalarInternal<?> scalarProp = aIsSimpleReference ?
                    mPage.getScalar(aReference) : getQueryResolver().getScalar(aReference, mPage);

            return stringValueGetter(
                    scalarProp,
                    prop-> {
                        final Object value;
                        // The feature-aware getValue is used only when autochaining is not
                        // suppressed and needToBeAutoChained accepts the scalar. In every other
                        // case, the value is read from the scalar's composite data provider.
                        if (!aAvoidAutoChain && needToBeAutoChained(prop)) {
                            value = (prop != null ? prop.getValue() : null);
                        }
                        else {
                            final ScalarDataProvider provider =
                                    (prop == null ? null : prop.getCompositeDataProvider());
                            value = (provider != null ? provider.getValue() : null);
                        }
                        // A missing scalar gives null only in if-present mode, and a present
                        // scalar with no value gives "" in both modes. A non-null value is
                        // converted to its string form by TypeUtils using the scalar's type. So
                        // getStringIfPresent on an absent property returns null, while getString
                        // returns "".
                        return (value == null ? (aIfPresent ? (prop == null ? null : "") : "") :
                                TypeUtils.anyToPega(TypeUtils.getType(prop), value));
                    });
        }
        catch (StacklessCannotResolveTopLevelPageException e) {
            // When a top-level page in the reference cannot be resolved here, that page is looked
            // up on the thread and the matching legacy getter is called with the rest of the
            // reference. A null top page yields "".
            return withTopLevelPageSupport(aReference,
                                           aIfPresent?
                                           (page, reference) -> page != null ? page.getStringIfPresent(reference, aAvoidAutoChain) : ""
                                           : (page, reference) -> page != null ? page.getString(reference, aAvoidAutoChain) : "");
        }
        catch (UnsupportedOperationException e) {
            // Without a fail-safe page, the UnsupportedOperationException propagates. With one,
            // the same read is repeated on it, using the reference made relative by getRef and
            // keeping the if-present choice.
            if (mFailSafePage != null) {
                if(aIfPresent) {
                    return mFailSafePage.getStringIfPresent(getRef(aReference), aAvoidAutoChain, aRef);
                } else {
                    return mFailSafePage.getString(getRef(aReference), aAvoidAutoChain, aRef);
                }
            }
            throw e;
        }
        catch (IndexOutOfBoundsException e) {
            // An IndexOutOfBoundsException raised while resolving counts as absence in if-present
            // mode and is rethrown otherwise.
            if (aIfPresent) {
                return null;
            }
            throw e;
        }
    }

    private boolean needToBeAutoChained(final ScalarInternal<?> scalar) {
        // A scalar needs the feature-aware read when its design-time node carries AUTOCHAIN
        // feature data or the scalar has the READ_TRACKER feature. A null scalar never needs it.
        return scalar != null && (scalar.getDesignTimeTree().getNodeInfo().getFeatureData(
                Feature.AUTOCHAIN) != null ||
                                          scalar.hasFeature(Feature.READ_TRACKER));
    }

    <R> R withTopLevelPageSupport(String aReference, BiFunction<ClipboardPageAPI, String, R> legacyAPI)
    {
        // Splits the reference with the resolver's reference pool. Node 0 names a top-level page
        // fetched from the current thread, and nodes 1 to the end form the sub-reference passed to
        // legacyAPI along with that page, which may be null. For a reference with nodes P, Q and
        // R, page P is fetched and the sub-reference is built from Q and R. Without a pool, or
        // with a blank page name or sub-reference, it throws
        // UnsupportedClipboardOperationException.
        if (mQueryResolver.getReferencePool() != null)
        {
            final PropertyReference.I reference = mQueryResolver.getReferencePool().get(aReference);
            final String topPageName = reference.getNodeName(0);
            if (!StringUtils.isBlank(topPageName))
            {
                // The page returned by the thread may be null; each lambda passed in decides what
                // to return in that case.
                final ClipboardPageAPI topPage = (ClipboardPageAPI)getThread().getPage(topPageName, null, false);
                final String subReference = reference.subReference(1,reference.size()).toString();
                if (!StringUtils.isBlank(subReference))
                {
                    return legacyAPI.apply(topPage, subReference);
                }
            }
        }
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference() + "Operation type: Top level page resolution.");
    }

    @Override
    public ClipboardProperty getProperty(final String aReference,
                                         final boolean aIgnoreDeclaratives)
    {
        return getProperty(false,
                           aReference,
                           aIgnoreDeclaratives,
                           false,
                           false);
    }

    @Override
    public ClipboardProperty getProperty(final boolean aIsAtomic,
                                         final String aReference)
    {
        return getProperty(aIsAtomic,
                           aReference,
                           false,
                           false,
                           false);
    }

    @Override
    public ClipboardProperty getProperty(final PegaAPI aPega,
                                         final String aReference)
    {
        return getProperty(false,
                           aReference,
                           false,
                           false,
                           false);
    }

    // The getIfPresent variants return null when the property adapter reports the property as not
    // present, whereas the getProperty variants return the adapter either way.
    @Override
    public ClipboardProperty getIfPresent(final String aReference)
    {
        return getProperty(false,
                           aReference,
                           false,
                           false,
                           true);
    }

    public ClipboardProperty getIfPresent(final String aReference,
                                          final boolean aAvoidAutoChain)
    {
        return getProperty(false,
                           aReference,
                           aAvoidAutoChain,
                           false,
                           true);
    }

    @Override
    public ClipboardProperty getIfPresent(final String aReference,
                                          final boolean aAvoidAutoChain,
                                          final boolean aAvoidJavaPropLookup)
    {
        return getProperty(false,
                           aReference,
                           aAvoidAutoChain,
                           aAvoidJavaPropLookup,
                           true);
    }

    @Override
    public ClipboardProperty getIfPresent(final boolean aIsAtomic,
                                          final String aReference)
    {
        return getProperty(aIsAtomic,
                           aReference,
                           false,
                           false,
                           true);
    }

    public ClipboardProperty getIfPresent(final boolean aIsAtomic,
                                          final String aReference,
                                          final boolean aAvoidAutoChain,
                                          boolean aAvoidJavaPropLookup) {
        return getProperty(aIsAtomic, aReference, aAvoidAutoChain, aAvoidJavaPropLookup, true);
    }

    @Override
    public ClipboardProperty getProperty(final String aReference)
    {
        return getProperty(false,
                           aReference,
                           false,
                           false,
                           false);
    }

    // The entry codes are applied only when a property comes back, because the fallback paths of
    // getProperty can return null.
    public ClipboardProperty getProperty(final String aReference, final String aEntryCodes) {

        ClipboardProperty property = getProperty(false,
                aReference,
                false,
                false,
                false);
        if(property != null) {
            property.setEntryCode(aEntryCodes);
        }

        return property;
    }

    @Override
    public ClipboardProperty getProperty(final boolean aIsAtomic,
                                         final String aReference,
                                         final boolean aAvoidAutoChain)
    {
        return getProperty(aIsAtomic,
                           aReference,
                           aAvoidAutoChain,
                           false,
                           false);
    }

    protected ClipboardProperty getProperty(final boolean aIsAtomic,
                                            final String aReference,
                                            final boolean aAvoidAutoChain,
                                            final boolean aAvoidJavaPropLookup,
                                            final boolean aIfPresent) {
        LegacyPropertyAdapter prop = null;
        try {
            prop = createPropertyAdapter(this, aReference, aIsAtomic, mQueryResolver);
            // Without a fail-safe page, and outside if-present mode, the adapter is returned
            // without consulting isNotPresent. In every other case isNotPresent is evaluated
            // first, and any UnsupportedOperationException it throws is handled by the catch
            // below. So with a fail-safe page, even a plain getProperty can end up being answered
            // by the fail-safe page.
            if (mFailSafePage == null && !aIfPresent) {
                return prop;
            }

            if(!prop.isNotPresent() || !aIfPresent) {
                return prop;
            }
            // Reached only in if-present mode, for a property the adapter reports as not present.
            return null;
        }
        catch (StacklessCannotResolveTopLevelPageException e) {
            // For an unresolvable top-level page, the property is fetched from the thread's page
            // using the rest of the reference; a missing page yields null in both modes.
            return withTopLevelPageSupport(aReference,
                                           (page, reference) -> page != null ?
                                                                aIfPresent ? page.getIfPresent(aIsAtomic, reference) : page.getProperty(aIsAtomic, reference)
                                                                : null);
        }
        catch (UnsupportedOperationException e) {
            // Holds the fail-safe result, or null when there is no fail-safe page. Unlike
            // getString, this path does not rethrow the exception.
            ClipboardProperty fprop = getIfPresentFailSafe(aIsAtomic, aReference, aAvoidAutoChain,
                                                    aAvoidJavaPropLookup, aIfPresent);

            // Create a dummy entry on the base page so the property is present there as well
            if(mQueryResolver.isFeaturePresent(aReference, mPage, 2)){
                String ref = aReference;
                if((Object) e instanceof StacklessUnsupportedOperationException){
                    ref = ((StacklessUnsupportedOperationException)(Object) e).getPropertyName();
                }
                putDummyKeyValue(ref, fprop != null? fprop.getMode() : '?', getBasePage(), mQueryResolver);
            }
            return fprop;
        }
        catch (IndexOutOfBoundsException e) {
            if (aIfPresent) {
                return null;
            }
            throw e;
        }
    }

    protected static void putDummyKeyValue(final String aReference, final char aMode, final PageInternal aBasePage, final ClipboardQueryResolver aQueryResolver) {
        // Builds a scratch page on the base page's data provider, with a PageFactoryImpl using the
        // base page's feature factory. Without a reference pool, or for a single-name reference,
        // the name is written through putAppropriate. For a longer reference, the mode picks the
        // resolver call: 's' writes an empty scalar, 'S' resolves a page, 'L' resolves a page
        // list, and any other mode writes nothing.
        final PageFactory pageFactory = new PageFactoryImpl(aBasePage.getFeatureFactory());
        final PageInternal editable = (PageInternal)pageFactory.createPage("", "", aBasePage.getDataProvider());
        if (aQueryResolver.getReferencePool() == null) {
            putAppropriate(aReference, aMode, editable);
        } else {
            final String atomic = ComplexQueryResolver.getNameIfAtomic(aReference);
            if (atomic != null) {
                putAppropriate(atomic, aMode, editable);
            } else {
                if (aMode == 's') {
                    try{
                        // Any Throwable from writing the empty scalar is swallowed, so a failed
                        // placeholder does not disturb the caller's fail-safe result. This call
                        // uses a second scratch page on the same data provider.
                        aQueryResolver.putScalarValue(aReference, "", (PageInternal) pageFactory.createPage("", "", aBasePage.getDataProvider()));
                    }catch (Throwable t){

                    }
                } else if (aMode == 'S') {
                    aQueryResolver.getPage(aReference, editable);
                } else if(aMode == 'L'){
                    aQueryResolver.getPageList(aReference, editable);
                }
            }
        }
    }

    private static void putAppropriate(final String aReference, final char aMode, final Page editable) {
        // Nothing is written when the name already exists, so a placeholder never replaces an
        // existing value. Mode 'S' gets an empty page; every other mode, including '?' and 's',
        // gets an empty page list.
        if (!editable.containsKey(aReference)) {
            if (aMode == 'S') {
                PageFactory factory = new PageFactoryImpl();
                editable.putPage(aReference, factory.createPage());
            } else {
                editable.putPageList(aReference, Values.acquirePageList());
            }
        }
    }

    private ClipboardProperty getIfPresentFailSafe(final boolean aIsAtomic, final String aReference, final boolean aAvoidAutoChain, final boolean aAvoidJavaPropLookup, final boolean aIfPresent)
    {
        // Both branches address the fail-safe page with the reference that getRef makes relative
        // to this page's position, not with the raw reference.
        if (mFailSafePage != null) {
            if(aIfPresent) {
                return mFailSafePage.getIfPresent(getRef(aReference), aAvoidAutoChain, aAvoidJavaPropLookup);
            } else {
                return mFailSafePage.getProperty(getRef(aReference), aAvoidAutoChain);
            }
        }
        return null;
    }

    public Object getValueInTypeIfPresent(final String aReference,
                                          final boolean aAvoidAutoChain,
                                          final char aType,
                                          final boolean aCreateLeafProperty)
    {
        // Records whether AUTOCHAIN was on, so the finally block adds it back only when this call
        // removed it. With aAvoidAutoChain set, the feature is off only while this read runs.
        final boolean isAutochainEnabled = mPage.hasFeature(Feature.AUTOCHAIN);
        try {
            if (isAutochainEnabled && aAvoidAutoChain) {
                mPage.removeFeatures(Feature.AUTOCHAIN);
            }
            // The value is converted to the requested type character by TypeUtils, using the
            // scalar's own type. A missing scalar or a null value returns null, which
            // getNativeValue replaces with the type's default.
            final ScalarInternal<?> scalarVal = getQueryResolver().getScalar(aReference, mPage);
            Object val = (scalarVal == null ? null : scalarVal.getValue());
            return (val != null ? TypeUtils.getTypeSpecificValueForGet(aType, val, TypeUtils.getType(scalarVal)) : null);
        }
        catch (UnsupportedOperationException e) {
            if (mFailSafePage != null) {
                // The fail-safe path receives the original avoid-autochain flag. AUTOCHAIN is
                // still removed from mPage at this point and is restored afterwards in the finally
                // block.
                return retrieveNativeValueViaFallBackPage(aReference, aAvoidAutoChain, aType);
            }
            throw e;
        }
        finally {
            if (isAutochainEnabled && aAvoidAutoChain) {
                mPage.addFeatures(Feature.AUTOCHAIN);
            }
        }
    }

    private Object retrieveNativeValueViaFallBackPage(final String aReference, final boolean aAvoidAutoChain, final char aType) {
        // Asks the fail-safe page for the value; the create-leaf argument is true for every
        // requested type except 'T'. When a ClipboardProperty comes back instead of a converted
        // value, its string is read, "" is treated as null, and PRStringFormat converts from the
        // property's type to the requested type. Any other result is returned as is.
        ClipboardProperty theProp = null;
        String theValue = null;
        final Object returned = mFailSafePage.getValueInType(getRef(aReference),
                                                             aAvoidAutoChain,
                                                             null,
                                                             aType,
                                                             aType != 'T');

        if (returned instanceof ClipboardProperty)
        {
            theProp = (ClipboardProperty)returned;
            theValue = (((ClipboardProperty)returned).getStringValue(aAvoidAutoChain));
            if ("".equals(theValue))
            {
                theValue = null;
            }

            final char type = theProp.getType();

            return PRStringFormat.pegaToAny(type, theValue, null, aType);
        }
        else
        {
            return returned;
        }
    }

    public Object getValueInTypeIfPresent(final String aReference,
                                          final boolean aAvoidAutoChain,
                                          PropertyReference.I aRef,
                                          final char aType,
                                          final boolean aCreateLeafProperty)
    {
        return getValueInTypeIfPresent(aReference,
                                       aAvoidAutoChain,
                                       aType,
                                       aCreateLeafProperty);
    }

    @Override
    public Object getValueInType(final String aReference,
                                 final boolean aAvoidAutoChain,
                                 PropertyReference.I aRef,
                                 final char aType,
                                 final boolean aCreateLeafProperty) {
        return getValueInTypeIfPresent(aReference,
                                       aAvoidAutoChain,
                                       aRef,
                                       aType,
                                       aCreateLeafProperty);
    }

    @Override
    public ClipboardPage getPage(final String aReference)
    {
        try {
            // The page value is read through a temporary property adapter for the reference. The
            // fallback reads the fail-safe page's page at the relative reference.
            return new LegacyPropertyAdapter(this, aReference, mQueryResolver).getPageValue();
        }
        catch (final UnsupportedOperationException e)
        {
            if (mFailSafePage != null)
            {
                return mFailSafePage.getPage(getRef(aReference));
            }
            throw e;
        }
    }

    @Override
    public void setName(String aName) {
        // The redux page is rebuilt rather than renamed in place. A new PageImpl gets the same
        // data provider, trees and feature factory, plus a new ancestor link holding the new name
        // and the old parent, or no parent when there was no link info.
        AncestorLinkInfo info = mPage.getAncestorLinkInfo();
        mPage = new PageImpl(mPage.getDataProvider(),
                             mPage.getDesignTimeTree(),
                             mPage.getRuntimeTree(),
                             mPage.getFeatureFactory(),
                             new AncestorLinkInfo(aName,
                                                  info != null ? info.getParent() : null));
    }

    public void setName(String aName, boolean aSkipValidIdentiferCheck) {
        setName(aName);
    }

    // The shortcut, declarative-load, load-only, valid, async-load and pending-passivation
    // accessors each read or write one bit of mBooleanSettings through getBooleanFlag and
    // setBooleanFlag.
    public boolean isShortcut() {
        return getBooleanFlag(IS_SHORTCUT);
    }

    public void setIsShortcut(boolean aValue) {
        setBooleanFlag(IS_SHORTCUT, aValue);
    }

    @Override
    public String getName() {
        try {
            // A page whose ancestor link has a parent other than a page directory reports "" as
            // its name. A page held by a directory, or one with no parent, reports the link's
            // name, with null mapped to "". A page without the ANCESTORLINK feature also reports
            // "".
            final AncestorLinkFeature link =
                    (AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK);
            if (link.getParent() != null && !(getParent() instanceof PageDirectory)) {
                return "";
            }
            else {
                final String name = link.getName();
                return (name == null ? "" : name);
            }
        }
        catch (UnsupportedFeatureException e) {
            return "";
        }
    }

    @Override
    public Collection values() {
        return values(true);
    }

    public Collection values(boolean aAvoidExpand)
    {
        return values(true,
                      true);
    }

    public Collection values(final boolean aAvoidExpand,
                             final boolean aSkipPropCreationForJavaPage)
    {
        // Live view over entrySet(): each next() yields a freshly built property adapter, size is
        // the redux page's size, and removal through the iterator throws. The anonymous set has no
        // entrySet of its own, so the call resolves to this adapter's entrySet().
        return new AbstractSet<ClipboardPropertyAPI>()
        {
            @Override
            public Iterator<ClipboardPropertyAPI> iterator()
            {
                return new Iterator<ClipboardPropertyAPI>()
                {
                    private Iterator<Map.Entry<String, ClipboardPropertyAPI>> i = entrySet()
                            .iterator();

                    @Override
                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    @Override
                    public ClipboardPropertyAPI next() {
                        return i.next().getValue();
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
                    }
                };
            }

            public int size() {
                return mPage.size();
            }
        };
    }

    @Override
    public Set entrySet() {
        return entrySet(true);
    }

    public Set entrySet(final boolean aResolveValues)
    {
        // Entries are produced lazily. The key is the data provider's key, and getValue creates a
        // new property adapter on every call, so two calls return two distinct adapters. setValue
        // and remove throw, and size reports mPage.size().
        return new AbstractSet<Map.Entry<String,ClipboardProperty>>() {

            public Iterator<Map.Entry<String,ClipboardProperty>> iterator() {
                return new Iterator<Map.Entry<String,ClipboardProperty>>() {
                    final Iterator<Map.Entry<String,DataProvider>> i = getIterator();

                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    public Map.Entry<String,ClipboardProperty> next() {
                        final Map.Entry<String, DataProvider> currentEntry = i.next();
                        return new Map.Entry<String,ClipboardProperty>()
                        {
                            public String getKey()
                            {
                                return currentEntry.getKey();
                            }

                            public ClipboardProperty getValue()
                            {
                                return createPropertyAdapter(LegacyPageAdapter.this, currentEntry.getKey(), getQueryResolver());
                            }

                            public ClipboardProperty setValue(final ClipboardProperty aValue)
                            {
                                throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
                            }
                        };
                    }

                    public void remove() {
                        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
                    }

                    private Iterator<Map.Entry<String,DataProvider>> getIterator()
                    {
                        // Uses the provider's own iterator when it is a MapProvider, a
                        // FlatPageDataProvider or a CompositePageDataProvider, tested in that
                        // order. Any other provider is wrapped in PageProviderEntrySetIterator.
                        final PageDataProvider provider = mPage.getCompositeDataProvider();

                        if (provider instanceof MapProvider)
                        {
                            return ((MapProvider)provider).iterator();
                        }
                        else if (provider instanceof FlatPageDataProvider)
                        {
                            return ((FlatPageDataProvider)provider).iterator();
                        }
                        else if (provider instanceof CompositePageDataProvider)
                        {
                            return ((CompositePageDataProvider)provider).iterator();
                        }
                        else
                        {
                            return new PageProviderEntrySetIterator(mPage.getCompositeDataProvider());
                        }

                    }
                };
            }

            public int size() {
                return mPage.size();
            }
        };
    }

    @Override
    public Set keySet() {
        // Iterates entrySet(false) and reads only keys, so no property adapters are created while
        // names are listed.
        return new AbstractSet<String>() {
            public Iterator<String> iterator() {
                return new Iterator<String>() {
                    private Iterator<Map.Entry<String,ClipboardPropertyAPI>> i = entrySet(false).iterator();

                    public boolean hasNext() {
                        return i.hasNext();
                    }

                    public String next() {
                        return i.next().getKey();
                    }

                    public void remove() {
                        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
                    }
                };
            }

            public int size() {
                return mPage.size();
            }
        };
    }

    @Override
    public char getMode(final String aReference)
    {
        try {
            // First guesses the type from the stored data; only when that guess is UNKNOWN is the
            // property info consulted. The info's mode is used when the info is present with a
            // known mode, or when there is no fail-safe page (a null info then gives '?').
            // Otherwise the fail-safe page's property supplies the mode. For example, an info with
            // an unknown mode defers to the fail-safe page when one exists, and returns its own
            // mode when none does.
            final ValueType type =
                    mQueryResolver.guessTypeViaDataProvider(mPage, aReference);

            if (type == ValueType.UNKNOWN) {
                final ImmutablePropertyInfo info =
                        mQueryResolver.getChildInfo(aReference, mPage);
                return ((info != null && !info.isModeUnknown()) || mFailSafePage == null ?
                        (info == null ? '?' : info.getMode()) :
                        mFailSafePage.getProperty(getRef(aReference)).getMode());
            }
            else {
                return type.getMode();
            }
        }
        catch (StacklessCannotResolveTopLevelPageException e) {
            // The cast to Character unboxes the lambda's result, and a null top page gives '?'.
            return (Character) withTopLevelPageSupport(aReference,
                                            (page, reference) -> page == null ? '?' : page.getMode(reference));
        }
        catch (UnsupportedOperationException e) {
            if (mFailSafePage != null) {
                return mFailSafePage.getMode(getRef(aReference));
            }
            throw e;
        }
    }

    @Override
    public char getType(final String aReference) {
        final ImmutablePropertyInfo info;
        try {
            // Unlike getMode, no guess from the stored data is made here. The type comes from the
            // property info by the same rule: a known info, or the absence of a fail-safe page,
            // decides locally, and otherwise the fail-safe property's type is used. A missing info
            // without a fail-safe page gives '?'.
            info = mQueryResolver.getChildInfo(aReference, mPage);
        }
        catch (StacklessCannotResolveTopLevelPageException e) {
            return (Character) withTopLevelPageSupport(aReference,
                                            (page, reference) -> page == null ? '?' : page.getType(reference));
        }

        return ((info != null && !info.isModeUnknown()) || mFailSafePage == null ?
                (info == null ? '?' : info.getType()) :
                mFailSafePage.getProperty(getRef(aReference)).getType());
    }

    @Override
    public int size() {
        return mPage.size();
    }

    @Override
    public void putString(final String aReference,
                          final String aValue) {
        // The resolver parses the reference and writes the scalar value relative to mPage.
        mQueryResolver.putScalarValue(aReference, aValue, mPage);
    }

    public void putStringNoIdentifierCheck(final String aReference,
                                           final String aValue)
    {
        putStringNoIdentifierCheck(aReference, aValue, false);
    }

    public void putStringNoIdentifierCheck(final String aReference,
                                           final String aValue, boolean aForceBlank)
    {
        putString(aReference, aValue);
    }

    @Override
    public String getXML()
    {
        return getXML(null);
    }


    public String getXML(final String aReference)
    {
        // Serializes through the clipboard utility obtained from the feature factory; with no
        // utility, the result is "". The page serialized is the one from ensureDictionary, which
        // may be a separate adapter that carries dictionary metadata and lacks the READ_TRACKER
        // feature.
        final ClipboardUtilities.StaticI utils = mPage.getFeatureFactory().getClipboardUtility();
        return (utils != null ? utils.getXML(ensureDictionary(), aReference) : "");
    }

    public String getXML(final byte aXMLOption)
    {
        return getXML(aXMLOption,
                      false,
                      false);
    }

    public String getXML(final byte aXMLOption,
                         final boolean aForDisplay)
    {
        return getXML(aXMLOption,
                      false,
                      aForDisplay,
                      true);
    }

    public String getXML(final byte aXMLOption,
                         final boolean aSortProperties,
                         final boolean aSerializeJavaProperties)
    {
        return getXML(aXMLOption,
                      aSortProperties,
                      aSerializeJavaProperties,
                      true);
    }

    public String getXML(final byte aXMLOption,
                         final boolean aSortProperties,
                         final boolean aSerializeJavaProperties,
                         final boolean aProcessRuleMessages)
    {
        return getXML(aXMLOption,
                      aSortProperties,
                      aSerializeJavaProperties,
                      aProcessRuleMessages,
                      true);
    }

    public String getXML(final byte aXMLOption,
                         final boolean aSortProperties,
                         final boolean aSerializeJavaProperties,
                         final boolean aProcessRuleMessages, final boolean serializeJavaObjects) {
        // With a clipboard utility available, the ensureDictionary view of the page is serialized
        // using the given options; without one, the result is "".
        final ClipboardUtilities.StaticI utils = mPage.getFeatureFactory().getClipboardUtility();
        String returnValue = "";
        if (utils != null) {
            returnValue =
                    utils.getXML(ensureDictionary(),
                                 aXMLOption,
                                 aSortProperties,
                                 aSerializeJavaProperties,
                                 true,
                                 true,
                                 null,
                                 null,
                                 aProcessRuleMessages, serializeJavaObjects);
        }
        return returnValue;
    }

    @Override
    public boolean isEmpty() {
        return mPage.isEmpty();
    }

    @Override
    public boolean isEmpty(final String aReference)
    {
        // Emptiness is judged by the property adapter for the reference, not by looking at mPage
        // directly.
        return getProperty(aReference).isEmpty();
    }

    @Override
    public int getInteger(final String aReference,
                          final boolean aAvoidAutoChain) {
        // Reads through getNativeValue, so a missing or null value gives the INTEGER default
        // instead of null, and the cast to Integer then unboxes it. Only an
        // UnsupportedOperationException falls back to the fail-safe page.
        try {
            return (Integer)getNativeValue(aReference,
                                           ClipboardObject.DefaultValueForType.INTEGER,
                                           aAvoidAutoChain);
        }
        catch (final UnsupportedOperationException e) {
            if (mFailSafePage != null) {
                return mFailSafePage.getInteger(getRef(aReference), aAvoidAutoChain);
            }
            throw e;
        }
    }

    @Override
    public boolean getBoolean(final String aReference,
                              final boolean aAvoidAutoChain) {
        try {
            // Same pattern as getInteger, using the BOOLEAN default; the cast unboxes to a
            // primitive boolean.
            return (Boolean)getNativeValue(aReference,
                                           ClipboardObject.DefaultValueForType.BOOLEAN,
                                           aAvoidAutoChain);
        }
        catch (final UnsupportedOperationException e) {
            if (mFailSafePage != null) {
                return mFailSafePage.getBoolean(getRef(aReference), aAvoidAutoChain);
            }
            throw e;
        }
    }

    public void putString(final String aName,
                          final String aValue,
                          final boolean aAtomicName) {
        putString(aName, aValue);
    }

    public int getInteger(final PegaAPI aPega,
                          final String aReference,
                          final boolean aAvoidAutoChain) {
        return getInteger(aReference, aAvoidAutoChain);
    }

    @Override
    public int getInteger(final String aReference)
    {
        return getInteger(aReference, false);
    }

    public double getDouble(final PegaAPI aPega,
                            final String aReference,
                            final boolean aAvoidAutoChain) {
        return getDouble(aReference, aAvoidAutoChain);
    }

    public java.util.Date getDate(final PegaAPI aPega,
                                  final String aReference,
                                  final boolean aAvoidAutoChain) {
        return getDate(aReference, aAvoidAutoChain);
    }

    public boolean getBoolean(final PegaAPI aPega,
                              final String aReference,
                              final boolean aAvoidAutoChain) {
        return getBoolean(aReference, aAvoidAutoChain);
    }

    public BigDecimal getBigDecimal(final PegaAPI aPega,
                                    final String aReference,
                                    final boolean aAvoidAutoChain) {
        return getBigDecimal(aReference, aAvoidAutoChain);
    }

    public int getInteger(final PegaAPI aPega,
                          final String aReference) {
        return getInteger(aReference);
    }

    public double getDouble(final String aReference)
    {
        return getDouble(aReference, false);
    }

    public double getDouble(final PegaAPI aPega,
                            final String aReference) {
        return getDouble(aReference);
    }

    @Override
    public java.util.Date getDate(final String aReference)
    {
        return getDate(aReference, false);
    }

    public java.util.Date getDate(final PegaAPI aPega,
                                  final String aReference)
    {
        return getDate(aReference);
    }

    @Override
    public boolean getBoolean(final String aReference)
    {
        return getBoolean(aReference, false);
    }

    public boolean getBoolean(final PegaAPI aPega,
                              final String aReference)
    {
        return getBoolean(aReference);
    }

    public BigDecimal getBigDecimal(final String aReference)
    {
        return getBigDecimal(aReference, false);
    }

    public BigDecimal getBigDecimal(final PegaAPI aPega,
                                    final String aReference)
    {
        return getBigDecimal(aReference);
    }

    @Override
    public double getDouble(final String aReference,
                            final boolean aAvoidAutoChain) {
        try {
            // Same pattern as getInteger, using the DOUBLE default and unboxing to a primitive
            // double.
            return (Double)getNativeValue(aReference,
                                          ClipboardObject.DefaultValueForType.DOUBLE,
                                          aAvoidAutoChain);
        }
        catch (final UnsupportedOperationException e) {
            if (mFailSafePage != null) {
                return mFailSafePage.getDouble(getRef(aReference), aAvoidAutoChain);
            }
            throw e;
        }
    }

    @Override
    public Date getDate(final String aReference,
                        final boolean aAvoidAutoChain) {
        try {
            // Same pattern, using the DATE default; the value is returned as a Date object, not
            // unboxed.
            return (Date)getNativeValue(aReference,
                                        ClipboardObject.DefaultValueForType.DATE,
                                        aAvoidAutoChain);
        }
        catch (final UnsupportedOperationException e) {
            if (mFailSafePage != null) {
                return mFailSafePage.getDate(getRef(aReference), aAvoidAutoChain);
            }
            throw e;
        }
    }

    @Override
    public BigDecimal getBigDecimal(final String aReference,
                                    final boolean aAvoidAutoChain) {
        try {
            // Same pattern, using the BIGDECIMAL default and the BigDecimal type imported by this
            // class.
            return (BigDecimal)getNativeValue(aReference,
                                              ClipboardObject.DefaultValueForType.BIGDECIMAL,
                                              aAvoidAutoChain);
        }
        catch (final UnsupportedOperationException e) {
            if (mFailSafePage != null) {
                return mFailSafePage.getBigDecimal(getRef(aReference), aAvoidAutoChain);
            }
            throw e;
        }
    }

    @Override
    public Object getObject(final String aReference)
    {
        try {
            // Same pattern, using the TYPE_JAVAOBJECT default, with autochaining allowed.
            return getNativeValue(aReference,
                                  ClipboardObject.DefaultValueForType.TYPE_JAVAOBJECT,
                                  false);
        }
        catch (final UnsupportedOperationException e) {
            if (mFailSafePage != null) {
                return mFailSafePage.getObject(getRef(aReference));
            }
            throw e;
        }
    }

    @Override
    public void putStringOverride(final String aReference,
                                  final String aValue,
                                  final boolean aOverrideReadOnly,
                                  final boolean aClearMessages,
                                  final boolean aTrackChanges,
                                  final boolean aSkipValidIdentifierCheck,
                                  boolean aAtomicName)
    {
        // A null reference is rejected up front; a blank but non-null reference continues into the
        // put.
        if (aReference == null) {
            throw new InvalidParameterException("aReference",
                                                getClass().getName(),
                                                "putStringOverride",
                                                "must not be null. Page : " + getReference());
        }
        // A read-only page refuses the write unless override is requested.
        if (!aOverrideReadOnly && isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(),
                                        "remove(String, boolean, boolean, boolean)");
        }

        // READONLY is stripped from mPage only when the page is read-only and override was
        // requested. The finally block puts it back, so the page remains read-only even if the put
        // throws.
        final boolean isOverrideReadOnlyRequired = isReadOnly() && aOverrideReadOnly;

        if (isOverrideReadOnlyRequired) {
            mPage.removeFeatures(Feature.READONLY);
        }

        try {
            if(aAtomicName){
                // An atomic name is written directly into mPage without reference parsing;
                // otherwise putString lets the resolver parse the reference.
                mPage.putScalarValue(aReference, aValue);
            }else{
                putString(aReference, aValue);
            }
        }
        finally {
            if (isOverrideReadOnlyRequired) {
                mPage.addFeatures(Feature.READONLY);
            }
        }
    }


    @Override
    public Object removeOverride(final String aReference,
                                 final boolean aOverrideProtection,
                                 final boolean aTrackChange,
                                 final boolean aBypassReadOnly)
    {
        // Blank references are rejected here, not only null ones.
        if (StringUtils.isBlank(aReference)) {
            throw new InvalidParameterException("aReference",
                                                getClass().getName(),
                                                "remove(Object)",
                                                "must not be empty or null. Page : " + getReference());
        }
        if (!aBypassReadOnly && isReadOnly()) {
            throw new ReadOnlyException(getReference(), getClass().getName(),
                                        "remove(String, boolean, boolean, boolean)");
        }

        // The property adapter is resolved before the reserved check so that its access flag can
        // be tested; aOverrideProtection skips that test.
        ClipboardPropertyAPI prop = (ClipboardPropertyAPI)getProperty(aReference);
        if (!aOverrideProtection && (prop.hasAccessReserved())) {
            throw new UnmodifiablePropertyException(getReference(), getClass().getName(),
                                                    "remove(String, boolean, boolean, boolean)",
                                                    "property " + prop.getName() + " is reserved");
        }

        // READONLY is lifted and restored around the removal in the same way as in
        // putStringOverride, so a failing removal still leaves a read-only page read-only.
        final boolean isByPassingReadOnlyRequired = isReadOnly() && aBypassReadOnly;

        if (isByPassingReadOnlyRequired) {
            mPage.removeFeatures(Feature.READONLY);
        }

        try {
            // A single-name reference is removed directly from mPage; anything longer is removed
            // through the property adapter.
            String atomicRef = ComplexQueryResolver.getNameIfAtomic(aReference);
            if(atomicRef != null) {
                mPage.remove(atomicRef);
            } else {
                prop.removeFromClipboard();
            }
        }
        finally {
            if (isByPassingReadOnlyRequired) {
                mPage.addFeatures(Feature.READONLY);
            }
        }

        // Returns null whether or not anything was removed.
        return null;
    }

    public void setDeclarePageLoadTime(long aMLoadDateTime) {
        mDeclarePageLoadTime = aMLoadDateTime;
    }

    @Override
    public long getDeclarePageLoadTime()
    {
        return mDeclarePageLoadTime;
    }

    @Override
    public String getClassName()
    {
        // The class name comes first from the raw pxObjClass value read straight from the
        // composite data provider. When that is blank, the dictionary feature data's embedded page
        // class is used instead. A page with neither returns "", never null.
        String className = (String)mPage.getCompositeDataProvider().getScalarValue("pxObjClass");

        if (StringUtils.isBlank(className))
        {
            final ImmutablePropertyInfo info =
                    (ImmutablePropertyInfo)mPage.getDesignTimeTree()
                                                .getNodeInfo()
                                                .getFeatureData(Feature.DICTIONARY);

            if (info != null)
            {
                className = info.getEmbeddedPageClass();
            }
        }

        return (className == null ? "" : className);
    }

    @Override
    public boolean isReadOnly()
    {
        // Read-only is a bit in the runtime tree's feature combination; the result is true when
        // all of the READONLY id's bits are set in it.
        return ((mPage.getRuntimeTree().getNodeInfo().getFeaturesCombination() &
                 Feature.READONLY.featureID()) ==
                Feature.READONLY.featureID());
    }

    public boolean setIsReadOnly(boolean aValue) {
        // Returns false and changes nothing when the state already matches. Otherwise it rebuilds
        // mPage around a runtime tree with READONLY added or removed and returns true. Making a
        // page read-only also removes AUTOCHAIN, but making it writable does not add AUTOCHAIN
        // back.
        final boolean isReadOnly = isReadOnly();

        if (isReadOnly == aValue) {
            return false;
        }
        else {
            FeatureDataTree newTree = mPage.getRuntimeTree();

            newTree = (aValue ? newTree.addFeatures(Feature.READONLY) : newTree.getWithoutFeatures(null, Feature.READONLY));
            mPage =
                    new PageImpl(mPage.getDataProvider(), mPage.getDesignTimeTree(), newTree,
                                 mPage.getFeatureFactory(), mPage.getAncestorLinkInfo());
            if (aValue) {
                mPage.removeFeatures(Feature.AUTOCHAIN);
            }
            return true;
        }
    }

    public boolean setIsReadOnly(boolean aValue,
                                 Set<String> aExceptedProperties)
    {
        return setIsReadOnly(aValue);
    }

    public PRThread getThread()
    {
        // Returns the current thread's context from ThreadContainer. It may be null, which
        // getClassInfo and stringValueGetter test for.
        return ThreadContainer.get();
    }

    @Override
    public void setParent(ClipboardObject aParent) {

        // Only null or a PageDirectory is accepted as a parent; any other ClipboardObject is
        // silently ignored. The fail-safe page gets the same parent first, then mPage is rebuilt
        // with a new ancestor link holding the current name and the new parent.
        if (aParent == null || aParent instanceof PageDirectory) {
            if (mFailSafePage != null)
            {
                mFailSafePage.setParent(aParent);
            }

            mPage = new PageImpl(mPage.getDataProvider(),
                                 mPage.getDesignTimeTree(),
                                 mPage.getRuntimeTree(),
                                 mPage.getFeatureFactory(),
                                 new AncestorLinkInfo(getName(),
                                                      aParent));
        }
    }

    public void setParent(ClipboardObject aParent, boolean aIsInThreadFamily)
    {
        setParent(aParent);

    }

    @Override
    public ClipboardObject getParent()
    {
        // A directory parent is returned as is. Any other parent is represented by a property
        // adapter built with mPage as its resolved property. Without the ANCESTORLINK feature, or
        // with no parent, null is returned.
        if (mPage.hasFeature(Feature.ANCESTORLINK)) {
            final AncestorLinkFeature link =
                    (AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK);
            if (link.getParent() instanceof PageDirectory) {
                return (ClipboardObject)link.getParent();
            }
            else if (link.getParent() != null) {
                return createPropertyAdapter(this, mPage, getQueryResolver());
            }
        }

        return null;
    }

    @Override
    public ClipboardProperty getParentProperty()
    {
        try {
            // Unlike getParent, which returns null in that case, this throws when the page has no
            // ANCESTORLINK feature. A non-directory parent is returned as the property adapter
            // from getParent.
            final AncestorLinkFeature link = (AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK);
            if (link.getParent() instanceof PageDirectory) {
                return null; // a name within a directory is not a property name
            }
            else {
                return (ClipboardProperty)getParent();
            }
        }
        catch (UnsupportedFeatureException e) {
            throw new UnsupportedClipboardOperationException("Ancestor link feature not enabled on " +
                                                             getReference());
        }
    }

    @Override
    public ClipboardPage getParentPage() {
        try {
            final AncestorLinkFeature link =
                    (AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK);
            if (link.getParent() instanceof PageDirectory) {
                return null; // a name within a directory is not a property name
            }
            else {
                // Walks the ancestor links upward, and a directory ends the walk with null. A
                // parent property of type PAGE is the answer, except when its dictionary info is
                // in group mode; then the page holding the group, one link further up, is
                // returned. A parent of any other type is passed over by moving to its own
                // ancestor link. A link without a parent, or a property without the link feature,
                // yields null.
                AncestorLinkFeature tempLink = link;
                // walk up the ancestors until a parent page is found
                while (tempLink.getParent() != null) {
                    try {
                        final Object parent = tempLink.getParent();
                        if (parent instanceof PageDirectory) {
                            return null;
                        } else {
                            PropertyInternal prop = (PropertyInternal) parent;
                            if (prop.type() == ValueType.PAGE) {
                                // for a group element the page holding the group is returned
                                ImmutablePropertyInfo info =
                                        (ImmutablePropertyInfo) prop.getDesignTimeTree()
                                                .getNodeInfo()
                                                .getFeatureData(Feature.DICTIONARY);
                                if (info != null && info.isModeGroup()) {
                                    tempLink =
                                            (AncestorLinkFeature) prop.getFeature(Feature.ANCESTORLINK);
                                    return createPageAdapter((Page) tempLink.getParent());
                                }
                                return createPageAdapter((Page) parent);
                            } else {
                                tempLink =
                                        (AncestorLinkFeature) prop.getFeature(Feature.ANCESTORLINK);
                            }
                        }
                    } catch (final UnsupportedFeatureException e) {
                        return null;
                    }
                }
                return null;
            }
        }
        catch (UnsupportedFeatureException e) {
            throw new UnsupportedClipboardOperationException("Ancestor link feature not enabled on "+getReference());
        }
    }

    @Override
    public PageDirectory getDirectory()
    {
        if (mPage.hasFeature(Feature.ANCESTORLINK)) {
            AncestorLinkFeature link =
                    (AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK);

            if (link.getParent() instanceof PageDirectory) {
                return (PageDirectory)link.getParent();
            }

            // Same upward walk as getParentPage, but it stops only at a PageDirectory. Reaching a
            // link with no parent, or a property without the link feature, gives null, meaning no
            // directory holds the page.
            while (link.getParent() != null) {
                try {
                    final Object parent = link.getParent();
                    if (parent instanceof PageDirectory) {
                        return (PageDirectory)parent;
                    }
                    else {
                        link =
                        (AncestorLinkFeature)
                            ((Property)parent).getFeature(Feature.ANCESTORLINK);
                    }
                }
                catch (final UnsupportedFeatureException e) {
                    return null;
                }
            }
            return null;
        }
        else {
            return null;
        }
    }

    public void setInDeclarativeLoad(final boolean aNewValue) {
        setBooleanFlag(IS_IN_DECLARATIVELOAD, aNewValue);
    }

    public boolean isInDeclarativeLoadFlag() {
        return getBooleanFlag(IS_IN_DECLARATIVELOAD);
    }

    public boolean isLoadOnly()
    {
        return getBooleanFlag(IS_LOAD_ONLY);
    }

    @Override
    public boolean isSpecialJavaPage()
    {
       return false;
    }

    public boolean extendsEmbedJavaClass()
    {
      return false;
    }

    @Override
    public boolean isSynchronized()
    {
        return false;
    }

    public boolean isValid()
    {
        return getBooleanFlag(IS_VALID);
    }


    public void checkNamedPageForwardLinks()
    {
        return;
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public boolean containsKey(final Object aName)
    {
        // Non-String keys and null are reported as absent, and a single leading dot is dropped, so
        // ".Name" and "Name" test the same key. Only the direct keys of mPage are checked; no
        // reference parsing happens.
        String name = aName instanceof String ? (String)aName : null;

        if (name == null)
        {
            return false;
        }
        else
        {
            return mPage.containsKey(name.startsWith(".") ? name.substring(1) : name);
        }
    }

    @Override
    public String getRawMessages() {
        // Returns "" when the page has no MESSAGES feature or holds no messages. Otherwise the
        // list is rendered by ClipboardUtilities with false as the second argument, whereas
        // getMessagesObject passes true.
        final List messages = getMessageList();

        if(messages == null || messages.isEmpty()) {
            return "";
        }
        else {
            return ClipboardUtilities.messageListToString(messages, false);
        }
    }

    public List getMessageList()
    {
        // Returns null rather than an empty list when the MESSAGES feature is absent.
        if (mPage.hasFeature(Feature.MESSAGES)) {
            final MessagingFeature messages =
                    (MessagingFeature)mPage.getFeature(Feature.MESSAGES);
            return messages.getMessages();
        }
        else {
            return null;
        }
    }

    @Override
    public Map getMessagesMap() {
        return getMessagesMap(false);
    }

    public Map getMessagesMap(boolean aSeparatePageMessages) {
        return getMessagesMap(false, aSeparatePageMessages);
    }

    public Map getMessagesMapByEntryHandle() {
        return getMessagesMap(true, false);
    }

    // Both public overloads end here. The messaging feature builds the map, optionally keyed by
    // entry handles and with page-level messages kept apart; the result is null when MESSAGES is
    // absent.
    protected Map getMessagesMap(boolean aReturnEntryHandles, boolean aSeparatePageMessages) {
        if (mPage.hasFeature(Feature.MESSAGES)) {
            final MessagingFeatureImpl messages =
            (MessagingFeatureImpl)mPage.getFeature(Feature.MESSAGES);
            return messages.getMessagesMap(aReturnEntryHandles, aSeparatePageMessages);
        }
        return null;
    }

    /**
     * Returns the page messages as a string suitable for serialization.
     * @return The messages.
     */
    public String  getMessagesObject()
    {
        final List messages = getMessageList();

        if(messages == null || messages.isEmpty()) {
            return "";
        }
        else {
            return ClipboardUtilities.messageListToString(getMessageList(), true);
        }
    }

    @Override
    public List getMessageListWithSourceIDs()
    {
        // Reads the MESSAGES feature data directly from the runtime tree's node info. addMessages
        // casts each element to a String array, taking the source id first and the text second.
        return (List)mPage.getRuntimeTree().getNodeInfo().getFeatureData(Feature.MESSAGES);
    }

    public String getMessages(final String aReference)
    {
        ClipboardProperty prop = getProperty(aReference);
        return prop.getMessages();
    }

    public void getMessagesAll(final String topLevelPagePrefix, StringBuilder aMessageBuffer)
    {
        try {
            MessagesPropertyVisitor.appendAllMessages(mPage, aMessageBuffer, topLevelPagePrefix);
        } catch (final MessagesUnsupportedFeatureException ex) {
            getMessagesForUnsupportedFeatures(ex, mFailSafePage);
        }
    }

    @Override
    public String getMessagesAll() {
        // The feature may collect messages only partly. The exception then carries both the
        // partial text and the references it could not handle, which
        // getMessagesForUnsupportedFeatures completes from the fail-safe page.
        if (mPage.hasFeature(Feature.MESSAGES)) {
            try {
                final MessagingFeatureImpl messages =
                        (MessagingFeatureImpl) mPage.getFeature(Feature.MESSAGES);
                return messages.getMessagesAll();
            } catch (MessagesUnsupportedFeatureException e) {
                return getMessagesForUnsupportedFeatures(e, mFailSafePage);
            }
        } else {
            return "";
        }
    }

    private String getMessagesForUnsupportedFeatures(MessagesUnsupportedFeatureException ex, ClipboardPage topLevelPage) {
        // Starts from the partial text in the exception. For each unsupported reference, it
        // appends a newline and that property's messages from the fail-safe page: a page property
        // contributes all of its messages, other properties their own. Blank message strings are
        // skipped, and without a fail-safe page only the partial text is returned.
        final StringBuilder msgBuff = ex.getPartialResults();

        if (mFailSafePage != null)
        {
            final Set<String> refs = ex.getUnsupportedRefs();
            if (!refs.isEmpty())
            {
                for (final String ref : refs)
                {
                    final ClipboardProperty prop = mFailSafePage.getProperty(ref);
                    String messages = null;
                    if (prop.isPage())
                    {
                        messages = ((ClipboardPageAPI) prop.getPageValue()).getMessagesAll(topLevelPage);
                    }
                    else
                    {
                        messages = prop.getMessages();
                    }
                    if (!StringUtils.isBlank(messages))
                    {
                        msgBuff.append("\n").append(messages);
                    }
                }
            }
        }
        return StringBuilderFactory.exchangeForString(msgBuff);
    }

    @Override
    public int getMessageCountAll() {
        if (mPage.hasFeature(Feature.MESSAGES)) {
            try {
                final MessagingFeatureImpl messages =
                        (MessagingFeatureImpl) mPage.getFeature(Feature.MESSAGES);
                return messages.getMessagesCountAll();
            } catch (MessagesUnsupportedFeatureException e) {
                // When the feature cannot count everything, the count comes wholly from the
                // fail-safe page, or is 0 without one.
                int messageCount = 0;
                if (mFailSafePage != null) {
                    messageCount += mFailSafePage.getMessageCountAll();
                }
                return messageCount;
            }
        } else {
            return 0;
        }
    }

    public boolean hasMessages(final String aReference)
    {
        ClipboardPropertyAPI prop = ((ClipboardPropertyAPI)getProperty(aReference));
        return prop.hasMessages();
    }

    @Override
    public boolean hasMessages(boolean aConsiderPropMessages)
    {
        // Same fallback: when the feature cannot answer fully, the fail-safe page's answer is
        // used, or false when there is none.
        if (mPage.hasFeature(Feature.MESSAGES)) {
            try {
                final MessagingFeatureImpl messages =
                        (MessagingFeatureImpl) mPage.getFeature(Feature.MESSAGES);
                return messages.hasMessages(aConsiderPropMessages);
            } catch (final MessagesUnsupportedFeatureException e) {
                if (mFailSafePage != null) {
                    return mFailSafePage.hasMessages(aConsiderPropMessages);
                }
                return false;
            }
        }
        else {
            return false;
        }
    }

    @Override
    public boolean hasMessages()
    {
        return hasMessages(true);
    }

    @Override
    public boolean addMessage(final String aMsgDescr)
    {
        // Adds a page-level message: no property name, and this page's class name.
        return addMessage(aMsgDescr, null, getClassName());
    }

    @Override
    public boolean addMessages(final ClipboardPage aSourcePage)
    {
        // copy over messages
        final List sourceMsgList = ((ClipboardPageAPI)aSourcePage).getMessageListWithSourceIDs();
        if (sourceMsgList != null) {
            for (int i = 0; i < sourceMsgList.size(); i++)
            {
                String[] entry = (String[])sourceMsgList.get(i);
                addMessage(entry[0], entry[1], null, null);
            }
        }
        return true;
    }

    public boolean addMessage(final String aMsgDescr, final String aReference)
    {
        // Property messages are added through the property adapter rather than the page's
        // messaging feature.
        ClipboardProperty prop = getProperty(aReference);
        prop.addMessage(aMsgDescr);
        return true;
    }

    public boolean addLocalizedMessage(final String aMsgDescr, final String aFieldName) {
        return addMessage(aMsgDescr, aFieldName, getClassName());
    }

    public boolean addMessage(final String aMsgDescr, final String aFieldName, final String aClassName)
    {
        return addMessage(null, aMsgDescr, aFieldName, aClassName);
    }

    public boolean addMessage(final String aSourceID, final String aMsgDescr, final String aPropName, final String aClassName) {
        return addMessageWithKey(aSourceID, aMsgDescr, aPropName, aClassName,  null);
    }


    public boolean addMessageWithKey(final String aMsgDescr, final String aPzInsKey) {
        return addMessageWithKey(aMsgDescr, null, getClassName(), aPzInsKey);
    }

    public boolean addLocalizedMessageWithKey(final String aMsgDescr, final String aFieldName, final String aPzInsKey) {
        return addMessageWithKey(aMsgDescr,aFieldName,getClassName(),aPzInsKey);
    }

    public boolean addMessageWithKey(final String aMsgDescr, final String aFieldName, final String aClassName, final String aPzInsKey)
    {
        return addMessageWithKey(null, aMsgDescr, aFieldName, aClassName, aPzInsKey);
    }

    // Most add-message overloads end here, and a null class name is replaced by this page's class
    // name. Without the MESSAGES feature, getFeature throws, and the resulting error names the
    // field's reference as built by getRef.
    private boolean addMessageWithKey(final String aSourceId, final String aMsgDescr, final String aFieldName, final String aClassName, final String aPzInsKey) {
        try {
            final MessagingFeatureImpl messages =
            (MessagingFeatureImpl)mPage.getFeature(Feature.MESSAGES);
            return messages.addMessage(aSourceId,aMsgDescr,aFieldName,aPzInsKey,aClassName != null ? aClassName : getClassName());
        } catch (final UnsupportedFeatureException e) {
            throw new UnsupportedClipboardOperationException(String.format
                    (MESSAGING_FEATURE_NOT_ENABLED, getRef(aFieldName)));
        }
    }

    public boolean addLocalizedMessageWithKey(final String aSourceID, final String aMsgDescr, final String aPropName, final String aPzInsKey)
    {
        try {
            final MessagingFeatureImpl messages =
            (MessagingFeatureImpl)mPage.getFeature(Feature.MESSAGES);
            return messages.addMessage(aSourceID,aMsgDescr,aPropName,aPzInsKey,getClassName());
        } catch (UnsupportedFeatureException e) {
            throw new UnsupportedClipboardOperationException(String.format
                    (MESSAGING_FEATURE_NOT_ENABLED, getReference()));
        }
    }

    @Override
    public void clearMessages()
    {
        // Clears embedded messages through the feature; nothing happens when MESSAGES is absent.
        if (mPage.hasFeature(Feature.MESSAGES)) {
            final MessagingFeatureImpl messages =
                    (MessagingFeatureImpl)mPage.getFeature(Feature.MESSAGES);
            messages.clearEmbeddedMessages();
        }
    }

    public boolean clearMessage(final String aSourceId)
    {
        // Removes only the first message whose source id equals aSourceId, through the list's
        // iterator, and reports whether one was found; later messages with the same id remain.
        List<String[]> messages = getMessagesList();
        if (messages != null && !messages.isEmpty()) {
            Iterator<String[]> iter = messages.iterator();
            while (iter.hasNext())
            {
                String []mess = iter.next();
                if (mess[0] != null && mess[0].equals(aSourceId))
                {
                    iter.remove();
                    return true;
                }
            }
        }
        return false;
    }

    private List<String[]> getMessagesList()
    {
        if (!mPage.hasFeature(Feature.MESSAGES))
        {
            return null;
        }
        MessagingFeature messages = (MessagingFeature)mPage.getFeature(Feature.MESSAGES);
        return messages.getMessagesList();
    }

    public boolean clearMessage(String aSourceIdMustStart, String[] aSourceIdDoesntStart)
    {
        List<String[]> messages = getMessagesList();
        if (messages != null && !messages.isEmpty()) {
            boolean deletedAtLeastOneMessage = false;
            // Collects the indices of messages whose source id starts with aSourceIdMustStart and
            // with none of the excluded prefixes, then removes them. For example, ids "A1", "B1"
            // and "A2", with must-start "A" and excluded {"A2"}, select only index 0.
            List<Integer> messagesToRemove = new ArrayList<>(messages.size());
            for (int i = 0; i < messages.size(); i++)
            {
                String [] currentDescr = (String[])messages.get(i);
                if (currentDescr[0] != null && currentDescr[0].startsWith(aSourceIdMustStart))
                {
                    boolean matchesAtLeastOne = false;
                    if (aSourceIdDoesntStart != null)
                    {
                        for (int j = 0; !matchesAtLeastOne && j < aSourceIdDoesntStart.length; j++)
                        {
                            matchesAtLeastOne = currentDescr[0].startsWith(aSourceIdDoesntStart[j]);
                        }
                    }
                    if (!matchesAtLeastOne)
                    {
                        messagesToRemove.add(i);
                    }
                }
            }
            // Removing from the highest index down keeps the lower indices valid. In a five-entry
            // list, removing 3 then 1 deletes the intended entries, whereas removing 1 then 3
            // would hit the entry originally at 4. The loop variable is a primitive int, so the
            // index-based List.remove(int) is called, not remove(Object).
            Collections.sort(messagesToRemove, Collections.<Integer>reverseOrder());
            for (int indexOfMessageToRemove : messagesToRemove)
            {
                messages.remove(indexOfMessageToRemove);
                deletedAtLeastOneMessage = true;
            }
            return deletedAtLeastOneMessage;
        }
        return false;
    }

    public void clearMessages(final String aReference)
    {
        ClipboardProperty prop = getProperty(aReference);
        prop.clearMessages();
    }

    public void clearPageMessages(final boolean aClearEmbeddedPageMessages)
    {
        clearMessages();
    }

    public boolean hasPageMessagesInChildPages()
    {
        return true;
    }

    public void setFlagForPageMessagesInChildPages(final boolean aFlag)
    {
    }

    public boolean isGatewayPage()
    {
        return false;
    }

    public void expandAll() {
    }

    public void expandAll(boolean aExpandAllLevels)
    {
    }

    public void expandAll(boolean aExpandAllLevels,
                          final boolean aExpandStreamProperties) {
    }

    /**
     * Gets the top level page; the excluded classes are not taken into account.
     *
     * @param aExcludingClass comma separated list of excluded classes
     * @return instance containng the top level page
     */
    public ClipboardPage getTopLevelPage(final String aExcludingClass) {
        return getTopLevelPage();
    }

    @Override
    public ClipboardPage getTopLevelPage() {
        // The ancestor link's top page is wrapped in a new adapter unless it is null or mPage
        // itself, in which case this adapter is returned. A page without ANCESTORLINK is its own
        // top page.
        try {
            final AncestorLinkFeature f =
                    (AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK);
            final Page topPage = f.getTopLevelPage();

            return (topPage == null || topPage == mPage ? this : createPageAdapter(topPage));
        }
        catch (final UnsupportedFeatureException e) {
            return this;
        }
    }

    public String getTopLevelPageClass(final String aExcludingClass)
    {
        return getTopLevelPage().getClassName();
    }

    @Override
    public String getReference()
    {
        // With the ancestor link, the full reference comes from the link; without it, the
        // reference is just getName().
        AncestorLinkFeature linkFeature = null;
        try
        {
            linkFeature = (AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK);
        }
        catch (final UnsupportedFeatureException e)
        {
            return getName();
        }
        return linkFeature.getReference();
    }

    public void considerVLCopyAlert(final ClipboardProperty aTargetPage,
                                    final ClipboardObject aProspectiveParentIfTargetPageParentLess)
    {
    }

    public String getJSON(final StringMap aOptions)
    {
        return getJSON(false,
                       aOptions);
    }

    @Override
    public String getJSON(final boolean aEncode) {
        return getJSON(null, aEncode);
    }

    public String getJSON(final String aReference, final boolean aEncode)
    {
        return getJSON(aReference,
                       aEncode,
                       false);
    }

    public String getJSON(final String aReference,
                          final boolean aEncode,
                          final boolean aAllowEmptyProperties)
    {
        return getJSON(aReference,
                       aEncode,
                       aAllowEmptyProperties,
                       false);
    }


    public String getJSON(final String aReference,
                          final boolean aEncode,
                          final boolean aAllowEmptyProperties,
                          final boolean aEnableNumericJsonData) {
        // The options go into a map acquired from the thread-local StringMap factory. The property
        // reference is added only when one is given, and the encode, allow-empty-properties and
        // numeric-rendering flags are stored as the strings "true" or "false".
        final StringMap options =
                ThreadLocalStringMapFactoryImpl.getFactory().acquire();
        if (aReference != null) {
            options.putString(PegaClipboardPage.JsonFormatOptions.PropertyReference.toString(), aReference);
        }
        options.putString(PegaClipboardPage.JsonFormatOptions.Encode.toString(),
                          Boolean.toString(aEncode));
        options.putString(PegaClipboardPage.JsonFormatOptions.ALLOW_EMPTY_PROPERTIES.toString(),
                          Boolean.toString(aAllowEmptyProperties));
        options.putString(PegaClipboardPage.JsonFormatOptions.RenderNumericValues.toString(),
                          Boolean.toString(aEnableNumericJsonData));
        return getJSON(options);
    }

    public String getJSONWithMetaData()
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }


    public String getJSON(final boolean aForDisplay, final StringMap aOptions) {
        // Serializes the ensureDictionary view through the clipboard utility, or returns "" when
        // there is none.
        final ClipboardPageAPI page = ensureDictionary();
        final ClipboardUtilities.StaticI utils = mPage.getFeatureFactory().getClipboardUtility();
        return (utils != null ? utils.getJson(page, aForDisplay, aOptions) : "");
    }


    public String getEntryHandle(final String aPropertyReference)
    {
        return getProperty(aPropertyReference).getEntryHandle();
    }

    public void setLoadOnly(boolean aLoadOnly)
    {
        setBooleanFlag(IS_LOAD_ONLY, aLoadOnly);
    }

    @Override
    public Set getNamedPageReferenceForwardLinks()
    {
        // Each call logs: at debug level with a stack trace from a new Exception to show the
        // caller, otherwise as a warning. The result comes from the interface's default method.
        if (oLog.isDebugEnabled())
        {
           oLog.debug("LegacyPageAdapter.getNamedPageReferenceForwardLinks called from: ", new Exception());
        }
        else {
           oLog.warn("LegacyPageAdapter.getNamedPageReferenceForwardLinks called.  Enable LegacyPageAdapter debug for more information.");
        }

        return ClipboardPageAPI.super.getNamedPageReferenceForwardLinks();
    }

    public void setNamedPageReferenceForwardLinks(final Set aNamedPageReferenceForwardLinks)
    {
        // Only logs, printing the given set at debug level; the set is not stored in this adapter.
        if (oLog.isDebugEnabled())
        {
            String  setValues = aNamedPageReferenceForwardLinks == null ? "null" : Arrays.toString(aNamedPageReferenceForwardLinks.toArray());

            oLog.debug("LegacyPageAdapter.setNamedPageReferenceForwardLinks called with: " + setValues);
            oLog.debug("LegacyPageAdapter.setNamedPageReferenceForwardLinks called from: ", new Exception());
        }
        else {
            oLog.warn("LegacyPageAdapter.setNamedPageReferenceForwardLinks called.  Enable LegacyPageAdapter debug for more information.");
        }
    }

    @Override
    public String getTenantId()
    {
        return mTentantID;
    }

    @Override
    public void setTenantId(final String aTenantId)
    {
        mTentantID = aTenantId;
    }

    public void clearChangeLists()
    {
    }

    public Set<ReferencePropertyLink.I> getValidBackReferences(final boolean aReturnCopyOfBackRefs)
    {
        // false returns null and true returns an empty set; this adapter keeps no back references.
        if (!aReturnCopyOfBackRefs) { return null; }
        return Collections.emptySet();
    }

    public boolean hasBackReferences()
    {
        return false;
    }

    @Override
    public boolean isVirtualPage()
    {
        return false;
    }

    public int expandedSize()
    {
        return size();
    }

    public boolean isPageGroup() {
        // The group checks read the dictionary feature data from the design-time tree; without
        // that data, the answer is false.
        final ImmutablePropertyInfo info =
                (ImmutablePropertyInfo)mPage.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
        return (info != null ? info.isModePageGroup() : false);
    }

    public boolean isStringGroup() {
        final ImmutablePropertyInfo info =
                (ImmutablePropertyInfo)mPage.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
        return (info != null ? info.isModeStringGroup() : false);
    }

    public boolean isObjectGroup() {
        final ImmutablePropertyInfo info =
                (ImmutablePropertyInfo)mPage.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
        return (info != null ? info.getMode() == 'O' : false);
    }

    @Override
    public boolean isGroup() {
        final ImmutablePropertyInfo info =
                (ImmutablePropertyInfo)mPage.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
        return (info != null ? info.isModeGroup() : false);
    }

    @Override
    public boolean isEmbedded() {
        if (mPage.hasFeature(Feature.ANCESTORLINK)) {

            return ((AncestorLinkFeature)mPage.getFeature(Feature.ANCESTORLINK)).isEmbedded();
        }

        return false;
    }

    public Dictionary getDictionary()
    {
        return mPage.getFeatureFactory().getDictionary();
    }

    public ClassInfo getClassInfo()
    {
        if (isPageGroup())
        {
            return null;
            // a page group does not have a primary page class
        }

        // A class is looked up only when the class name is non-blank, a dictionary exists, and
        // there is either no thread or a thread with a database. A class the dictionary marks as
        // undefined is returned as null.
        EngineClassInfo classInfo = null;
        String className = getClassName();

        if (!StringUtils.isBlank(className))
        {
            Dictionary dictImpl = getDictionary();
            if (dictImpl != null)
            {
                PRThread thread = getThread();
                if ( thread == null || thread.getDatabase() != null)
                {
                    classInfo = (EngineClassInfo)dictImpl.getClassInfo(className);
                    if (classInfo != null && classInfo.isUndefined())
                    {
                        classInfo = null;
                    }
                }
            }
        }

        return classInfo;
    }

    @Override
    public boolean removeFromClipboard()
    {
        return removeFromClipboard(false);
    }

    @Override
    public boolean removeFromClipboard(boolean aOverrideReserved)
    {
        if (isInDeclarativeLoadFlag())
        {
            // a page in declarative load is not removed here
            return false;
        }

        // Data pages, named with the D_ or Declare_ prefix, are flushed through the declarative
        // page utilities when their definition has type readonly, and a successful flush also
        // clears the thread's authorized input references for that name. dpDef can be non-null
        // only when the public API was non-null, so api is set whenever flushPage is called.
        boolean isPageRemoved = false;
        String name = getName();

        if (name != null && isDataPageName(name)) {
            IPRThread thread=(IPRThread) getThread();
            if (thread != null)
            {
                PegaAPI api = (PegaAPI) thread.getPublicAPI();
                DeclarativePageDefinition dpDef = null;

                if (api != null)
                {
                    dpDef = thread.getRequestor().getDataPageDefinition(name, thread);
                }

                if (dpDef != null && dpDef.getType() == DeclarativePageConstantsAPI.Type.readonly)
                {
                    isPageRemoved = api.getDeclarativePageUtils().flushPage(name, dpDef);
                    if (isPageRemoved)
                    {
                        thread.clearAuthorizedInputRefsForPage(name);
                    }
                }
            }
        }

        // When the page was not flushed, a directory-held page is detached and removed by name,
        // unless the name is reserved and aOverrideReserved is false. The link is cleared before
        // removePage, so it stays cleared whatever removePage returns. A page embedded in another
        // page is not removed here, and false is returned.
        if (!isPageRemoved)
        {
            ClipboardObject parent = getParent();

            if (parent instanceof PageDirectory && (aOverrideReserved || !BasicReference.reservedPageName(name))) {
                // this page is held by a directory
                setParent(null); // break link

                isPageRemoved = ((PageDirectory)parent).removePage(name);
            }
        }

        return isPageRemoved;
    }

    public String getAttribute(final String aReference)
    {
        String attr = "";

        // Builds "@Z:" + entry code + ":" from the property's info, so entry code X yields
        // "@Z:X:". Without property info, the result is "".
        ImmutablePropertyInfo propInfo = ((ClipboardPropertyAPI)getProperty(aReference)).getPropertyInfo();

        if (propInfo != null)
        {
            String entryCode = propInfo.getEntryCode();
            StringBuilder buff = StringBuilderFactory.acquire(8);
            buff.append("@Z:").append(entryCode).append(":");
            attr = StringBuilderFactory.exchangeForString(buff);
        }

        return attr;
    }

    public ChangedPropertyLists getChangeLists()
    {
        // Returns a new change-list view for this adapter on every call, with null as the second
        // argument.
        return new ChangedPropertyListsForLegacyPageAdapter(this, null);
    }

    public boolean isJavaPage()
    {
        return false;
    }


    @Override
    public boolean isThisAnAsyncLoadedDeclarePage()
    {
        return getBooleanFlag(IS_ASYNC_LOAD);
    }

    @Override
    public void setIsThisAnAsyncLoadedDeclarePage(
            boolean aIsThisAnAsyncLoadedDeclarePage)
    {
        setBooleanFlag(IS_ASYNC_LOAD, aIsThisAnAsyncLoadedDeclarePage);
    }

    public String getSubscript()
    {
        // The subscript is the name of the parent property, returned only when that property
        // itself has a ClipboardPage parent. In every other case, WrongModeException is thrown.
        ClipboardObject parentProp = getParent();

        if (parentProp != null && parentProp instanceof ClipboardPropertyAPI)
        {
            ClipboardObject groupPage = parentProp.getParent();

            if (groupPage != null && groupPage instanceof ClipboardPage)
            {
                return ((ClipboardPropertyAPI)parentProp).getName();
            }
        }

        throw new WrongModeException("Page " + getReference() +
                                     " is not an element of a Page or Group.");
    }

    @Override
    public Date getDBOpenTime()
    {
        return null;
    }

    @Override
    public void setDBOpenTime(final Date aDBOpenTime)
    {
    }

    @Override
    public ClipboardPage copy()
    {
        return  copy(false);
    }

    public ClipboardPage copy(boolean aReadOnlyCopy, boolean aAvoidChangeTracking)
    {
      return copy(aReadOnlyCopy, aAvoidChangeTracking, null);
    }

    public ClipboardPage copy(final boolean aReadOnlyCopy)
    {
        return copy(aReadOnlyCopy, false);
    }

    @Override
    public ClipboardPage copy(final boolean aReadOnlyCopy, final boolean aAvoidChangeTracking, final ClipboardObject aProspectiveParent)
    {
        // Copies the redux page and, when present, the fail-safe page with the same arguments. A
        // read-only copy gets READONLY and loses AUTOCHAIN; any other copy has READONLY removed,
        // even if the source was read-only. The new adapter keeps this adapter's factory,
        // resolver, flags, load time and tenant id.
        Page copiedReduxPage = mPage.copy();

       final ClipboardPageAPI allFeaturePageForCopiedPage =
                (mFailSafePage == null? null : (ClipboardPageAPI) mFailSafePage.copy(aReadOnlyCopy, aAvoidChangeTracking, aProspectiveParent));

        if (aReadOnlyCopy)
        {
            copiedReduxPage = (Page) copiedReduxPage.addFeatures(Feature.READONLY);
            copiedReduxPage.removeFeatures(Feature.AUTOCHAIN);
        }
        else
        {
            copiedReduxPage = (Page) copiedReduxPage.removeFeatures(Feature.READONLY);
        }
        return new LegacyPageAdapter(copiedReduxPage, mPageFactory, allFeaturePageForCopiedPage, mQueryResolver, mBooleanSettings, mDeclarePageLoadTime, mTentantID);
    }

    private boolean parentIsPageGroup(LegacyPageAdapter legacyPageAdapter) {
        ClipboardProperty prop = null;
        try {
            prop = legacyPageAdapter.getParentProperty();
        } catch (UnsupportedOperationException e) {}
        if (prop != null) {
            return prop.getMode() == 'G';
        }
        return false;
    }

    private ClipboardPageAPI resolveFailsafePage()
    {
        // For an embedded page, the page at getRef("") — this page's reference with the top page
        // name stripped — is fetched from the fail-safe page; otherwise the fail-safe page itself
        // is used.
        ClipboardPageAPI page = mFailSafePage;
        if (mFailSafePage != null && isEmbedded())
        {
            page = (ClipboardPageAPI)mFailSafePage.getPage(getRef(""));
        }
        return page;
    }

    public int  estimateDataSize()
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public int  estimateDataSize(final Map aMetaData)
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public void setAsSpecialJavaPage(boolean aValue, boolean aRecursively)
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public IClipboardPageChangeIndicator getPageChangeIndicator(String aID)
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public IClipboardPageChangeIndicator getPageChangeIndicator()
    {
       // Built on first use and cached in changeIndicator, so later calls return the same
       // instance.
       if(changeIndicator == null){
          changeIndicator = new LightWeightClipboardPageChangeIndicator(this);
        }
        return changeIndicator;
    }

    public IClipboardPageChangeIndicator attachPageChangeIndicator()
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public void putAll(final Map aSource, final byte aPutAllOption, final boolean aAvoidChangeTracking,
                       final PegaClipboardPage aTopLevelDestinationPage)
    {
        // The strategy factory maps the option byte to the merge routine that does the copying.
        putAll(aSource, LegacyAdapterPutAllStrategyFactory.getStrategy(aPutAllOption));
    }

    public void convertISODateTimeToPegaInternalFormat()
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    @Override
    public void adoptJSONObject(final String aJSON)
            throws InvalidStreamError {
        adoptJSONArray(aJSON,
                       null);
    }

    @Override
    public void adoptJSONArray(final String aJSON,
                               final String aReference)
        throws InvalidStreamError
    {
        adoptJSONArray(aJSON,
                       aReference,
                       false,
                       null);
    }

    public void adoptJSONObjectWithMetaData(final String aJSON)
        throws InvalidStreamError
    {
        adoptJSONArrayWithMetaData(aJSON, "");
    }


    @Override
    public void adoptJSONArrayWithMetaData(final String aJSON, final String aReference)
        throws InvalidStreamError {
        adoptJSONArrayWithMetaData(aJSON, aReference,
                                   null);
    }

    @Override
    public void adoptJSONObjectWithMetaData(final String aJSON, final SourceResolver aResolver)
            throws InvalidStreamError {
        adoptJSONArrayWithMetaData(aJSON, "",
                                   aResolver);
    }

    private void adoptJSONArrayWithMetaData(final String aJSON, final String aReference,
                                            final SourceResolver aResolver)
        throws InvalidStreamError
    {
       adoptJSONArray(aJSON, aReference,
                      true,
                      aResolver);
    }

    private void adoptJSONArray(final String aJSON,
                                final String aReference,
                                final boolean aWriteMetaData,
                                final SourceResolver aResolver)
        throws InvalidStreamError
    {
        // Blank JSON is rejected before anything changes.
        if (StringUtils.isBlank(aJSON)) {
            throw new InvalidParameterException("aJSON",
                                                getClass().getName(),
                                                "adoptJSONArray",
                                                "json data cannot be blank");
        }

        // The JSON is parsed into a separate legacy page first. Only after that succeeds is this
        // page cleared and filled, so a stream error leaves the current content in place. The
        // clear() call throws on a read-only page.
        final ClipboardPageAPI legacyPage = createLegacyPageFromJson(aJSON, aReference, aWriteMetaData, aResolver);

        clear();
        putAll(legacyPage);
    }

    private ClipboardPageAPI createLegacyPageFromJson(final String aJSON, final String aReference, final boolean aWriteMetaData, final SourceResolver aResolver) throws InvalidStreamError {
        // Requires a clipboard utility from the feature factory; without one, a PRRuntimeException
        // is thrown. The legacy page the utility supplies parses the JSON, using the
        // resolver-based metadata variant when a resolver is given and the reference-based one
        // otherwise.
        ClipboardUtilities.StaticI clipboardUtility = mPage.getFeatureFactory().getClipboardUtility();
        if(clipboardUtility == null){
            throw new PRRuntimeException("Failure in adopt json operation on clipboard page because clipboard utility could not be obtained");
        }

        ClipboardPageAPI legacyPage = (ClipboardPageAPI)clipboardUtility.acquireLegacyPage();
        if (aWriteMetaData) {
            if (aResolver != null) {
                legacyPage.adoptJSONObjectWithMetaData(aJSON, aResolver);
            } else {
                legacyPage.adoptJSONArrayWithMetaData(aJSON, aReference);
            }
        } else {
            legacyPage.adoptJSONArray(aJSON, aReference);
        }

        return legacyPage;
    }


    public void adoptXMLForm(final String aXML)
        throws InvalidStreamError
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public void adoptXMLForm(final byte[] aXML)
        throws InvalidStreamError
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public void adoptXMLForm(final InputStream aXML)
        throws InvalidStreamError
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public void adoptXMLForm(final Reader aXML)
        throws InvalidStreamError
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    @Override
    public void clear()
    {
        clear(true,
              false);
    }

    @SuppressWarnings("MethodOverridesPrivateMethodOfSuperclass")
    public void clearValue(final String aReference)
    {
        // Removes the single key from mPage without going through the resolver or the property
        // adapter.
        mPage.remove(aReference);
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public boolean containsValue(final Object aProperty)
    {
        // Only ClipboardProperty arguments are accepted. Membership is decided by name alone
        // through containsKey, so any property with a matching name counts.
        if (!(aProperty instanceof ClipboardProperty)) {
            throw new InvalidParameterException("aProperty",
                                                getClass().getName(),
                                                "containsValue(Object)",
                                                "must be a ClipboardProperty.  page: " +
                                                getReference());
        }

        String name = ((ClipboardProperty)aProperty).getName();
        return containsKey(name);
    }

    public void copyParameterValues(final ParameterPage aParmPage)
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public Object get(final Object aReference)
    {
        // Map-style get: the key must be a String, and the result is the property adapter for that
        // reference.
        if (!(aReference instanceof String)) {
            throw new InvalidParameterException("aReference",
                                                getClass().getName(),
                                                "get(Object)",
                                                "must be a String.  page: " + getReference());
        }
        return getProperty((String)aReference);
    }

    public ClipboardProperty getLightweightListProperty(final String aReference,
                                                        final String aDataTransformName)
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference() + "." + aReference);
    }

    public void writeXML(final OutputStream aTarget)
        throws IOException
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public void writeXML(final OutputStream aTarget,
                         final byte aXMLOption)
        throws IOException
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public boolean needsValidation()
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public Object put(final Object aReference,
                      final Object aProperty)
    {
        // Map-style put: the value is copied onto the resolved property through setValue, and null
        // is returned instead of a previous value.
        if (aReference instanceof String && aProperty instanceof ClipboardProperty) {
            getProperty((String)aReference).setValue(aProperty);
            return null;
        }
        else if (!(aReference instanceof String)) {
            throw new InvalidParameterException("An unsupported operation was attempted on page named : " +
                                                aReference.toString());
        }
        else {
            throw new InvalidParameterException(aProperty.toString() +
                                                " is not a valid value " +
                                                "An unsupported operation was attempted on page named : " +
                                                aReference);
        }
    }

    @Override
    public void put(final ClipboardProperty aProperty)
    {
        // Stores the value under the source property's own name on this page.
        getProperty(aProperty.getName()).setValue(aProperty);
    }

    public void clear(final boolean aAvoidChangeTracking, final boolean aBypassReadOnly) {
        // A false aAvoidChangeTracking is refused with an exception before anything is cleared.
        if (!aAvoidChangeTracking) {
            throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
        }

        if (!aBypassReadOnly && isReadOnly()) {
            throw new ReadOnlyException(getReference(),
                                        getClass().getName(),
                                        "clear(boolean, boolean)");
        }

        // Directly interact with {@link #mPage} instead of going via the
        // {@link #setIsReadOnly(boolean)} method.
        final boolean wasReadOnly = isReadOnly();
        // READONLY is removed around the clear and put back afterwards, with mPage reassigned to
        // the result each time. After clearing, the page is marked valid.
        if (wasReadOnly) {
            mPage = (PageInternal) mPage.removeFeatures(Feature.READONLY);
        }
        mPage.clear();
        if (wasReadOnly) {
            mPage = (PageInternal) mPage.addFeatures(Feature.READONLY);
        }
        setValid(true);
    }

    @Override
    public void putObject(String aReference, Object aValue)
    {
        // Generic value write through the property adapter's setValue.
        getProperty(aReference).setValue(aValue);
    }

    @Override
    public void putPage(final String aReference, final ClipboardPage aValue)
    {
        if (aReference == null) {
            throw new InvalidParameterException("aReference",
                                                getClass().getName(),
                                                "putPage(String, ClipboardPage)",
                                                "cannot be null. page: " + getReference());
        }
        if (aValue == null) {
            throw new InvalidParameterException("aValue",
                                                getClass().getName(),
                                                "putPage(String, ClipboardPage)",
                                                "cannot be null. page: " + getReference());
        }
        else {
            PageInternal targetPage = null;
            // The target is mPage itself for "", and otherwise the page the resolver finds for the
            // reference against the base page. An existing target is emptied first; a missing one
            // is created by the resolver.
            if ("".equalsIgnoreCase(aReference)) {
                targetPage = mPage;
            } else {
                targetPage = mQueryResolver.getPage(aReference, getBasePage());
            }
            if(targetPage != null) {
                targetPage.clear();
            } else {
                targetPage = mQueryResolver.createPage(aReference, getBasePage());
            }
            if (aValue instanceof LegacyPageAdapter) {
                PageInternal sourcePage = ((LegacyPageAdapter) aValue).getBasePage();
                // A source that is still linked to a parent has its entries copied. A parentless
                // source under a single-name reference is attached by putting its data provider
                // itself into mPage's provider; for a longer reference, its entries are copied.
                if (sourcePage.getAncestorLinkInfo() != null && sourcePage.getAncestorLinkInfo().getParent() != null) {
                    targetPage.putAll(sourcePage);
                }
                else {
                    final String atomicRef = ComplexQueryResolver.getNameIfAtomic(aReference);
                    if (atomicRef != null) {
                        mPage.getDataProvider().putPage(atomicRef, sourcePage.getDataProvider());
                    } else {
                        targetPage.putAll(sourcePage);
                    }
                }

                // Messages are copied onto the stored page only when containsKey finds the
                // reference as a direct key once a leading dot is stripped.
                if (containsKey(aReference)) {
                    getPage(aReference).addMessages(aValue);
                }
            }
            else {
                // Sources that are not adapters are converted into the target by the adapter
                // factory, using the target's runtime tree.
                getAdapterFactory().populatePageUsingLegacyPage(targetPage,
                                                                aValue,
                                                                false,
                                                                false,
                                                                targetPage.getRuntimeTree());
            }
        }
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public void putAll(final Map aSource) {

        // Map-style putAll uses the strategy for option 1.
        putAll(aSource, LegacyAdapterPutAllStrategyFactory.getStrategy((byte) 1));
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public void putAll(final Map aSource, final byte aPutAllOption) {

        putAll(aSource, LegacyAdapterPutAllStrategyFactory.getStrategy(aPutAllOption));
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    private void putAll(final Map aSource, final BiConsumer<LegacyPageAdapter, Map> strategy) {

        // Every putAll overload ends here, handing this adapter and the source to the chosen
        // strategy.
        strategy.accept(this, aSource);
    }

    public void putAll(final Map aSource, final MergeStrategy strategy) {

        putAll(aSource, LegacyAdapterPutAllStrategyFactory.getStrategy(strategy));
    }

    @Override
    public Object remove(final Object aReference)
    {
        if (aReference == null) {
            throw new InvalidParameterException("aReference",
                                                getClass().getName(),
                                                "remove(Object)",
                                                "must not be null. Page : " + getReference());

        }
        if (!(aReference instanceof String)) {
            throw new InvalidParameterException("aReference",
                                                getClass().getName(),
                                                "remove(Object)",
                                                "must be a String. Page : " + getReference());
        }

        // Map-style remove: reserved-property protection and read-only are both honoured, because
        // both override flags are false.
        return removeOverride((String)aReference,
                              false,
                              true,
                              false);
    }

    @Override
    public boolean rename(final String aName)
    {
        // Embedded pages cannot be renamed. A parentless page is first offered the current thread
        // as its parent, though setParent accepts only null or a PageDirectory. A directory parent
        // then renames the page in its own index.
        if (mPage.hasFeature(Feature.ANCESTORLINK) && isEmbedded()) {
            throw new InvalidParameterException("aNewPageName",
                                                getClass().getName(),
                                                "rename(String)",
                                                "cannot rename embedded page: " + getReference());
        }

        ClipboardObject parent = getParent();

        if (parent == null)
        {
            parent = (IPRThread)getThread();
            setParent(parent);
        }

        if (parent instanceof PageDirectory) {
            ((PageDirectory)parent).renamePage(this, aName);
        }

        // With change tracking on, the runtime tree is visited by
        // UpdateChangeTrackersOnDeletionVisitor before the new name is set.
        if (mPage.hasFeature(Feature.CHANGETRACKER))
        {
            mPage.getRuntimeTree().accept("", new UpdateChangeTrackersOnDeletionVisitor());
        }

        // mPage is rebuilt with a link carrying the new name and the previous parent; the method
        // returns true whenever it does not throw.
        AncestorLinkInfo info = mPage.getAncestorLinkInfo();
        mPage = new PageImpl(mPage.getDataProvider(),
                             mPage.getDesignTimeTree(),
                             mPage.getRuntimeTree(),
                             mPage.getFeatureFactory(),
                             new AncestorLinkInfo(aName,
                                                  info != null ? info.getParent() : null));
        return true;
    }

    @Override
    public boolean replace(final ClipboardPage aSource) {
        return replace(aSource, true);
    }

    @Override
    public boolean replace(final ClipboardPage aSource, boolean aAvoidChangeTracking)
    {
        // Change tracking must be avoided; a false flag is refused with an exception.
        if (!aAvoidChangeTracking) {
            throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
        }
        Objects.requireNonNull(aSource, "The source clipboard page must not be null");
        if (isReadOnly()) {
            throw new ReadOnlyException("Cannot call replace on a read-only page");
        }
        // The content is cleared before copying. A LegacyPageAdapter source is either adopted
        // wholesale by fastCopied or copied entry by entry, and other sources go through putAll.
        // The fail-safe page is replaced the same way, and the source's messages are added
        // afterwards.
        mPage.clear();
        if (aSource instanceof LegacyPageAdapter) {
            PageInternal basePage = ((LegacyPageAdapter) aSource).getBasePage();
            if (!fastCopied(basePage)) {
                mPage.putAll(basePage);
            }
        }
        else
        {
            putAll(aSource);
        }
        if (mFailSafePage != null)
        {
            mFailSafePage.replace(aSource, aAvoidChangeTracking);
        }
        addMessages(aSource);
        return true;

    }

    protected boolean fastCopied(final PageInternal sourcePage) {
        // Fast path taken when the source has the MUTATIONKEEPER feature, its data provider
        // reports itself immutable, and this page has no parent. mPage is then rebuilt on the
        // source's data provider with a copy of the source's runtime tree, keeping this page's
        // design-time tree, feature factory and link. Otherwise nothing changes and the caller
        // copies the entries.
        if (sourcePage.hasFeature(Feature.MUTATIONKEEPER) &&
                sourcePage.getDataProvider().isImmutable() &&
                (mPage.getAncestorLinkInfo() == null || mPage.getAncestorLinkInfo().getParent() == null))
        {

            mPage = new PageImpl(sourcePage.getDataProvider(),
                                 mPage.getDesignTimeTree(),
                                 sourcePage.getRuntimeTree().copy(),
                                 mPage.getFeatureFactory(),
                                 mPage.getAncestorLinkInfo());
            return true;
        }
        else
        {
            return false;
        }
    }

    public int size(final String aReference)
    {
        return getProperty(aReference).size();
    }

    public ClipboardPage getTopLevelPageOfClass(final String aClass)
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public boolean attachJavaObject(final PRObjectWrapper aJavaObject)
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    @Override
    public PRObjectWrapper getAttachedJavaObject()
    {   
        // Delegates to the fail-safe page resolved for this page; without one, the result is null.
        ClipboardPageAPI page = resolveFailsafePage();
        if(page != null)
        {
           return page.getAttachedJavaObject();
        }
        else
        {
            return null;
        }
    }

    @Override
    public PRObjectWrapper getAttachedJavaObject(boolean aCreateIfMissing)
    {
        ClipboardPageAPI page = resolveFailsafePage();
        if(page != null)
        {
           return page.getAttachedJavaObject(aCreateIfMissing);
        }
        else
        {
            return null;
        }
    }

    @Override
    public PRObjectWrapper getAttachedJavaObjectIfPresent()
    {
        ClipboardPageAPI page = resolveFailsafePage();
        if(page != null)
        {
           return page.getAttachedJavaObjectIfPresent();
        }
        else
        {
            // Unlike the other two getters, the if-present variant throws when there is no
            // fail-safe page.
            throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
        }
    }

    public void move(final String aReference, final ClipboardProperty aSourceProperty)
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference() + "." + aReference);
    }

    public void move(final ClipboardProperty aSourceProperty)
    {
        // A null property or a blank name is rejected before anything moves. The property is then
        // detached from its old place and stored here under its own name.
        if (aSourceProperty == null) {
            throw new InvalidParameterException("aProperty",
                                                getClass().getName(),
                                                "put(ClipboardProperty)",
                                                "cannot be null. page: " + getReference());
        }
        else {
            String name = aSourceProperty.getName();
            if (StringUtils.isBlank(name)) {
                throw new InvalidParameterException("aProperty",
                                                    getClass().getName(),
                                                    "put(ClipboardProperty)",
                                                    "name cannot be blank. page: " + getReference());
            }
            else {
                aSourceProperty.removeFromClipboard();
                put(aSourceProperty);
            }
        }
    }

    public void movePage(final String aReference, final ClipboardPage aSourcePage)
    {
        // Sources that are not adapters are copied with putPage and then detached: the value of
        // their parent property is cleared, or a source with no parent property is removed from
        // the clipboard.
        if (!(aSourcePage instanceof LegacyPageAdapter))
        {
            putPage(aReference, aSourcePage);
            ClipboardProperty parentProp = aSourcePage.getParentProperty();
            if (parentProp == null) {
                aSourcePage.removeFromClipboard();
            }
            else {
                parentProp.clearValue();
            }
        }
        else
        {
            PageInternal reduxPage = ((LegacyPageAdapter)aSourcePage).getBasePage();

            // An adapter source's data provider is put into mPage's provider under aReference, and
            // the source is then detached from its former parent. A directory removes it with the
            // reserved-name override, a page removes the key named by the link, and a list removes
            // the position given by the link name plus one, so link name "2" removes position 3.
            mPage.getDataProvider().putPage(aReference, reduxPage.getDataProvider());

            // if aSourcePage has an ancestor link set that page is first removed from it's source.
            AncestorLinkInfo linkInfo = reduxPage.getAncestorLinkInfo();
            if (linkInfo != null)
            {
                Object parent = linkInfo.getParent();

                if (parent instanceof PageDirectory)
                {
                    ((ClipboardPageAPI)aSourcePage).removeFromClipboard(true);
                }
                else 
                {
                    if (parent instanceof Page)
                    {
                        ((Page)parent).remove(linkInfo.getName());
                    }
                    else if (parent instanceof ListInternal)
                    {
                        ((ListInternal)parent).remove(Integer.parseInt(linkInfo.getName()) + 1);
                    }
                }                
            }
        }
    }

    public ClipboardPage getParentPageOrGroup()
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public void setSynchronized(final boolean aIsSynchronized)
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    @Override
    public void setIsBeingEncoded(boolean aIsBeingEncoded)
    {
        // Encoding and decoding state exists only on the fail-safe page. Without one, the setters
        // do nothing and the getters return false.
        if (mFailSafePage != null) {
            mFailSafePage.setIsBeingEncoded(aIsBeingEncoded);
        }
    }

    @Override
    public void setIsBeingDecoded(boolean aIsBeingDecoded)
    {
        if (mFailSafePage != null) {
            mFailSafePage.setIsBeingDecoded(aIsBeingDecoded);
        }
    }

    @Override
    public boolean isBeingEncoded()
    {
        return mFailSafePage != null && mFailSafePage.isBeingEncoded();
    }

    @Override
    public boolean isBeingDecoded()
    {
        return mFailSafePage != null && mFailSafePage.isBeingDecoded();
    }

    public boolean isInThreadFamily()
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public boolean isStreamInRuleCache()
    {
        return false;
    }

    public byte[] getActiveStream()
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public String _getXMLNoHeader(final byte aXMLOption)
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public void writeXMLNoHeader(final byte aXMLOption,
                                 final Collection<String> aRetainProperties,
                                 final Writer aWriter)
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public boolean setUseDictionaryLookup(boolean aValue)
    {
        // Embedded pages keep their current setting. Turning lookup on adds the design-time
        // DICTIONARY feature. Turning it off, when it was on, first writes the design-time class
        // name into pxObjClass so getClassName still finds it, then rebuilds mPage with the null
        // metadata tree. The previous value is returned in every case.
        final boolean oldValue = useDictionaryLookup();

        if (isEmbedded())
        {
            return oldValue;
        }

        if (aValue) {
            mPage.addDesignTimeFeature(Feature.DICTIONARY);
        }
        else if (oldValue)
        {
            // The cast requires the design-time tree to be a DesignTimeTreeImpl.
            mPage.putScalarValue("pxObjClass", ((DesignTimeTreeImpl)mPage.getDesignTimeTree()).getClassName());
            mPage = new PageImpl(mPage.getDataProvider(),
                                 Nulls.gNullFeatureMetadataTree,
                                 mPage.getRuntimeTree(),
                                 mPage.getFeatureFactory(),
                                 mPage.getAncestorLinkInfo());
        }

        return oldValue;
    }

    public boolean useDictionaryLookup()
    {
        return mPage.hasFeature(Feature.DICTIONARY);
    }

    @Override
    public void adoptStreamForm(final byte[] aStream)
        throws InvalidStreamError {
        adoptStreamForm(aStream,
                        false);
    }

    public void adoptStreamForm(final byte[] aStream, final String aOwnerId)
        throws InvalidStreamError
    {
        adoptStreamForm(aStream);
    }

    public void adoptStreamForm(StorageStream aStream) throws InvalidStreamError
    {
        adoptStreamForm(aStream.getByteArray());
    }

    public void adoptStreamForm(final byte[] aStream, boolean isNewGenStream)
    {
        // The stream becomes a new blob-backed data provider, built with the feature factory's
        // blob reader factory.
        final PageDataProvider provider =
                Values.acquirePageDataProvider(mPage.getFeatureFactory().getBlobReaderFactory(), aStream);

        // a new generation stream carries its runtime tree under the marker property
        final FeatureDataTree runtimeTree = isNewGenStream ?
                                            (FeatureDataTree)provider.getScalarValue("pzReduxMarker") :
                                            mPage.getRuntimeTree();
        // A new-generation stream brings its own runtime tree under pzReduxMarker, as written by
        // getStreamForm during passivation; otherwise the current runtime tree is kept. mPage is
        // rebuilt on the new provider, the marker property is then removed through remove, and a
        // non-blank class name turns the DICTIONARY design-time feature on.
        mPage =
                new PageImpl(provider, mPage.getDesignTimeTree(), runtimeTree, mPage.getFeatureFactory(),
                             mPage.getAncestorLinkInfo());
        if(isNewGenStream){
            remove("pzReduxMarker");
        }
        if (!StringUtils.isBlank(getClassName()))
        {
            mPage.addDesignTimeFeature(Feature.DICTIONARY);
        }
    }

    public void adoptXMLForm(String aXML, boolean aAssumeValid)
        throws InvalidStreamError
    {
       throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public boolean retainAll(final Collection aRetainCollection,
                             final boolean aTracked) {
        return retainAll(aRetainCollection,
                         aTracked,
                         1);
    }

    public boolean retainAll(final Collection aRetainCollection)
    {
        return retainAll(aRetainCollection, false, 1);
    }

    boolean retainAll(final Collection aRetainCollection,
                      final boolean aTracked,
                      final int aRecursionLevel)
    {
        // A null collection is rejected, and an empty one clears the page and reports a change.
        if (aRetainCollection == null) {
            
            throw new InvalidParameterException("aRetainCollection",
                                                getClass().getName(),
                                                "retainAll(Collection)",
                                                "cannot be null.  page: " + getReference());
        }
        else if (aRetainCollection.size() == 0) {
            clear();
            
            return true;
        }

        boolean changedContent = false;
        // The retain map is keyed by direct property names. In property mode, each value is the
        // ClipboardProperty to match. In reference mode, each value is a list of deeper references
        // under that name, or null to keep the property whole.
        final MapAndBool result = buildRetainMap(aRetainCollection, aRecursionLevel);
        final Map retainMap = result.map;
        final boolean retainUsingProperties = result.bool;
        final Iterator iterator = keySet().iterator();
        List<String> removeList = new ArrayList<>(); // used to avoid "concurrent modification" Exception
        while (iterator.hasNext())
        {
            String propName = (String)iterator.next();
            // Names missing from the map are only collected here and removed after the loop, with
            // protection overridden.
            if (!retainMap.containsKey(propName))
            {
                removeList.add(propName);
                
                changedContent = true;
            }
            else
            {
                if (retainUsingProperties)
                {
                    ClipboardProperty retainProp = (ClipboardProperty)retainMap.get(propName);
                    if (retainProp.isPage())
                    {
                        // In property mode, the code recurses into page values, retaining the
                        // child names found on the matching retain page.
                        changedContent |= ((LegacyPageAdapter)getProperty(propName).getPageValue()).retainAll(retainProp.getPageValue().values(), aTracked, aRecursionLevel+1);
                    }
                }
                else
                {
                    // A null list keeps the whole property. Otherwise groups, pages and lists are
                    // pruned one level deeper according to the listed references.
                    ArrayList refList = (ArrayList)retainMap.get(propName);
                    if (refList != null) {
                        ClipboardProperty prop = getProperty(propName);
                        if (prop.isGroup()) {
                            changedContent |= processPropertyGroup(prop, refList, changedContent, aTracked, aRecursionLevel);
                        }
                        else if (prop.isPage())
                        {
                            changedContent |= ((LegacyPageAdapter)prop.getPageValue()).retainAll(refList, aTracked,
                                                                                    aRecursionLevel + 1);
                        }
                        else if (prop.isList())
                        {
                            changedContent |= processPropertyList(prop, refList, changedContent, aTracked, aRecursionLevel);
                        }
                    }
                }
            }
        }
        for (String pname:removeList)
        {
            removeOverride(pname,
                           true,
                           aTracked,
                           false);
        }
        return changedContent;
    }

    private boolean processPropertyGroup(final ClipboardProperty prop,
                                         final ArrayList refList,
                                         boolean changedContent, final boolean aTracked, final int recursionLevel) {
        // Indexes the references by their subscript at this recursion level and skips those
        // without one; a "*" subscript is a wildcard that applies to every element.
        final Map subscriptMap = new HashMap();
        ArrayList wildcardRefs;
        for (Iterator iter = refList.iterator(); iter.hasNext(); ) {
            final PropertyReference.I propRef = (PropertyReference.I)iter.next();
            final String subscript = propRef.getSubscriptString(recursionLevel);

            if (subscript.length() > 0) {
                ArrayList subscriptList = (ArrayList)subscriptMap.get(subscript);
                if (subscriptList == null) {
                    subscriptList = new ArrayList();
                    subscriptMap.put(subscript, subscriptList);
                }
                subscriptList.add(propRef);
            }
        }

        wildcardRefs = (ArrayList)subscriptMap.get("*");

        for (Iterator iter = prop.iterator(); iter.hasNext(); ) {
            final ClipboardProperty elementProp = (ClipboardProperty)iter.next();

            // Without a wildcard, elements whose names are not listed subscripts are removed from
            // the group's page value with protection overridden. For subscripts {"X"} on a group
            // holding X and Y, Y is removed and X is pruned recursively. Kept elements are pruned
            // with their own references plus the wildcard ones, and addAll extends the list stored
            // in the map.
            if (wildcardRefs == null && !subscriptMap.containsKey(elementProp.getName())) {
                ((LegacyPageAdapter)prop.getPageValue()).removeOverride(elementProp.getName(),
                                                                        true,
                                                                        aTracked,
                                                                        false);

                changedContent = true;
            }
            else {
                ArrayList subscriptList = (ArrayList)subscriptMap.get(elementProp.getName());

                if (wildcardRefs != null) {
                    if (subscriptList == null) {
                        subscriptList = wildcardRefs;
                    }
                    else {
                        subscriptList.addAll(wildcardRefs);
                    }
                }
                changedContent |= ((LegacyPageAdapter)elementProp.getPageValue()).retainAll(subscriptList,
                                                                                  aTracked,
                                                                                  recursionLevel + 1);
            }
        }
        return changedContent;
    }

    private boolean processPropertyList(final ClipboardProperty prop,
                                        final ArrayList refList,
                                        boolean changedContent,
                                        final boolean aTracked,
                                        final int recursionLevel) {

        // Positions are counted from 1 to match subscripts such as "1" and "2". For a
        // three-element list with references only at subscript "2" and no wildcard, elements 1 and
        // 3 are removed through the iterator and element 2 is kept. Kept elements are pruned
        // further only when prop.isPage() is true.
        final Map subscriptMap =
                buildSubscriptMap(refList.iterator(), recursionLevel);
        final ArrayList wildcardRefs = (ArrayList)subscriptMap.get("*");
        int propsExamined = 1;

        for (Iterator iter = prop.iterator(); iter.hasNext(); ) {
            final ClipboardProperty elementProp = (ClipboardProperty)iter.next();

            if (wildcardRefs == null
                 && !subscriptMap.containsKey(Integer.toString(propsExamined))) {
                iter.remove();

                changedContent = true;
            }
            else if (prop.isPage()) {
                ArrayList subscriptList =
                        (ArrayList)subscriptMap.get(Integer.toString(propsExamined));

                if (wildcardRefs != null) {
                    if (subscriptList == null) {
                        subscriptList = wildcardRefs;
                    }
                    else {
                        subscriptList.addAll(wildcardRefs);
                    }
                }
                changedContent |= ((LegacyPageAdapter)elementProp.getPageValue())
                        .retainAll(subscriptList, aTracked, recursionLevel + 1);
            }
            propsExamined++;
        }
        return changedContent;
    }

    private MapAndBool buildRetainMap(final Collection collection, final int recursionLevel) {
        final Map retainMap = new HashMap();
        boolean retainUsingProperties = false;
        boolean firstTime = true;

        for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
            final Object retainEntry = iterator.next();

            // The first entry fixes the mode: a ClipboardProperty selects property mode, and
            // anything else selects reference mode. Any String or ClipboardProperty that
            // contradicts the chosen mode raises InvalidParameterException.
            if (firstTime) {
                if (retainEntry instanceof ClipboardProperty) {
                    retainUsingProperties = true;
                }
                firstTime = false;
            }

            if (retainEntry instanceof String)
            {
                if (retainUsingProperties) {
                    throw new InvalidParameterException("aRetainCollection",
                                                        getClass().getName(),
                                                        "retainAll(Collection)",
                                                        "must contain either all String or all " +
                                                        "ClipboardProperty objects.  page: " + getReference());
                }
                // A single-name string keeps the whole property with a null value, unless a
                // reference list already exists for that name. A longer reference is parsed by the
                // pool and filed under its node 1 name; without a pool, the string is dropped.
                String propName = ComplexQueryResolver.getNameIfAtomic((String)retainEntry);
                if (propName != null)
                {
                    if (retainMap.get(propName) == null)
                    {
                        retainMap.put(propName, null);
                    }
                }
                else
                {
                    PropertyReferencePool.StaticI pool = mQueryResolver.getReferencePool();
                    if (pool != null)
                    {
                        PropertyReference.I reference = pool.get((String)retainEntry);
                        propName = reference.getNodeName(1);
                        ArrayList refList = (ArrayList)retainMap.get(propName);

                        if (refList == null)
                        {
                            refList = new ArrayList();
                            retainMap.put(propName,
                                          refList);
                        }
                        refList.add(reference);
                    }
                }
            }
            else if (retainEntry instanceof PropertyReference.I)
            {
                final PropertyReference.I propRef = (PropertyReference.I)retainEntry;

                // A parsed reference is filed under its node at the current recursion level, and
                // only when it has more nodes than that level; shorter references are dropped.
                if (propRef.size() > recursionLevel)
                {
                    final String propName = propRef.getNodeName(recursionLevel);
                    ArrayList refList = (ArrayList)retainMap.get(propName);

                    if (refList == null)
                    {
                        refList = new ArrayList();
                        retainMap.put(propName,
                                      refList);
                    }
                    refList.add(propRef);
                }
            }
            else if (retainEntry instanceof ClipboardProperty)
            {
                if (!retainUsingProperties)
                {
                    throw new InvalidParameterException("aRetainCollection",
                                                        getClass().getName(),
                                                        "retainAll(Collection)",
                                                        "must contain either all String or all " +
                                                        "ClipboardProperty objects.  page: " + getReference());
                }
                retainMap.put(((ClipboardProperty)retainEntry).getName(),
                              retainEntry);
            }
            else
            {
                throw new InvalidParameterException("aRetainCollection",
                                                    getClass().getName(), "retainAll(Collection)",
                                                    "must contain only String or ClipboardProperty objects.  page: " +
                                                    getReference());
            }
        }
        // MapAndBool carries both results: the retain map, and whether property mode was chosen.
        MapAndBool result = new MapAndBool(this);
        result.map = retainMap;
        result.bool = retainUsingProperties;
        return result;
    }

    private Map buildSubscriptMap(Iterator iter, int aRecursionLevel) {
        Map subscriptMap = new HashMap();

        // Same indexing as at the start of processPropertyGroup: references grouped by non-empty
        // subscript at the given level.
        for (; iter.hasNext(); ) {
            PropertyReference.I propRef = (PropertyReference.I)iter.next();
            String subscript = propRef.getSubscriptString(aRecursionLevel);

            if (subscript.length() > 0) {
                ArrayList subscriptList = (ArrayList)subscriptMap.get(subscript);

                if (subscriptList == null) {
                    subscriptList = new ArrayList();
                    subscriptMap.put(subscript,
                                     subscriptList);
                }
                subscriptList.add(propRef);
            }
        }
        return subscriptMap;
    }

    public boolean isSerializableByDirectStream()
    {
        return true;
    }

    public byte[] getStreamForm(char aVersion, boolean aSortProperties) {
        return getStreamForm(aVersion, aSortProperties, null);
    }

    @Override
    public byte[] getStreamForm()
    {
        // The public stream getters pass version character 'D' and no sorting.
        return getStreamForm('D',
                             false, null);
    }

    @Override
    public byte[] getStreamForm(final boolean aIsPassivation)
    {
        // A passivation request sets the flag on the parameter object, and that flag makes the
        // private getStreamForm embed the runtime tree.
        ClipboardPageAPI.GetStreamFormParameter parameterObject = new ClipboardPageAPI.GetStreamFormParameter();
        parameterObject.mIsPassivation = aIsPassivation;
        return getStreamForm('D', false, parameterObject);
    }


    public byte[] getStreamForm(PageEncodeParameters aParameterObject)
    {
        return getStreamForm('D', false, aParameterObject);
    }

    private byte[] getStreamForm(char aVersion, boolean aSortProperties, PageEncodeParameters aParameterObject)
    {
        try {

            // For passivation, change trackers are updated for deletions and the runtime tree is
            // stored as the pzReduxMarker property, so adoptStreamForm(bytes, true) can restore
            // it. The finally block removes the marker again, so the page no longer holds it after
            // the call, even if encoding fails.
            if(aParameterObject!=null && aParameterObject.isPassivation()){
                FeatureDataTree runtimeTree = getBasePage().getRuntimeTree();
                if(runtimeTree != null){
                    runtimeTree.accept("", new UpdateChangeTrackersOnDeletionVisitor());
                }
                putObject("pzReduxMarker", runtimeTree);
            }

            final ClipboardUtilities.StaticI utils =
                    mPage.getFeatureFactory().getClipboardUtility();
            // The clipboard utility does the encoding; without one, the result is null.
            return (utils != null ? utils.encode(this, aVersion, aSortProperties, aParameterObject) :
                    null);
        }
        finally {

            if(aParameterObject!=null && aParameterObject.isPassivation()){
                remove("pzReduxMarker");
            }
        }
    }

    public byte[] getOriginalStream()
    {
        // Only a blob-backed page still has the bytes it was adopted from; any other provider
        // gives null.
        final DataProvider provider = mPage.getDataProvider();

        if (!(provider instanceof BlobPageDataProvider)) { return null; }

        return ((BlobPageDataProvider)provider).getBytes();
    }

    public StorageStream getOriginalPropertyStream()
    {
        // Wraps the original bytes in a StorageStream, and parameter or stream errors are rethrown
        // unchecked as PRRuntimeException.
        final byte [] stream = getOriginalStream();

        if(stream == null) {
            return null;
        }

        try {
            final ClipboardUtilities.StaticI utils =
            mPage.getFeatureFactory().getClipboardUtility();
            return (utils != null ? utils.create(stream, false, null) : null);
        }
        catch (final InvalidParameterException | InvalidStreamError e) {
            throw new PRRuntimeException(e);
        }
    }

    @Override
    public StorageStream getPropertyStream() {
        return null;
    }

    public void writeXML(final OutputStream aTarget,
                         final byte aXMLFormat,
                         final String aEncoding)
        throws IOException
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public void setValid(final boolean aValid)
    {
        setBooleanFlag(IS_VALID, aValid);
    }

    public boolean rename(final String aNewPageName, final boolean aOverrideReserved)
    {
        return rename(aNewPageName);
    }

    public RulesetContext getRulesetContext()
        throws DatabaseException
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public RulesetContext getRulesetContext(final String aRuleSetNameProperty,
                                            final String aRuleSetVersionProperty)
        throws DatabaseException
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public void prune()
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }
    
    public boolean modifiedSinceStreamAdoption()
    {
    	final DataProvider provider = mPage.getDataProvider();

        // A page that is not backed by a blob always counts as modified.
        if (!(provider instanceof BlobPageDataProvider)) { return true; }

        boolean isModifiedSinceStreamAdoption = false;

        try
        {
	        	// The visitor ignores ordinary nodes and throws at the first collision it is asked
	        	// to resolve, which ends the walk. A collision found in the runtime tree counts as
	        	// a modification.
	        	mPage.getRuntimeTree().accept(new FeatureDataTreeVisitor()
	        	{
	        		public void property(String aPropertyName, FeatureDataTree aNode)
	        		{
	        		}
	        		
	        		public void rollBack(String aPropertyName, FeatureDataTree aNode, int aDistanceFromRoot)
	        		{
	        		}
	        		
	        		public void rollBack(String aPropertyName, Collection aProps, int aDistanceFromRoot,
	        				FeatureDataTree aNode, DataProvider aDataProvider)
	        		{
	        		}
	        		
	        		public FeatureDataTree resolveCollision(String aName, Collection aProps, FeatureDataTree aNode,
	        				int aDistanceFromRoot, DataProvider aProvider)
					{
	        			throw new StacklessUnsupportedClipboardOperationException(aName);					
					}
	        	});
        }
        catch (StacklessUnsupportedClipboardOperationException e)
        {
        	isModifiedSinceStreamAdoption = true;
        }
        
        final BlobPageDataProvider blobProvider = (BlobPageDataProvider)provider;
        // The page counts as modified when either the blob provider reports it or the walk found a
        // collision.
        return blobProvider.isModifiedSinceAdoption() || isModifiedSinceStreamAdoption;
    }

    public boolean isInXML()
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public void appendValuesToList(final ListOfObject aTarget)
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    @Override
    public int estimateDataSizeWithExpansion() {
        // The page's own size, plus the fail-safe page's estimate when there is one.
        int size = mPage.size();

        if (mFailSafePage == null)
        {
            return size;
        }

        return size + mFailSafePage.estimateDataSizeWithExpansion();
    }

    public void setPendingPassivation(boolean aPendingPassivation)
    {
        setBooleanFlag(IS_PENDING_PASSIVATION, aPendingPassivation);
    }

    public boolean getPendingPassivation()
    {
        return getBooleanFlag(IS_PENDING_PASSIVATION);
    }

    public void setGatewayPage(boolean aIsGateway)
    {
       throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public ClipboardPage getCachedTopLevelPage()
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    public void setCachedTopLevelPage(ClipboardPage aTopLevelPage)
    {
        throw new UnsupportedClipboardOperationException(ON_PAGE_NAMED+getReference());
    }

    private Object getNativeValue(final String aReference, final ClipboardObject.DefaultValueForType aDefaultVal, boolean aAvoidAutoChain) {
        // Shared by the typed getters: reads the value in the type of the default and replaces a
        // missing or null value with that default.
        final Object value = getValueInTypeIfPresent(aReference,
                                                     aAvoidAutoChain,
                                                     aDefaultVal.getType(),
                                                     false);
        return value == null ? aDefaultVal.getDefaultValue() : value;
    }

    public PageInternal getBasePage()
    {
        return mPage;
    }

    @Override
    public int hashCode()
    {
        // Uses the same fields as equals. The long load time is folded into 32 bits by xor with
        // its upper half, as Long.hashCode does, and 1231 and 1237 are the values Boolean.hashCode
        // uses for true and false.
        final int prime = 31;
        int result = 1;
        result =
        prime * result + (int)(mDeclarePageLoadTime ^ (mDeclarePageLoadTime >>> 32));
        result = prime * result + (isShortcut() ? 1231 : 1237);
        result = prime * result + (mPage == null ? 0 : mPage.hashCode());
        result =
        prime * result + (getQueryResolver() == null ? 0 : getQueryResolver().hashCode());
        result =
        prime * result + (mTentantID == null ? 0 : mTentantID.hashCode());
        return result;
    }


    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        // Because of the instanceof test, any LegacyPageAdapter, subclass included, is compared,
        // by its backing page, load time, shortcut flag, resolver and tenant.
        if (getClass() != obj.getClass()
            && !(obj instanceof LegacyPageAdapter)) { return false; }
        final LegacyPageAdapter other = (LegacyPageAdapter)obj;

        return mPage.equals(other.mPage)
               && mDeclarePageLoadTime == other.mDeclarePageLoadTime
               && isShortcut() == other.isShortcut()
               && Objects.equals(getQueryResolver(), other.getQueryResolver())
               && Objects.equals(mTentantID, other.mTentantID);

    }

    public boolean extendsEmbedJavaClassUnknown()
    {
        return false;
    }

    ClipboardPageAPI getFailSafePage()
    {
        return mFailSafePage;
    }

    String getRef(final String aReference)
    {
        // Makes aReference relative to this page's position, for use on the fail-safe page: the
        // page name is stripped from the full reference, and the rest is joined with aReference.
        // For a page at "Page1.Page2", "Prop" becomes ".Page2.Prop", ".X" becomes ".Page2.X", and
        // a blank aReference gives ".Page2". For a top-level page named "Page1", "Prop" becomes
        // ".Prop".
        String fullRef = getReference();
        fullRef = stripPageName(fullRef);

        return (StringUtils.isBlank(aReference) ? fullRef : stripStartingDot(fullRef,
                                                                             aReference));
    }

    /**
     * Builds the reference of aReference relative to the given full reference:
     * <ul>
     * <li>'aReference' starts with '.' -> full reference + aReference</li>
     * <li>'aReference' contains a '.' later on or starts with '$' -> aReference unchanged</li>
     * <li>otherwise -> full reference + "." + aReference</li>
     * </ul>
     * @param aFullRef
     *            the full reference part to start from
     * @param aReference
     *            the reference to resolve
     * @return the resolved reference.
     */
    private String stripStartingDot(final String aFullRef, final String aReference)
    {
        final int index = aReference.indexOf('.');

        if (index == 0)
        {
            return StringUtils.concat(0, aFullRef, aReference);
        }
        else if (index > 0 || aReference.length() > 0 && aReference.charAt(0) == '$')
        {
            return aReference;
        }
        else
        {
            return StringUtils.concat(0, aFullRef, ".", aReference);
        }
    }

    /**
     * Strips (removes) the starting page name of the full reference: If the name
     * starts with a '.' then only this is returned. If it does not start with a '.'
     * but there is a '.' in the full name, strip everything until the name comes,
     * e.g.: If the full is name is 'Page1.Page2.XYZ', it returns '.Page2.XYZ' as
     * the page name starts with 'Page1'. If the full name does not contain any '.'
     * then an empty string is returned.
     *
     * @param aFullRef
     *            the full reference name
     * @return the string within which to search for the relative reference
     *
     */
    private String stripPageName(final String aFullRef)
    {
        final int indexDot = aFullRef.indexOf('.');

        if (indexDot > 0)
        {
            return aFullRef.substring(indexDot);
        }
        else if (indexDot == 0)
        {
            return aFullRef;
        }
        else
        {
            return "";
        }
    }

    protected final void setBooleanFlag(final byte aType, final boolean aFlag)
    {
        // OR sets the mask bits and AND with the complement clears them; all other bits are left
        // untouched.
        if (aFlag)
        {
            mBooleanSettings |= aType;
        }
        else
        {
            mBooleanSettings &= (~aType);
        }
    }

    protected final boolean getBooleanFlag(final long aType)
    {
        // Any overlapping bit makes the flag true; the byte is widened to long for the test.
        return ((mBooleanSettings & aType) != 0);
    }

    public boolean isDataPageName(final String aDataPageName)
    {
        // Names starting with D_ or Declare_ count as data page names, and null does not.
        if (aDataPageName != null &&
            (aDataPageName.startsWith("D_") || aDataPageName.startsWith("Declare_"))) { return true; }

        return false;
    }

    @VisibleForTesting
    public ClipboardQueryResolver getQueryResolver()
    {
        return mQueryResolver;
    }

    LegacyToReduxConverter getLegacyConverter()
    {
        // Lazily creates one static converter shared by every adapter. It uses the feature factory
        // of whichever page asks first, and lists MESSAGES as its only feature.
        if (legacyConverter == null)
        {
            legacyConverter = new LegacyToReduxConverter(false, mPage.getFeatureFactory(),
                                                         null, false, new Feature[]{Feature.MESSAGES});
        }
        return legacyConverter;
    }

    public LegacyPageAdapterFactoryImpl getAdapterFactory()
    {
        // The reference pool is passed on only when the resolver is a ComplexQueryResolver, and a
        // new factory is built on every call.
        PropertyReferencePool.StaticI pool =
                (mQueryResolver instanceof ComplexQueryResolver ?
                mQueryResolver.getReferencePool(): null);
        return new LegacyPageAdapterFactoryImpl(mPage.getFeatureFactory(), pool, getPageFactory());
    }

    protected ClipboardPageAPI createPageAdapter(final com.lanritec.platform.clipboard.property.Page aPage)
    {
        // Child adapters share this adapter's fail-safe page and resolver but start with no flags,
        // load time or tenant id.
        return new LegacyPageAdapter(aPage, mPageFactory, getFailSafePage(), mQueryResolver);
    }

    protected ClipboardPropertyAPI createPropertyAdapter(
            final LegacyPageAdapter aParent,
            final Property aResolvedProp,
            final ClipboardQueryResolver aQueryResolver)
    {
        // Protected construction points for property adapters, which subclasses can override to
        // return their own adapter types.
        return new LegacyPropertyAdapter(aParent, aResolvedProp, aQueryResolver);
    }

    protected LegacyPropertyAdapter createPropertyAdapter(
            final LegacyPageAdapter aParent,
            final String aRelativeReference,
            final ClipboardQueryResolver aQueryResolver) {
            return new LegacyPropertyAdapter(aParent, aRelativeReference, aQueryResolver);
    }

    protected LegacyPropertyAdapter createPropertyAdapter(
            final LegacyPageAdapter aParent,
            final String aRelativeReference,
            final boolean aIsAtomicReference,
            final ClipboardQueryResolver aQueryResolver) {
            return new LegacyPropertyAdapter(aParent, aRelativeReference, aIsAtomicReference, aQueryResolver);
    }

    public boolean isExpandedProperty(final String aPropName) {
        // Every direct key of mPage counts as expanded.
        return containsKey(aPropName);
    }

    @Override
    public String toString()
    {
        return mPage.toString();
    }

    @Override
    public String getMessagesAll(ClipboardPage aPageRelativeTo) {
        return getMessagesAll();
    }


    LegacyPageAdapter ensureDictionary() {
        LegacyPageAdapter page = this;
        // When the design-time tree lacks the DICTIONARY bit and a class name is known, a separate
        // adapter is built on the same data provider. It gets the class's design-time metadata and
        // a copy of the runtime tree without READ_TRACKER, while this adapter is left unchanged.
        // The result is then passed through ensureReadTrackerOff.
        if ((mPage.getDesignTimeTree().getNodeInfo().getFeaturesCombination()
                & Feature.DICTIONARY.featureID()) == 0) {
            String className = getClassName();
            if (!StringUtils.isBlank(className)) {
                final FeatureFactory fact = mPage.getFeatureFactory();
                final AncestorLinkInfo aInfo = mPage.getAncestorLinkInfo();
                page =
                        new LegacyPageAdapter(
                            new PageImpl(mPage.getDataProvider(),
                                         fact.getDesignTimeFeatureMetaData(className),
                                         mPage.getRuntimeTree().copy().getWithoutFeatures(null, Feature.READ_TRACKER), fact,
                                         aInfo), mPageFactory, mFailSafePage, getQueryResolver());
                                                 
            }
        }

        return page.ensureReadTrackerOff();
    }

    private LegacyPageAdapter ensureReadTrackerOff() {
        LegacyPageAdapter page = this;
        // When READ_TRACKER is on, returns an adapter over the same data provider whose runtime
        // tree is a copy without that feature, so reads made while serializing see no
        // READ_TRACKER; otherwise this adapter is returned.
        if (mPage.hasFeature(Feature.READ_TRACKER))
        {

            final FeatureFactory fact = mPage.getFeatureFactory();
            final AncestorLinkInfo aInfo = mPage.getAncestorLinkInfo();
            page =
                    new LegacyPageAdapter(
                        new PageImpl(mPage.getDataProvider(),
                                     mPage.getDesignTimeTree(),
                                     mPage.getRuntimeTree().copy().getWithoutFeatures(null, Feature.READ_TRACKER), fact,
                                     aInfo), mPageFactory, mFailSafePage, getQueryResolver());
                                             
        }
        return page;
    }



    public void expandPropertiesWithMessages()
    {
    }

    @Override
    public <T> T getReduxPage()
    {
        // The cast is unchecked, so the caller's expected type decides, and a mismatch surfaces at
        // the call site as a ClassCastException.
        return (T)getBasePage();
    }

    /**
     * Returns a legacy page adapter for aPage. Pages without an embedded page class whose
     * features allow it get the minimal feature adapter.
     *
     * @param aPage page that backs the legacy page.
     * @param aFactory page factory used by the adapter.
     * @param aFailSafePage legacy page used for operations the adapter does not support.
     * @param aResolver resolves references against the page.
     * @return the adapter for the page.
     */
    public static LegacyPageAdapter create(final PageInternal aPage,
                                           final PageFactory aFactory,
                                           final ClipboardPageAPI aFailSafePage,
                                           final ClipboardQueryResolver aResolver) {
        // Chooses the minimal-feature adapter when LegacyPageAdapterMinFeature accepts the page's
        // feature combination and the dictionary gives no embedded page class. That adapter gets
        // gAtomicResolver and no fail-safe page, so aFailSafePage and aResolver are not passed to
        // it. Otherwise a full adapter is built, which records aResolver as the shared default if
        // none is set yet.
        boolean hasClassName = false;
        ImmutablePropertyInfo info = null;

        if (aPage.hasFeature(Feature.DICTIONARY)) {
            info =
            (ImmutablePropertyInfo)aPage.getDesignTimeTree().getNodeInfo().getFeatureData(Feature.DICTIONARY);
        }

        if (info != null) {
            hasClassName = !StringUtils.isBlank(info.getEmbeddedPageClass());
        }

        if (LegacyPageAdapterMinFeature.useMiniFeaturePageAdapter(aPage.getFeaturesCombination())
            && !hasClassName) {
            return new LegacyPageAdapterMinFeature(aPage,
                                                   aFactory,
                                                   gAtomicResolver);
        }

        return new LegacyPageAdapter(aPage,
                                     aFactory,
                                     aFailSafePage,
                                     aResolver);
    }
}
