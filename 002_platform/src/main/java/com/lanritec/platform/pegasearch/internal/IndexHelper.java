/*
 * Implements IndexHelperAPI as a facade over the search indexing helpers. It classifies an
 * instance class as rule, work or data by dictionary ancestry, and derives the index name from a
 * dedicated name or from that type. It also formats conflicting-property reports and forwards
 * mapping, auth-header, prefix, policy-filter and queue calls to the injected collaborators. Most
 * calls use the caller's thread from ThreadContainer, but getIndexType borrows a session thread
 * when none is bound. The upgrade checks reach the singleton DataAdminProductDAO through an
 * overridable package-private accessor.
 */
package com.lanritec.platform.pegasearch.internal;

import com.google.common.collect.Multimap;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.search.nextgen.ConflictingPropertyInfo;
import com.lanritec.pegarules.priv.search.nextgen.ConflictingPropertyType;
import com.lanritec.pegarules.priv.search.nextgen.IndexDetails;
import com.lanritec.pegarules.priv.search.nextgen.IndexHelperAPI;
import com.lanritec.pegarules.priv.search.nextgen.IndexType;
import com.lanritec.pegarules.pub.PRException;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.context.QueueProcessorManagementOperationsException;
import com.lanritec.pegarules.pub.context.ThreadContainer;
import com.lanritec.pegarules.pub.dictionary.Dictionary;
import com.lanritec.pegarules.pub.runtime.PublicAPI;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.pegarules.session.external.PRSessionProviderForModules;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorManagementOperations;
import com.lanritec.platform.pegasearch.indexadmin.internal.IndexAdminUtils;
import com.lanritec.platform.pegasearch.indexer.internal.IndexExecutorDBHelper;
import com.lanritec.platform.pegasearch.internal.dao.DataAdminProductDAO;
import com.lanritec.platform.pegasearch.searcher.internal.resolve.SearchContentResolver;
import com.lanritec.platform.pegasearch.searchmanager.internal.SearchInitlizationUtils;
import com.lanritec.platform.search.index.name.prefix.IndexNamePrefixProvider;
import com.lanritec.platform.securitycore.JWTAccess;
import com.lanritec.platform.securitycore.JWTAccessException;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Provider;

public class IndexHelper implements IndexHelperAPI{

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	private PRSessionProviderForModules sessionProvider;
	private IndexAdminHelper indexAdminHelper;
	private IndexExecutorDBHelper dbHelper;
	private SearchContentResolver searchContentResolver;
	
	private final JWTAccess jwtAccess;
	private Provider<QueueProcessorManagementOperations> qOperations;
	private IndexNamePrefixProvider indexNamePrefixProvider ;

	@Inject
	public IndexHelper(PRSessionProviderForModules sessionProvider, IndexAdminHelper indexAdminHelper, 
            IndexExecutorDBHelper dbHelper, JWTAccess jwtAccess, SearchContentResolver searchContentResolver, 
            Provider<QueueProcessorManagementOperations> qOperations, IndexNamePrefixProvider indexNamePrefixProvider) {
		this.sessionProvider = sessionProvider;
		this.indexAdminHelper = indexAdminHelper;
		this.dbHelper = dbHelper;
		this.jwtAccess = jwtAccess;
		this.searchContentResolver = searchContentResolver;
        this.qOperations = qOperations;
		this.indexNamePrefixProvider = indexNamePrefixProvider;
	}

	@Override
	public IndexType getIndexType(String instanceClass) {
		// With no thread bound to the caller, one is borrowed from the session provider so the
		// dictionary lookup can run; borrowedThread remembers it so that only a thread taken here
		// is handed back.
		PRThread thread = getPRThread();
		PRThread borrowedThread = null;
		if (thread == null) {
			borrowedThread = this.sessionProvider.borrowThread(null);
			thread = borrowedThread;
		}

		IndexType indexType = null;
		Dictionary dictionary = thread.getDictionary();
		// The checks run in the order Rule-, Work-, Data- and the first ancestor match wins; a
		// class under none of them yields null, which getIndexDetails treats as having no index.
		if (dictionary.getClassInfo("Rule-").isAncestorOf(instanceClass)) {
			indexType = IndexType.RULE;
		} else if (dictionary.getClassInfo("Work-").isAncestorOf(instanceClass)) {
			indexType = IndexType.WORK;
		} else if (dictionary.getClassInfo("Data-").isAncestorOf(instanceClass)) {
			indexType = IndexType.DATA;
		}
		// The caller's own thread is left alone; only the borrowed one is returned to the
		// provider.
		if (borrowedThread != null) {
			this.sessionProvider.returnThread(borrowedThread);
		}
		return indexType;
	}
	
	public boolean isUpgrade(PRThread thread) {
		
		return SearchInitlizationUtils.isUpgradeFrom716AndBelow(thread, getDataAdminProductDAO());
		
	}
	
	public boolean isUpgradeFrom717OrHigher(PRThread thread) {
			
		return SearchInitlizationUtils.isUpgradeFrom717OrHigher(thread, getDataAdminProductDAO());
		
	}
	
	/**
	 * Package-private and non-static so a subclass in this package can supply a different DAO to
	 * both upgrade checks.
	 */
	DataAdminProductDAO getDataAdminProductDAO() {
		return DataAdminProductDAO.get();
	}
	
	/**
	 * Package-private accessor for the current thread, used by getIndexType and the index-mapping
	 * lookups.
	 */
	PRThread getPRThread() {
		return ThreadContainer.get();
	}

	/**
	 * Returns null when the class has no conflicts; otherwise returns a message with a header line
	 * and then one line per property, each listing the conflicting classes with a detail in
	 * parentheses.
	 */
	public String getConflictingPropertiesInfo( String className) {
		
		Multimap<String, ConflictingPropertyInfo> conflictsMap = indexAdminHelper.getListOfConflictingPropertiesInSystem( className);
		
		if(conflictsMap.isEmpty()) {
			
			return null;
		}
		
		StringBuilder message = new StringBuilder("Conflicting type definitions found for one or more properties: \n");
		boolean isCompositeConflict;
		for (String propertyName : conflictsMap.keySet()) {

			message.append(String.format("Property name %s has one or more conflicting type definitions in : ", propertyName));

			// Computed once per property, before the inner loop, because the result depends on the
			// whole group of entries for that property.
			isCompositeConflict = isCompositeConflict(conflictsMap.get(propertyName));

			for (ConflictingPropertyInfo pro : conflictsMap.get(propertyName)) {

				// Scalar entries always show their type. Non-scalar entries show their mode when
				// the group mixes scalar and non-scalar entries, else their path if it is not
				// blank, else their page class. For example, ClassA with a scalar Text and ClassB
				// with an embedded page give "ClassA (Text), ClassB (mode), ".
				if (IndexAdminUtils.getConflictingPropertyType(pro.getPropertyMode()) == ConflictingPropertyType.SCALAR) {

					message.append(pro.getAppliesToClass() + " (" + pro.getPropertyType() + "), ");

				} else if (isCompositeConflict) {

					message.append(pro.getAppliesToClass() + " (" + pro.getPropertyMode() + "), ");

				} else if (!StringUtils.isBlank(pro.getPropertyPath())) {

					message.append(pro.getAppliesToClass() + " (" + pro.getPropertyPath() + "), ");

				} else {

					message.append(pro.getAppliesToClass() + " (" + pro.getPageClass() + "), ");
				}
			}
			message.append("\n");
		}
		// Only the last comma in the whole message is removed, after the final entry of the final
		// property; earlier lines keep their trailing ", ". So "A (Text), B (Page), \n" ends as "A
		// (Text), B (Page) \n".
		int rightMostIndex = message.lastIndexOf(",");
		if(rightMostIndex!=-1) {
			message.replace(rightMostIndex, rightMostIndex+1, "");
		}

		return message.toString();
	}

	/**
	 * Returns true only when the group has at least one scalar and at least one non-scalar entry;
	 * an empty group gives false.
	 */
	private boolean isCompositeConflict(Collection<ConflictingPropertyInfo> collection) {

		boolean hasScalarType = false;
		boolean hasEmbeddedType = false;

		for (ConflictingPropertyInfo prop : collection) {

			if (IndexAdminUtils.getConflictingPropertyType(prop.getPropertyMode()) == ConflictingPropertyType.SCALAR) {

				hasScalarType = true;
			} else {
				hasEmbeddedType = true;
			}
		}
		if (hasScalarType && hasEmbeddedType) {
			return true;
		}
		return false;
	}
	
	public ClipboardPage getClassesMappedToIndex(String indexName, String pageName) {
		return dbHelper.getClassesMappedToIndex(indexName, null, pageName, getPRThread());
	}
	
	public boolean isClassMappedToIndex(String className, String indexName) {
		return dbHelper.isClassMappedToIndex(className, indexName, getPRThread());
	}

	@Override
	public IndexDetails getIndexDetails(String instanceClass) {
		IndexType type = getIndexType(instanceClass);
		if (type == null) {
			return null;
		}
		
		// A blank dedicated name falls back to the type's lower-case name, and the third argument
		// records whether a dedicated name was found; a Work- class with no dedicated name gets
		// WORK, the type's lower-case name and false.
		String dedicatedIndexName = indexAdminHelper.getIndexName(instanceClass);		
		
		String indexName = StringUtils.isBlank(dedicatedIndexName) ? type.asLowerString() : dedicatedIndexName;
		
		return new IndexDetails(type, indexName, !StringUtils.isBlank(dedicatedIndexName));
	}

	public String getBaseClassNameForIndex(String aIndexName) {
		return dbHelper.getBaseClassNameForIndex(aIndexName);
	}
	
	public String getSearchAuthHeader() throws PRException {
	    
		try {
			// With JWT auth disabled this returns an empty string, so callers always receive a
			// non-null header value from this branch; token failures surface as PRException.
			return jwtAccess.isJWTAuthEnabled() ? jwtAccess.getTokenForServiceAccess() : "";
		} catch (JWTAccessException e) {
			throw new PRException(e);
		}
	}
	
	public String getSearchPrefix() throws PRException {
		
		try {
			// Any exception from the prefix provider, checked or unchecked, is wrapped in
			// PRException.
			return indexNamePrefixProvider.get();
		} catch (Exception e) {
			throw new PRException(e);
		}
	}
	
	public boolean doesDataCustomPropertiesSearchExistOnClass(String className, PRThread thread) {
		return indexAdminHelper.doesDataCustomPropertiesSearchExistOnClass(className, thread);
	}
	
	public String getABACFilterInfo(String className, PRThread thread) {
		return searchContentResolver.policyFilterResolver(thread, className);
	}

    public long getQueueSize(PublicAPI tools, String queueName) throws QueueProcessorManagementOperationsException {
        // The provider is resolved on each call rather than at construction; the reported queue
        // size is the lag given by the queue processor operations.
        return qOperations.get().getLag(tools, queueName);
    }
    
    public boolean clearMessages(PublicAPI tools, String qpName) throws QueueProcessorManagementOperationsException {
        return qOperations.get().clearMessages(tools, qpName);
    }
}
