package com.lanritec.platform.clipboard.factories.internal;

import com.lanritec.pegarules.data.external.dictionary.EngineDictionary;
import com.lanritec.pegarules.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.pegarules.data.external.dictionary.PropertyInfoAPI.I;
import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.util.HashStringMap;
import com.lanritec.pegarules.pub.util.StringUtils;

/**
 * A set of immutable instances of property info objects. All objects have no edit checks and
 * no access validation.
 */
public class ImmutableInfos
{
	/**
	 * Version header.
	 */
	private static final String VERSION = ModuleVersion.register( "$Id:$" );

	/**
	 * Filled lazily by CODEPEGALIST and never reset afterwards.
	 */
	private static PropertyInfoAPI.I CODE_PEGA_LIST = null;

	/**
	 * Default property info instance.
	 * <table border="1">
	 * <tr><td><code>Mode</code></td><td>&nbsp;&nbsp;&nbsp;undetermined &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Type</code></td><td>&nbsp;&nbsp;&nbsp;undetermined &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Entry Code</code></td><td>&nbsp;&nbsp;&nbsp;??N &nbsp;&nbsp;&nbsp;</td></tr>
	 * </table>
	 */
	public final static I UNKNOWNINFO                     = new ImmutablePropertyInfoBase() {};

	/**
	 * Undetermined property info instance of mode 'STRING'.
	 * <table border="1">
	 * <tr><td><code>Mode</code></td><td>&nbsp;&nbsp;&nbsp;String &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Type</code></td><td>&nbsp;&nbsp;&nbsp;undetermined &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Entry Code</code></td><td>&nbsp;&nbsp;&nbsp;s?N &nbsp;&nbsp;&nbsp;</td></tr>
	 * </table>
	 */
	public final static I UNKNOWNINFO_STRING              = new ImmutablePropertyInfoBase() {
		// Mode 's' with the type left at '?'. This instance is returned by UNKNOWNINFO('s') and
		// SCALAROFTYPE('?').
		@Override public char getMode() { return 's'; }
		@Override public boolean isModeString() { return true; }
		@Override public boolean isModeUnknown() { return false; }
		@Override public String getEntryCode() { return "s?N"; }
	};

	/**
	 * Undetermined property info instance of mode 'INTEGER'.
	 * <table border="1">
	 * <tr><td><code>Mode</code></td><td>&nbsp;&nbsp;&nbsp;String &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Type</code></td><td>&nbsp;&nbsp;&nbsp;Number &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Entry Code</code></td><td>&nbsp;&nbsp;&nbsp;sNN &nbsp;&nbsp;&nbsp;</td></tr>
	 * </table>
	 */
	public final static I UNKNOWNINFO_INT                 = new ImmutablePropertyInfoBase() {
		// Mode 's' with type 'N'. SCALAROFTYPE('N') builds an equal but separate instance.
		@Override public char getMode() { return 's'; }
		@Override public boolean isModeString() { return true; }
		@Override public char getType() { return 'N'; }
		@Override public boolean isModeUnknown() { return false; }
		@Override public String getEntryCode() { return "sNN"; }
	};

	/**
	 * Undetermined property info instance of mode 'JAVA OBJECT'.
	 * <table border="1">
	 * <tr><td><code>Mode</code></td><td>&nbsp;&nbsp;&nbsp;Java &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Type</code></td><td>&nbsp;&nbsp;&nbsp;undetermined &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Entry Code</code></td><td>&nbsp;&nbsp;&nbsp;J?N &nbsp;&nbsp;&nbsp;</td></tr>
	 * </table>
	 */
	public final static I UNKNOWNINFO_JAVA_OBJECT         = new ImmutablePropertyInfoBase() {
		@Override public char getMode() { return 'J'; }
		@Override public boolean isModeString() { return false; }
		@Override public boolean isModeJavaObject() { return true; }
		@Override public boolean isModeUnknown() { return false; }
		@Override public String getEntryCode() { return "J?N"; }
	};

	/**
	 * Undetermined property info instance of mode 'JAVA OBJECT GROUP'.
	 * <table border="1">
	 * <tr><td><code>Mode</code></td><td>&nbsp;&nbsp;&nbsp;Java Group &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Type</code></td><td>&nbsp;&nbsp;&nbsp;(undetermined) &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Entry Code</code></td><td>&nbsp;&nbsp;&nbsp;O?N &nbsp;&nbsp;&nbsp;</td></tr>
	 * </table>
	 */
	public final static I UNKNOWNINFO_JAVA_OBJECT_GROUP   = new ImmutablePropertyInfoBase() {
		@Override public char getMode() { return 'O'; }
		@Override public boolean isModeJavaObjectGroup() { return true; }
		@Override public boolean isModeUnknown() { return false; }
		@Override public String getEntryCode() { return "O?N"; }
	};

	/**
	 * Undetermined property info instance of mode 'PAGE'.
	 * <table border="1">
	 * <tr><td><code>Mode</code></td><td>&nbsp;&nbsp;&nbsp;Page &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Type</code></td><td>&nbsp;&nbsp;&nbsp;undetermined &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Entry Code</code></td><td>&nbsp;&nbsp;&nbsp;S?N &nbsp;&nbsp;&nbsp;</td></tr>
	 * </table>
	 */
	public final static I UNKNOWNINFO_PAGE                = new ImmutablePropertyInfoBase() {
		@Override public char getMode() { return 'S'; }
		@Override public boolean isModePage() { return true; }
		@Override public boolean isModeUnknown() { return false; }
		@Override public String getEntryCode() { return "S?N"; }
	};

	/**
	 * Undetermined property info instance of mode 'PAGE LIST'.
	 * <table border="1">
	 * <tr><td><code>Mode</code></td><td>&nbsp;&nbsp;&nbsp;Page List &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Type</code></td><td>&nbsp;&nbsp;&nbsp;undetermined &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Entry Code</code></td><td>&nbsp;&nbsp;&nbsp;L?N &nbsp;&nbsp;&nbsp;</td></tr>
	 * </table>
	 */
	public final static I UNKNOWNINFO_PAGELIST			= new ImmutablePropertyInfoBase() {
		// Both the list flag and the page list flag are set. isModePageGroup() stays false.
		@Override public char getMode() { return 'L'; }
		@Override public boolean isModeList() { return true; }
		@Override public boolean isModePageList() { return true; }
		@Override public boolean isModeUnknown() { return false; }
		@Override public String getEntryCode() { return "L?N"; }
	};

	/**
	 * Undetermined property info instance of mode 'STRING LIST'.
	 * <table border="1">
	 * <tr><td><code>Mode</code></td><td>&nbsp;&nbsp;&nbsp;String List &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Type</code></td><td>&nbsp;&nbsp;&nbsp;undetermined &nbsp;&nbsp;&nbsp;</td></tr>
	 * <tr><td><code>Entry Code</code></td><td>&nbsp;&nbsp;&nbsp;l?N &nbsp;&nbsp;&nbsp;</td></tr>
	 * </table>
	 */
	public final static I UNKNOWNINFO_STRINGLIST          = new ImmutablePropertyInfoBase() {
		// Both the list flag and the string list flag are set. This instance is returned by
		// UNKNOWNINFO('l') and SCALARLISTOFTYPE('?').
		@Override public char getMode() { return 'l'; }
		@Override public boolean isModeList() { return true; }
		@Override public boolean isModeStringList() { return true; }
		@Override public boolean isModeUnknown() { return false; }
		@Override public String getEntryCode() { return "l?N"; }
	};

	/**
	 * Returns a default property info instance of the given mode assuming type undetermined.
	 * <ul>
	 * <li>'s' maps to <code>UNKNOWNINFO_STRING</code></li>
	 * <li>'l' maps to <code>UNKNOWNINFO_STRINGLIST</code></li>
	 * <li>'O' maps to <code>UNKNOWNINFO_JAVA_OBJECT_GROUP</code></li>
	 * <li>'J' maps to <code>UNKNOWNINFO_JAVA_OBJECT</code></li>
	 * <li>'L' maps to <code>UNKNOWNINFO_PAGELIST</code></li>
	 * <li>'S' maps to <code>UNKNOWNINFO_PAGE</code></li>
	 * </ul>
	 * Any other mode will result in <code>UNKNOWNINFO</code>.
	 *
	 * @param aMode The mode as character
	 *
	 * @return The cached default property info instance.
	 *
	 * @see ImmutableInfos#UNKNOWNINFO
	 * @see ImmutablePropertyInfoBase
	 */
	public static I UNKNOWNINFO(char aMode)
	{
		// Only these six mode letters have a shared instance. Anything else, including '?', 'G'
		// and 'g', falls through to UNKNOWNINFO, whose mode is '?'.
		switch(aMode)
		{
			case 's':
				return UNKNOWNINFO_STRING;
				
			case 'l':
				return UNKNOWNINFO_STRINGLIST;
				
			case 'O':
				return UNKNOWNINFO_JAVA_OBJECT_GROUP;

			case 'J':
				return UNKNOWNINFO_JAVA_OBJECT;
				
			case 'L':
				return UNKNOWNINFO_PAGELIST;

			case 'S':
				return UNKNOWNINFO_PAGE;
				
			default:
				return UNKNOWNINFO;
		}
	}


	/**
	 * Returns the dictionary's default page info for the code "-", cached after the first lookup.
	 *
	 * @param aDictionary   The engine dictionary
	 * @return The cached property info instance, or null if not yet looked up and no dictionary is given.
	 */
	public static I CODEPEGALIST( EngineDictionary.I aDictionary )
	{
		// A null dictionary leaves the cache empty, so a later call that passes a dictionary can
		// still fill it. Once the cache is filled, later dictionaries are ignored. A null result
		// from the dictionary is looked up again on the next call.
		if (CODE_PEGA_LIST == null && aDictionary != null)
		{
			CODE_PEGA_LIST = aDictionary.getDefaultInfoForMode( 'S', "-" );
		}
		return CODE_PEGA_LIST;
	}


	/**
	 * Returns a page property info instance with the given embedded class.
	 *
	 * @param className The embedded page class
	 * @return <code>UNKNOWNINFO_PAGE</code> for a blank class name, otherwise a new property info instance.
	 */
	public static I PAGEOFCLASS(String className)
	{
		// A blank name gives the shared page instance, so the given name is not kept and
		// getEmbeddedPageClass() returns "".
		if (StringUtils.isBlank(className))
			return UNKNOWNINFO_PAGE;

		return new ImmutablePropertyInfoBase()
		{
			// Set once from the factory argument, with no setter, so the instance cannot change
			// after it is returned.
			private final  String EMBP_STR = className;

			@Override public char getMode() { return 'S'; }

			@Override public boolean isModePage() { return true; }

			@Override public String getEmbeddedPageClass() { return EMBP_STR; }

			@Override public boolean isModeUnknown() { return false; }

			@Override public String getEntryCode()
			{
				// getType() is not overridden here, so the type is always '?' and the code is
				// always "S?Y". UNKNOWNINFO_PAGE, returned for a blank name, gives "S?N" instead.
				return "S" + getType() + "Y";
			}


		};
	}


	/**
	 * Returns a page group property info instance with the given embedded class.
	 *
	 * @param className The embedded page class
	 * @return <code>UNKNOWNINFO_PAGE</code> for a blank class name, otherwise a new property info instance.
	 */
	public static I PAGEGROUP(String className)
	{
		// A blank name falls back to a page instance with mode 'S', not a group. In that case
		// isModeGroup() is false and getEmbeddedPageClass() is "".
		if (StringUtils.isBlank(className))
			return UNKNOWNINFO_PAGE;

		return new ImmutablePropertyInfoBase()
		{
			private final  String EMBP_STR = className;

			@Override public char getMode() { return 'G'; }

			@Override public boolean isModeGroup() { return true; }

			@Override public String getEmbeddedPageClass() { return EMBP_STR; }

			@Override public boolean isModeUnknown() { return false; }

			// The type is always '?', so the code is "G?N". Unlike the page and page list
			// variants, the last letter stays 'N' even with a class set.
			@Override public String getEntryCode() { return "G" +getType()+ "N"; }
		};
	}

	/**
	 * Returns a page list property info instance with the given embedded class.
	 *
	 * @param className The embedded page class
	 * @return <code>UNKNOWNINFO_PAGELIST</code> for a blank class name, otherwise a new property info instance.
	 */
	public static I PAGELISTOFCLASS(String className)
	{
		// A blank name gives the shared page list instance, whose embedded class is "".
		if (StringUtils.isBlank(className))
			return UNKNOWNINFO_PAGELIST;

		return new ImmutablePropertyInfoBase()
		{
			private final  String EMBP_STR = className;

			@Override public char getMode() { return 'L'; }

			@Override public boolean isModeList() { return true; }

			@Override public boolean isModePageList() { return true; }

			@Override public String getEmbeddedPageClass() { return EMBP_STR; }

			@Override public boolean isModeUnknown() { return false; }

			@Override public String getEntryCode()
			{
				// The type is always '?', so the code is "L?Y". UNKNOWNINFO_PAGELIST, returned for
				// a blank name, gives "L?N".
				return "L" + getType() + "Y";
			}
		};
	}

	/**
	 * Returns a default property info instance with a given type and no additional check.
	 *
	 * @param aType The type as character
	 *
	 * @return The immutable property info instance.
	 */
	public static I SCALAROFTYPE(char aType)
	{
		// '?' reuses the shared instance, whose "s?N" is what the anonymous class would build
		// anyway. Any other character, checked or not, gets a new instance on each call.
		if (aType == '?')
			return UNKNOWNINFO_STRING;

		return new ImmutablePropertyInfoBase()
		{
			@Override public char getMode() { return 's'; }
			@Override public boolean isModeString() { return true; }
			@Override public char getType() { return aType; }
			@Override public boolean isModeUnknown() { return false; }
			@Override public String getEntryCode()
			{
				// For example, aType 'N' gives "sNN", the same code as UNKNOWNINFO_INT, but as a
				// separate object.
				return "s" + getType() + "N";
			}

		};
	}

	/**
	 * Returns a default scalar group property info instance with a given type and no additional check.
	 *
	 * @param aType The type as character
	 *
	 * @return The immutable property info instance.
	 */
	public static I SCALARGROUPOFTYPE(char aType)
	{
		// There is no '?' shortcut and no shared group instance, so every call allocates.
		return new ImmutablePropertyInfoBase()
		{
			@Override public char getMode() { return 'g'; }
			@Override public boolean isModeStringGroup() { return true; }
			@Override public boolean isModeUnknown() { return false; }
			@Override public char getType() { return aType; }
			@Override public String getEntryCode()
			{
				// Both branches give the same text: for '?', the concatenation would also build
				// "g?N".
				return aType == '?' ? "g?N" : "g" + getType() + "N";
			}
		};
	}


	/**
	 * Returns a default scalar list property info instance with a given type and no additional check.
	 *
	 * @param aType The type as character
	 *
	 * @return The immutable property info instance.
	 */
	public static I SCALARLISTOFTYPE(char aType)
	{
		// '?' reuses the shared string list instance; other types get a new instance on each call.
		if (aType == '?')
			return UNKNOWNINFO_STRINGLIST;

		return new ImmutablePropertyInfoBase()
		{
			@Override public char getMode() { return 'l'; }
			@Override public boolean isModeList() { return true; }
			@Override public boolean isModeStringList() { return true; }
			@Override public char getType() { return aType; }
			@Override public boolean isModeUnknown() { return false; }
			// For example, aType 'N' gives "lNN".
			@Override public String getEntryCode() { return "l" + getType() + "N"; }
		};
	}

	/**
	 * Abstract property info class with unknown mode and type that defaults everything else
	 * to false or empty return values.
	 *
	 */
	private static abstract class ImmutablePropertyInfoBase implements PropertyInfoAPI.I
	{
		/**
		 * Subclasses override only what differs. Every shown subclass that sets a known mode also
		 * turns isModeUnknown() off, because the base reports an unknown mode.
		 */
		@Override public char getMode() { return '?'; }

		@Override public char getType() { return '?'; }

		@Override public int getMaxLength() { return 0; }

		@Override public String getEmbeddedPageClass() { return ""; }

		public String getJavaObjectClass() { return ""; }

		public boolean hasEditDefined() { return false; }

		@Override public boolean isModeString() { return false; }

		@Override public boolean isModeJavaObject() { return false; }

		@Override public boolean isModeJavaObjectGroup() { return false; }

		@Override public boolean isModeStringList() { return false; }

		@Override public boolean isModeStringGroup() { return false; }

		@Override public boolean isModePage() { return false; }

		@Override public boolean isModeGroup() { return false; }

		@Override public boolean isModeList() { return false; }

		@Override public boolean isModeUnknown() { return true; }

		@Override public boolean isModePageList() { return false; }

		@Override public boolean isModePageGroup() { return false; }

		public boolean hasTypeUnknown() { return true; }

		public boolean hasTypeFreeform() { return false; }

		public boolean hasTypeText() { return false; }

		public boolean hasTypeIdentifier() { return false; }

		public boolean hasTypePassword() { return false; }

		public boolean hasTypeTextEncrypted() { return false; }

		public boolean hasTypeDateTime() { return false; }

		public boolean hasTypeDate() { return false; }

		public boolean hasTypeTimeOfDay() { return false; }

		public boolean hasTypeTrueFalse() { return false; }

		public boolean hasTypeYesOrNo() { return false; }

		public boolean hasTypeNumber() { return false; }

		public boolean hasTypeInteger() { return false; }

		public boolean hasTypeDecimal() { return false; }

		public boolean hasTypeDouble() { return false; }

		public boolean hasTypeAmount() { return false; }

		public boolean hasTypeTopLevelPage() { return false; }

		public boolean hasTypeIncludedPage() { return false; }

		public boolean hasTypeDistinctPage() { return false; }

		public boolean hasAccessStandard() { return false; }

		@Override public boolean hasAccessSpecial() { return false; }

		public boolean hasTableEdit() { return false; }

		/**
		 * The entry code is three characters: mode, type, then 'Y' or 'N'. This base value matches
		 * the base mode and type of '?'.
		 */
		@Override public String getEntryCode() { return "??N"; }

		public boolean validate( ClipboardProperty aProperty, boolean aForceExpand ) { return false; }

		public String getLocalizedText( ClipboardProperty aProp ) { return ""; }

		@Override public String getLocalizedText( ClipboardProperty aProp, String aString ) { return ""; }

		@Override public String getStandardText( ClipboardProperty aProp, String aKey ) { return ""; }

		public String getSpecificEmbeddedPageClass() { return ""; }

		public boolean validate( ClipboardProperty aProperty, boolean aForceExpand, boolean aIsListOrGroupElement ) { return false; }

		public String validate( String aClassName, String aPropertyName, String aValue ) { return ""; }

		public Object adjustValue( Object aOriginalValue, ClipboardPage aParentPage, String aPropName, HashStringMap aRuntimeQualifierMap ) { return ""; }

		@Override public int getDecimalPrecision(String aClassName, String aPropertyName, ClipboardPage aParentPage){return 0;}

		public boolean isModeJavaProperty() {return false;}

		public boolean isModeJavaPropertyList() {return false;}

		public int getDecimalPrecision(){return 0;}

		/**
		 * The type is never changed: every instance returns itself, keeping its current type.
		 */
		public I changeType(char aNewType) { return this; }


		@Override
		public I changeMode( char aNewMode )
		{
			// A mode change returns the shared undetermined instance for the new mode, so the type
			// and embedded page class are dropped. For example,
			// PAGELISTOFCLASS("X").changeMode('S') gives UNKNOWNINFO_PAGE, whose embedded class is
			// "". The same mode returns this unchanged.
			return ( aNewMode != getMode() ) ? ImmutableInfos.UNKNOWNINFO(aNewMode) : this;
		}
	}
}
