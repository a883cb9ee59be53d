package com.lanritec.platform.indexer.internal.infrastructure.facade;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;

/**
 * Checks shared by the indexer's facades.
 */
public final class FacadeToolset
{
	private FacadeToolset()
	{
	}

	/** Refuses a page that is not an instance of the class the caller writes or deletes. */
	public static void checkPageInstance( final ClipboardPage aPage, final String aClassName, final String aCaller )
	{
		final String pageClass = null == aPage ? null : aPage.getString( "pxObjClass" ); //$NON-NLS-1$
		if( !aClassName.equalsIgnoreCase( pageClass ) )
		{
			throw new IllegalArgumentException( aCaller + " accepts only instances of " + aClassName + ", not of '" + pageClass + "'" );
		}
	}
}
