package com.lanritec.platform.clipboard.factories.internal;

import com.lanritec.pegarules.data.external.clipboard.BlobReader;
import com.lanritec.pegarules.data.external.clipboard.BlobReaderFactory;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.DataProvider;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.ListProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.MapProvider;
import com.lanritec.platform.clipboard.dataproviders.visitor.DataProviderVisitor;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureDataImpl;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.RuntimeTreeImpl;
import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.visitor.internal.FeatureDataTree.FeatureDataTreeVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

public class Nulls
{
	/**
	 * Version header.
	 */
	private static final String VERSION = ModuleVersion.register( "$Id:$" );


	/**
	 * One shared empty feature data object, built with a null argument. Both
	 * NullFeatureDataTree.getNodeInfo and nullFeatureMetaData return this same instance.
	 */
	static final FeatureDataTree.FeatureData gNullFdata = new FeatureDataImpl( null );

	public final static FeatureDataTree   gNullFeatureMetadataTree  = new NullFeatureDataTree();



	/**
	 * Creates a new runtime tree over empty feature data.
	 */
	public static final RuntimeTreeImpl nullRuntimeTree()
	{
		// Builds a new FeatureDataImpl on each call instead of reusing gNullFdata, so every
		// runtime tree made here owns its own feature data object.
		return new RuntimeTreeImpl(new FeatureDataImpl( null ));
	}


	/**
	 * Child and element lookups return this, so navigating a path of any depth through the tree
	 * stays on the null tree and never yields null.
	 */
	static class NullFeatureDataTree implements FeatureDataTree
	{
		@Override
		public boolean containsKey( Object key )
		{
			return false;
		}

		@Override
		public void accept( FeatureDataTreeVisitor aVisitor )
		{
		}

		@Override
		public void accept( String aString, FeatureDataTreeVisitor aVisitor )
		{

		}

		@Override
		public void accept( int aIndex, FeatureDataTreeVisitor aVisitor )
		{

		}

		@Override
		public boolean hasChildren()
		{
			return false;
		}

		@Override
		public Iterator<Map.Entry<Object, FeatureDataTree>> iterator()
		{
			// Returns null rather than an empty iterator, so callers must check hasChildren or
			// childrenSize first. A for-each loop over this tree would throw a
			// NullPointerException.
			return null;
		}

		@Override
		public FeatureDataTree copy()
		{
			// Makes a new instance each time, unlike AbstractAllDataProvider.copy, which returns
			// the same object.
			return new NullFeatureDataTree();
		}

		@Override
		public int childrenSize()
		{
			return 0;
		}

		@Override
		public FeatureData getNodeInfo()
		{
			return gNullFdata;
		}

		@Override
		public FeatureDataTree getChildNodeInfo( String aReference )
		{
			return this;
		}

		@Override
		public FeatureDataTree getElementNodeInfo( int aIdx )
		{
			return this;
		}

		@Override
		public ValueType type()
		{
			// Reports no ValueType at all (null), not ValueType.UNKNOWN as the null data providers
			// do.
			return null;
		}

		@Override
		public void clearExcept( Predicate<Feature> featurePredicate )
		{

		}

		@Override
		public FeatureDataTree mimic( Feature aFeature, PropertyInternal sourceProperty )
		{
			// Ignores aFeature and hands back the source property's own runtime tree.
			// sourceProperty must therefore be non-null.
			return sourceProperty.getRuntimeTree();
		}

		@Override
		public FeatureDataTree getWithoutFeatures( PropertyInternal aProp, Feature... aFeature )
		{
			return this;
		}

		@Override
		public void clear()
		{
		}

		@Override
		public FeatureDataTree getWithFeatureAndData( Feature aFeature, PropertyInternal aProp, Object... aData )
		{
			return this;
		}
	}

	public final static FeatureDataTree.FeatureData nullFeatureMetaData()
	{
		return gNullFdata;
	}


	public final static DataProvider   nullPageListProvider = new AbstractAllDataProvider(){
		@Override
		public ValueType type()
		{
			return ValueType.PAGELIST;
		}
	};
	public final static DataProvider   nullScalarListProvider = new AbstractAllDataProvider(){
		@Override
		public ValueType type()
		{
			return ValueType.SCALARLIST;
		}
	};
	public final static DataProvider   unsupportedDataProvider = new AbstractAllDataProvider(){};
	public final static DataProvider   nullDataProvider = new AbstractAllDataProvider(){};

	/**
	 * One object implements the scalar, page and list provider interfaces at once, so it can stand
	 * in wherever any kind of provider is expected. Lookups return null, writes are discarded and
	 * also return null, and sizes are 0.
	 */
	public static abstract class AbstractAllDataProvider implements AllDataProvider
	{
		@Override
		public ValueType type()
		{
			return ValueType.UNKNOWN;
		}

		@Override
		public boolean containsKey( String aName )
		{
			return false;
		}

		@Override
		public boolean isEmpty()
		{
			return true;
		}

		@Override
		public boolean contains( DataProvider aValue )
		{
			return false;
		}

		@Override
		public AllDataProvider copy()
		{
			// Holds no state, so copying can safely return the same instance.
			return this;
		}

		@Override
		public void clear()
		{
		}

		@Override
		public void accept( int aIndex, DataProviderVisitor aVisitor )
		{
		}

		@Override
		public void accept( DataProviderVisitor aVisitor )
		{
		}

		@Override
		public void accept( String aKey, DataProviderVisitor aVisitor )
		{
		}

		@Override
		public Object getValue()
		{
			return null;
		}

		@Override
		public Object setValue( Object aValue )
		{
			return null;
		}

		@Override
		public PageDataProvider getPage( String aKey )
		{
			return null;
		}

		@Override
		public <T> ScalarDataProvider<T> getScalar( String aKey )
		{
			return null;
		}

		@Override
		public <T> ListDataProvider<ScalarDataProvider<T>> getScalarList( String aKey )
		{
			return null;
		}

		@Override
		public ListDataProvider<PageDataProvider> getPageList( String aKey )
		{
			return null;
		}

		@Override
		public PageDataProvider putPage( String aKey, PageDataProvider aValue )
		{
			return null;
		}

		@Override
		public <T> ScalarDataProvider<T> putScalar( String aKey, ScalarDataProvider<T> aValue )
		{
			return null;
		}

		@Override
		public <T> ListDataProvider<ScalarDataProvider<T>> putScalarList( String aKey, ListDataProvider<ScalarDataProvider<T>> aValue )
		{
			return null;
		}

		@Override
		public ListDataProvider<PageDataProvider> putPageList( String aKey, ListDataProvider<PageDataProvider> aValue )
		{
			return null;
		}

		@Override
		public ValueType getChildType( String aKey )
		{
			return ValueType.UNKNOWN;
		}

		@Override
		public <T> ListDataProvider<ScalarDataProvider<T>> createScalarListProvider( String aClassName )
		{
			// The create methods are the exception to the null behaviour: they return real new
			// ListProvider or MapProvider instances, so children built from a null provider are
			// usable. The class name argument is ignored.
			return new ListProvider<>( ValueType.SCALARLIST );
		}

		@Override
		public ListDataProvider<PageDataProvider> createPageListProvider( String aClassName )
		{
			return new ListProvider<>( ValueType.PAGELIST );
		}

		@Override
		public PageDataProvider createPageProvider( String aClassName )
		{
			return new MapProvider();
		}

		@Override
		public <T> T getScalarValue( String aKey )
		{
			return null;
		}

		@Override
		public <T> T putScalarValue( String aKey, T aValue )
		{
			return null;

		}

		@Override
		public DataProvider remove( String aKey )
		{
			return null;
		}

		@Override
		public void putAll( PageDataProvider aValue )
		{
		}


		@Override
		public <P extends PageDataProvider, R extends DataProvider> R computeIfAbsent( String aKey, ComputeDataProviderFunction<P, R, String> aComputeFunction )
		{
			return null;
		}

		@Override
		public int size()
		{
			return 0;
		}

		@Override
		public void add( DataProvider aValue )
		{
		}

		@Override
		public void add( int aIndex, DataProvider aValue )
		{
		}

		@Override
		public DataProvider get( int aIndex )
		{
			return null;
		}

		@Override
		public DataProvider set( int aIndex, DataProvider aValue )
		{
			return null;
		}

		@Override
		public DataProvider remove( int aIndex )
		{
			return null;
		}

		@Override
		public void addAll( ListDataProvider<DataProvider> aValue )
		{
		}

		@Override
		public <P extends ListDataProvider, R extends DataProvider> R computeIfAbsent( int aIndex, ComputeDataProviderFunction<P, R, Integer> aComputeFunction )
		{
			return null;
		}
	}



	/**
	 * Merges the scalar, page and list provider contracts into one type. copy is narrowed to
	 * return AllDataProvider. The String-keyed and int-indexed overloads of accept and
	 * computeIfAbsent are declared side by side here.
	 */
	public interface AllDataProvider extends
		ScalarDataProvider, PageDataProvider, ListDataProvider<DataProvider>, Cloneable
	{
		@Override
		public AllDataProvider copy();


		@Override
		public void accept( int aIndex, DataProviderVisitor aVisitor );

		@Override
		public void accept( String aKey, DataProviderVisitor aVisitor );

		@Override
		<P extends PageDataProvider, R extends DataProvider> R computeIfAbsent( String aKey, ComputeDataProviderFunction<P, R, String> aComputeFunction );

		@Override
		<P extends ListDataProvider, R extends DataProvider> R computeIfAbsent( int aIndex, ComputeDataProviderFunction<P, R, Integer> aComputeFunction );
	}

	/**
	 * Ignores the byte array, null or not, and always returns the shared nullBlobReader.
	 */
	public static final BlobReaderFactory nullBlobReaderFactory = new BlobReaderFactory(){

		@Override
		public BlobReader getBlobReader( byte[] bytes )
		{
			return nullBlobReader;
		}};

	/**
	 * Declared after the factory above, but the factory reads this field only when getBlobReader
	 * is called. Once class initialization has finished, the factory therefore returns this
	 * instance, not null.
	 */
	static final BlobReader nullBlobReader = new NullBlobReader();

	private static class NullBlobReader implements BlobReader
	{

		@Override
		public int pageListSize(int propertyIndex )
		{
			return 0;
		}

		@Override
		public int scalarListSize(int propertyIndex )
		{
			return 0;
		}

		@Override
		public int pageSize(int propertyIndex )
		{
			return 0;
		}

		@Override
		public byte[] getBytes()
		{
			// Allocates a new empty array on every call, so a caller that writes into it affects
			// no one else.
			return new byte[0];
		}

		@Override
		public int getPropertyIndex( int parent, String propName )
		{
			// Returns 0 for every parent and name, the same value as any real index 0.
			return 0;
		}

		@Override
		public char getMode( int parent, String propName )
		{
			// Returns the NUL character (value 0) as the mode for every property.
			return 0;
		}

		@Override
		public Object getScalarValue( int parent, String propName )
		{
			return null;
		}

		@Override
		public String getScalarListValue( int parent, int index )
		{
			return null;
		}


		public int getPageListElementValueIndex( int parent, int index )
		{
			return 0;
		}
		
		@Override
		public Object getScalarValue( int propertyIndex )
		{
			return null;
		}
		
		@Override
		public Object getScalarListValue( int scalarListElementValueIndex )
		{
			return null;
		}

		@Override
		public Iterator<String> pageIterator( int propertyIndex )
		{
			// Returns null, not an empty iterator, so callers must not iterate the result without
			// a null check.
			return null;
		}

		@Override
		public int getPropertyEntryIndex( int parentIndex, String propertyName )
		{
			return 0;
		}

		@Override
		public int getPropertyValueIndex( int propertyEntryIndex )
		{
			return 0;
		}

		@Override
		public int getScalarListEntryIndex( int propertyIndex, int elementIndex )
		{
			return 0;
		}

		@Override
		public int getPageListElementEntryIndex( int propertyIndex, int elementIndex )
		{
			return 0;
		}

		@Override
		public int getPageListElementValueIndex( int elementEntryIndex )
		{
			return 0;
		}

	}

	/**
	 * Prevents instantiation; every member is reached statically.
	 */
	private Nulls(){}

}
