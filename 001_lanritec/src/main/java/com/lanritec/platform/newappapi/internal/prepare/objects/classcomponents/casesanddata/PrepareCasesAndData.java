/*
 * Chooses the ruleset, application name and version, and class group from whether an
 * implementation or a framework is being built. It then prepares case types and data types against
 * that choice. The application page is taken from the transaction's application queue if it is
 * already there; otherwise it is opened as a stored record, and it may be null. Case types are
 * prepared before data types, each through the transaction's factory.
 */
package com.lanritec.platform.newappapi.internal.prepare.objects.classcomponents.casesanddata;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.util.StringUtils;
import com.lanritec.platform.newappapi.internal.INewApplicationTransaction;
import com.lanritec.platform.newappapi.internal.config.Queue;
import com.lanritec.platform.newappapi.internal.prepare.objects.PrepareObject;

/**
 * Prepare cases and data in the application.
 */
public class PrepareCasesAndData extends PrepareObject {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	/**
	 * All four fields are fixed in the constructor, and the name and version arguments for the
	 * branch not taken are ignored.
	 */
	private final String ruleset;
	private final String appName;
	private final String appVersion;
	private final String classGroup;
	
	/**
	 * Class constructor
	 * @param transaction - transaction object
	 * @param implAppName - implementation app name used when building an implementation
	 * @param implAppVersion - implementation app version used when building an implementation
	 * @param fwAppName - framework app name used when not building an implementation
	 * @param fwAppVersion - framework app version used when not building an implementation
	 */
	public PrepareCasesAndData(INewApplicationTransaction transaction, String implAppName, String implAppVersion, String fwAppName, String fwAppVersion) {
		super(transaction);	
		
		// For an implementation build, the impl ruleset and application class group are used;
		// otherwise the framework ruleset and framework class group are used.
		if (this.defaults.isBuildingImpl()) {
			
			this.ruleset = this.defaults.getImplRsName();
			this.appName = implAppName;
			this.appVersion = implAppVersion;
			this.classGroup = this.defaults.getAppClassGroup();
		}
		else {
			
			this.ruleset = this.defaults.getFwRsName();
			this.appName = fwAppName;
			this.appVersion = fwAppVersion;
			this.classGroup = this.defaults.getFwClassGroup();
		}
	}

	
	@Override
	public String getMilestone() {		
		return "*** Preparing case types and data types ***";
	}

	@Override
	public String getActivityName() {
		return "pxPrepareCasesAndData";
	}
		
	@Override
	public void prepare() {		
		
		ClipboardPage appPage = findApplicationInQueueOrOpen();
		
		// Case types get the configured list, the possibly null application page, the class group
		// and ruleset, false, and the built-on application name and version from defaults.
		transaction.getFactory().getCaseTypes(this.transaction.getConfiguration().getCaseTypesToClone(), appPage, this.classGroup, this.ruleset, false, this.defaults.getBuiltOnApplicationName(), this.defaults.getBuiltOnApplicationVersion()).prepareObject();
		transaction.getFactory().getDataTypes(this.transaction.getConfiguration().getDataTypesToLink(), this.appName, this.appVersion, this.ruleset).prepareObject();
	}
	
	/**
	 * Returns null when the name or version is blank. Otherwise it returns the first queued
	 * application whose pyProductName and pyProductVersion both equal the chosen pair exactly, so
	 * an application queued earlier in the transaction is reused.
	 */
	ClipboardPage findApplicationInQueueOrOpen() {
		
		if (StringUtils.isBlank(this.appName) || StringUtils.isBlank(this.appVersion)) {
			return null;
		}
		
		ClipboardPage appPage = null;
				
		Queue appsToCreate = this.transaction.getQueues().getApplications();
		
		int size = appsToCreate.size();
			
		for (int i=1; i<=size; i++) {
				
			ClipboardPage currAppPage = appsToCreate.get(i);
				
			String currAppName = currAppPage.getString("pyProductName");
			String currAppVersion = currAppPage.getString("pyProductVersion");
				
			if (currAppName.equals(this.appName) && currAppVersion.equals(this.appVersion)) {
					
				appPage = currAppPage;
				
				break;
			}
		}
				
		// Only when no queued page matches is the stored Rule-Application record opened; that call
		// can return null.
		if (appPage == null) {
				
			appPage = this.recordMgmtUtils.attemptOpenRecord("Rule-Application", new String[] {this.appName, this.appVersion});
		}
		
		return appPage;
	}
}
