/*
 * Reads Data-Admin-Product records for the core product, for the upgrade checks that run during
 * search initialization. A single eagerly built instance is reached through get(), since the
 * constructor is private. getSetting runs a native SQL query with security checks off and takes
 * the most recently updated record. getProductPage opens the record keyed by the running build's
 * version and returns null if the open fails.
 */
package com.lanritec.platform.pegasearch.internal.dao;

import com.lanritec.pegarules.data.external.PRDataProviderForModules;
import com.lanritec.pegarules.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.pegarules.priv.LogHelper;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.pegarules.priv.database.sqlgen.NativeSQL;
import com.lanritec.pegarules.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.pegarules.priv.database.sqlgen.constants.SortType;
import com.lanritec.pegarules.priv.database.sqlgen.model.Filter;
import com.lanritec.pegarules.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.pegarules.priv.factory.HashStringMapFactory;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.context.PRThread;
import com.lanritec.pegarules.pub.database.DatabaseException;
import com.lanritec.pegarules.pub.util.BuildInfo;
import com.lanritec.pegarules.pub.util.StringMap;

import java.util.List;

/**
 * Hit the database for the version of the product being run. Used for migration checks during
 * initialization. This class has no knowledge of the cluster whatsoever.
 * 
 */
public class DataAdminProductDAO
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    private static final DataAdminProductDAO INSTANCE = new DataAdminProductDAO();

    private static final LogHelper oLog = new LogHelper("PegaSearch.SearchManager.DataAdminProductDAO");

    private DataAdminProductDAO()
    {
    }

    public static DataAdminProductDAO get()
    {
        return INSTANCE;
    }

    /**
     * Returns the given setting of the most recently updated Data-Admin-Product instance for the core product.
     */
    public String getSetting(PRThread thread, String setting, PRDataProviderForModules dataProviderForModules)
    {
        // Security checks are disabled, and the query selects the requested column plus
        // pxUpdateDateTime for the core product's records. The query orders by column 2,
        // pxUpdateDateTime, descending, so the first row is the newest record.
        INativeSQLBuilder queryBuilder = ((NativeSQLBuilder) dataProviderForModules.getNativeSQLBuilder())
                .setSecurityEnabled(false)
                .select(new ProjectionField[]{NativeSQL.field("QP", setting, setting), NativeSQL.field("QP", "pxUpdateDateTime", "pxUpdateDateTime")})
                .from("Data-Admin-Product", "QP")
                .where(new Filter[]{NativeSQL.filter("A", "QP.pxObjClass", OperatorType.EQ, "Data-Admin-Product", true),
                        NativeSQL.filter("B", "QP.pxProductName", OperatorType.EQ, "PegaRULES Process Commander", true)})
                .filterLogic("A AND B")
                .orderBy(new SortType[]{SortType.DESC}, new Integer[]{2});

        // Stays an empty string when no record matches.
        String version = "";

        List<StringMap> results = dataProviderForModules.executeNativeSQL(queryBuilder, thread);
        if (results.isEmpty() == false)
        {
            // Only the first, newest row is read; the setting name is used as both column and
            // alias, so the same key reads the value back.
            version = results.get(0).getString(setting);
        }
        return version;
    }

    /**
     * Opens the instance of class Data-Admin-Product for the current product version.
     */
	public ClipboardPage getProductPage(PRThread aThread) {
		
		String displayVersion = BuildInfo.getDisplayVersion();
        String buildLabel = BuildInfo.getLabel();
        // The version key is the display version plus a space and the build label when the label
        // is not blank; display "X" with label "Y" gives "X Y", a blank label gives just "X".
        String label = buildLabel.trim().length() > 0 ? " " + buildLabel : ""; 
        String sVersion = displayVersion + label;
        // The key map comes from a factory pool and is released in the finally block on every
        // path, including the early return.
        StringMap hsmKeys = HashStringMapFactory.acquire();
        hsmKeys.putString("pxObjClass", "Data-Admin-Product");
        hsmKeys.putString("pxProductName", "PegaRULES Process Commander");
        hsmKeys.putString("pxProductVersion", sVersion);
        ClipboardPage results = null;

        try 
        {
        	results = aThread.getDatabase().open(hsmKeys, false);
        }
        catch (DatabaseException dbEx)
        {
            // A DatabaseException is logged and not rethrown, so callers see null instead of an
            // exception.
            oLog.error("Error opening instances of class Data-Admin-Product " + dbEx);
            
            return results;
            
        }
        finally 
        {
            HashStringMapFactory.release(hsmKeys);
        }
        return results;
	}
}
