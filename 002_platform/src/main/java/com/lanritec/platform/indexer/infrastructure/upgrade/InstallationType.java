package com.lanritec.platform.indexer.infrastructure.upgrade;

/**
 * How the installation started, by the name stored in the product record's pyAccelStatus. A blank
 * status is a fresh start or upgrade; after the search upgrade the record says "Forego" (the status
 * that the search initialization reads as "not the first run").
 */
public enum InstallationType
{
	FRESH_START_OR_UPGRADE( "FreshStartOrUpgrade" ), //$NON-NLS-1$
	ONGOING_UPGRADE( "OngoingUpgrade" ), //$NON-NLS-1$
	NORMAL_START( "Forego" ); //$NON-NLS-1$

	private final String name;

	InstallationType( final String aName )
	{
		name = aName;
	}

	public String getName()
	{
		return name;
	}

	/** The type of a stored name (any case); blank: FRESH_START_OR_UPGRADE; an unknown name: null. */
	public static InstallationType fromName( final String aName )
	{
		if( null == aName || aName.trim().isEmpty() )
		{
			return FRESH_START_OR_UPGRADE;
		}
		for( final InstallationType type : values() )
		{
			if( type.name.equalsIgnoreCase( aName.trim() ) )
			{
				return type;
			}
		}
		return null;
	}
}
