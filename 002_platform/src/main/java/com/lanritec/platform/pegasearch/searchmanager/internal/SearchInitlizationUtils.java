/*
 * Provides static helpers used while FTS starts up, and none of them keeps state. They decide
 * whether an index bootstrap is needed from the cluster's nodes, and set a node's index directory
 * from its settings. They also classify the previous product version stored on the product page
 * and apply default FTS settings during bootstrap. getPreviousVersion and isFirstRunAfterInstall
 * read the product page through DataAdminProductDAO; the upgrade checks and updateDASSOnBootStrap
 * build on them, and updateDASSOnBootStrap writes into the FTSSettings it is given.
 */
package com.lanritec.platform.pegasearch.searchmanager.internal;

import com.lanritec.pegarules.exec.external.basic.config.Settings;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.search.nextgen.FTSNode;
import com.lanritec.pegarules.priv.search.nextgen.NodeSettings;
import com.lanritec.pegarules.priv.search.nextgen.NodeState;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.pegasearch.internal.dao.DataAdminProductDAO;
import com.lanritec.platform.pegasearch.internal.util.IndexDirectoryUtils;

import java.util.Set;

/**
 * Utility methods used during search (FTS) initialization.
 */
public class SearchInitlizationUtils {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.SearchInitlizationUtils"); //$NON-NLS-1$
    
	public static boolean isBootstrapRequired(Set<FTSNode> nodes, String explicitIndexDirectory, boolean isFirstRunAfterInstall) {
		
    	// The early exit needs both: not the first run, and a directory that is non-null but
    	// empty. A null directory does not trigger it, so the node scan below still runs in that
    	// case.
    	if (!isFirstRunAfterInstall && (null != explicitIndexDirectory && explicitIndexDirectory.isEmpty())) {
    		return false;
		}
    	
    	// Any node that is an index node, or any node whose indexer is already in BOOTSTRAP state,
    	// means no bootstrap. For example, nodes {A: non-index, not bootstrapping; B: index node}
    	// return false when B is reached.
    	for (FTSNode n : nodes) {
    		if (n.isIndexNode()) {
    			return false;
    		}

    		NodeState indexerState = n.getIndexerState();

    		if (indexerState == NodeState.BOOTSTRAP) {
    			return false;
    		}
    	}
		
		// Also reached when the node set is empty, so an empty cluster is reported as needing
		// bootstrap.
		return true;
	}
	
	/**
	 * A null nodeSettings leaves the node untouched and returns false. A data node keeps its
	 * configured directory, or falls back to the default from settings when it is null. A non-data
	 * node has its directory cleared, and true is returned to signal that case.
	 */
	public static boolean setIndexDirectoryFromSettings(FTSNode ftsNode, NodeSettings nodeSettings, Settings settings) {

		boolean isIndexNodeDeletion = false;

		if (nodeSettings != null) {
			String indexDirectory = nodeSettings.getIndexDirectory();

			if (nodeSettings.isData()) {
				if (indexDirectory == null) {
					indexDirectory = IndexDirectoryUtils.getDefaultIndexDirectory(settings);
					oLog.warn("FTS initialization: FTS data node index directory is empty, reading it from DSS '%s'", new Object[]{indexDirectory});
				}
			}
			else {
				oLog.infoForced("FTS initialization: resetting FTS non-data node index directory to 'null'");
				indexDirectory = null;
				isIndexNodeDeletion = true;
			}

			ftsNode.setIndexDirectory(indexDirectory);
		}

		return isIndexNodeDeletion;
	}

	public static boolean isUpgradeFrom716AndBelow(PRThread thread, DataAdminProductDAO dao) {

		String previousVersion = getPreviousVersion(thread, dao);
		boolean isUpgrade = false;

		// Uses a plain String comparison, so the result follows version order only while every
		// part is zero-padded to the same width. For example, "07-10-15" sorts below "07-10-16"
		// and counts as an upgrade, while a null or empty version never does.
		if (previousVersion != null && !previousVersion.isEmpty() && previousVersion.compareTo("07-10-16") < 0) {

			isUpgrade = true;
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug("Is this an upgrade ? " + isUpgrade + ", Previous version: " + previousVersion);
		}

		return isUpgrade;
	}
	
	public static boolean isUpgradeFrom717OrHigher(PRThread thread, DataAdminProductDAO dao) {

		// Reads the product page again rather than reusing the value from
		// isUpgradeFrom716AndBelow. When there is no previous version, both checks return false
		// together.
		String previousVersion = getPreviousVersion(thread, dao);
		boolean isUpgradeFrom717AndAbove = false;

		// "07-10-16" itself gives true, "07-10-15" gives false. Anything that passes the 7.1.6
		// check fails this one, so both flags are never true together.
		if (previousVersion != null && !previousVersion.isEmpty() && previousVersion.compareTo("07-10-16") >= 0) {

			isUpgradeFrom717AndAbove = true;
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug("Is this an upgrade from above 7.1.7 ? " + isUpgradeFrom717AndAbove + ", Previous version: "
					+ previousVersion);
		}

		return isUpgradeFrom717AndAbove;
	}
	
	public static void updateDASSOnBootStrap(FTSSettings settings,PRThread thread, DataAdminProductDAO dao) {
		// Distributed mode and distributed index mode are switched on for every call, whether or
		// not this is the first run.
		settings.setDistributedMode(true); /*distributed indexer */
        settings.setDistributedIndexMode(true); /*distributed indexer */
		
        // For example, previous "07-10-12" enables encryption only. Previous "07-10-20" enables
        // distributed search only. An empty previous version enables distributed search,
        // encryption and useDataInstances.
        if (isFirstRunAfterInstall(thread, dao)) {

			boolean isUpgradeFrom716AndBelow = isUpgradeFrom716AndBelow(thread, dao);
			boolean isUpgradeFrom717OrHigher = isUpgradeFrom717OrHigher(thread, dao);

			if (!isUpgradeFrom716AndBelow) {
				/* Distributed search is left off for upgrades from 7.1.6 and below */
				settings.setDistributedSearchMode(true);
			}
			
			if(!isUpgradeFrom717OrHigher) {
				settings.setEncryptionForSearch(true);
			}

			// Only a first run with no usable previous version reaches this, since one of the two
			// upgrade flags is true for any non-empty version.
			if (!isUpgradeFrom716AndBelow && !isUpgradeFrom717OrHigher) {
				settings.setUseDataInstances(true);
			}

		}
		
		//System related
        settings.setBatchWorkQueueSize(10000);
        settings.setBatchRequestBatchSize(100);
        settings.setAttachmentCharacterLimit(1048576);
        settings.setQueueMaxRecords(500);
        settings.setSearchTimeout(-1);

		// In client-server mode two workers are used and the bootstrap is marked as performed.
		// Otherwise one worker is used, and the bootstrap flag is left as it was.
		if (!settings.isClientServerMode()) {
        	settings.setBatchNumOfWorkers(1);
        }
        else {
        	settings.setBatchNumOfWorkers(2);
        	settings.setBootstrapPerformed(true);
        }
	}
	
	/**
	 * Returns false when there is no product page. Otherwise any pyAccelStatus other than
	 * "Forego", compared ignoring case, counts as a first run, and so does a null status, because
	 * equalsIgnoreCase(null) returns false.
	 */
	public static boolean isFirstRunAfterInstall(PRThread thread, DataAdminProductDAO dao) {
		ClipboardPage productPage = dao.getProductPage(thread);
		boolean isFirstRunAfterInstall = false;

		if (productPage != null) {
			isFirstRunAfterInstall = !"Forego".equalsIgnoreCase(productPage.getString("pyAccelStatus"));
		}

		return isFirstRunAfterInstall;
	}

	public static String getPreviousVersion(PRThread thread, DataAdminProductDAO dao) {
		ClipboardPage productPage = dao.getProductPage(thread);
		// Defaults to the empty string when the product page is missing, and both upgrade checks
		// treat that as no previous version.
		String previousVersion = "";

		if (productPage != null) {
			previousVersion = productPage.getString("pySetting");
		}

		return previousVersion;
	}
}
