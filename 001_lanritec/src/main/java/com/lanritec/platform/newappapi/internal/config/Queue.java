package com.lanritec.platform.newappapi.internal.config;

import com.lanritec.pegarules.priv.ModuleVersion;
import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.runtime.ParameterPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This wraps the Pega enterprise queues.
 */
public class Queue{
	static final private String VERSION = ModuleVersion.register("$Id:$");
	private static final Logger slf4jLog = LoggerFactory.getLogger(Queue.class);

	/**
	 * A Pega property that holds a page list containing queue and processing queue
	 * information.
	 */
	private final ClipboardProperty property;

	public Queue(ClipboardProperty prop){
		this.property = prop;
	}

	/**
	 * Generate a unique name if necessary
	 *
	 * @param name
	 *            name to look for
	 * @param valueToLookAt
	 *            the property to look at, as in <code>findInPageList</code>
	 * @return name of &lt;name&gt;{_&lt;counter&gt;}
	 */
	public String getUniqueName(String name, String valueToLookAt){
		String uniqueName = name;
		int counter = 1;
		// The suffix is always added to the original name, never stacked. With "Org" and "Org_1"
		// taken, the result is "Org_2", not "Org_1_2". Counting starts at 1.
		while(isObjectAlreadyPrepared(uniqueName, valueToLookAt)){
			uniqueName = name + '_' + counter; // $NON-NLS-1$
			counter++;
		}
		return uniqueName;
	}

	/**
	 * Is there a page in this queue as mapped?
	 *
	 * @param lookFor
	 *            , a string
	 * @param lookAt
	 *            an index OR property name
	 * @return is present?
	 */
	public boolean isObjectAlreadyPrepared(String lookFor, String lookAt)
	{
		return isObjectAlreadyPrepared(new String[]{lookFor}, new String[]{lookAt});
	}

	/**
	 * Is there a page in this queue where any of the given properties matches its
	 * value (case-insensitive)? Both arrays must have the same length.
	 *
	 * @param lookFor
	 *            the strings to look for
	 * @param lookAt
	 *            which properties to look at; assumes same position as in <code>lookFor</code>
	 * @return is present?
	 */
	public boolean isObjectAlreadyPrepared(String[] lookFor, String[] lookAt)
	{
		if (lookFor.length != lookAt.length)
		{
			// Arrays of different lengths are treated as not found rather than as an error.
			return false; // doesn't make sense
		}

		// Page list indexes run from 1 to size inclusive. A page matches if any one property pair
		// matches. A page lacking a property is skipped for that pair.
		for (int i = 1; i <= this.size(); i++)
		{
			ClipboardPage pageValue = this.get(i);

			for (int j = 0; j < lookAt.length; j++){
				ClipboardProperty prop = pageValue.getIfPresent(lookAt[j]);
				boolean foundMatching = (prop != null
								&& prop.getStringValue().equalsIgnoreCase(lookFor[j]));
				if (foundMatching) return true;
			}
		}

		return false;
	}

	/**
	 * Use Pega's funtional library to find in a list.
	 *
	 * @param aTools
	 *
	 * @param lookFor
	 * @param lookAt
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<ClipboardPage> find(PegaAPI aTools, String lookFor, String lookAt)
	{
		try
		{
			return (ArrayList<ClipboardPage>) aTools.invokeLibraryRuntime(
							"pega_rules_utilities", "findInPageList--(String,String,ClipboardProperty)",
							new Object[]{lookFor, lookAt, this.get()});
		}
		catch (Exception e)
		{
			// Any failure is logged and turned into an empty list, so an empty result can mean
			// either no match or a failed call.
			slf4jLog.error("Exception while calling findInPageList", e); // $NON-NLS-1$
			return Collections.emptyList();
		}
	}

	/**
	 * Use Pega's funtional library to find in a list fragment.
	 *
	 * @param aTools
	 * @param lookFor
	 * @param lookAt
	 * @param aMatchStart
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<ClipboardPage> findContains(PegaAPI aTools, String lookFor, String lookAt, boolean aMatchStart)
	{
		try
		{
			return (ArrayList<ClipboardPage>) aTools.invokeLibraryRuntime(
							"pega_rules_utilities", "pxFindInPageListContains--(Strin60ecd890411928d8d7c8f2d097c4fc5c",
							new Object[]{lookFor, lookAt, this.get(), aMatchStart});
		}
		catch (Exception e)
		{
			slf4jLog.error("Exception while calling findInPageListContains", e); // $NON-NLS-1$
			return Collections.emptyList();
		}
	}

	/**
	 * Find pages in a list based on a "when".
	 *
	 * @param aTools
	 *            the Pega tools
	 * @param whenName
	 *            is the name of the "when" you wish to check on the property.
	 * @return filtered list of pages
	 */
	@SuppressWarnings("unchecked")
	public List<ClipboardPage> findWhen(PegaAPI aTools, String whenName)
	{
		try
		{
			return (ArrayList<ClipboardPage>) aTools.invokeLibraryRuntime(
						"pega_rules_utilities", "findInPageListWhen--(String,ClipboardProperty)",
						new Object[]{whenName, this.get()});
		}
		catch (Exception e)
		{
			slf4jLog.error("Exception while calling findInPageListWhen", e); // $NON-NLS-1$
			return Collections.emptyList();
		}
	}

	/**
	 * Use Pega's funtional library to find in a list.
	 *
	 * @param aTools
	 * @param lookFor
	 * @param lookAt
	 * @return
	 */
	public int getIndex(PegaAPI aTools, String lookFor, String lookAt)
	{
		try
		{
			return (Integer) aTools.invokeLibraryRuntime("pega_rules_utilities",
							"IndexInPageList--(String,String,ClipboardProperty)",
							new Object[]{lookFor, lookAt, this.get()});
		}
		catch (Exception e)
		{
			slf4jLog.error("Exception while calling IndexInPageList", e); // $NON-NLS-1$
			// On failure the index is -1, which lies outside the 1-based range used by get(int).
			return -1;
		}
	}

	/**
	 * Get the Pega queue property item.
	 *
	 * @return Pega queue property item
	 */
	public ClipboardProperty get(){
		return property;
	}

	/**
	 * Get the queue item based on indexing.
	 *
	 * @param aIdx
	 * @return
	 */
	public ClipboardPage get(int aIdx){
		// The index is 1-based, matching the loops in this class.
		return this.get().getPageValue(aIdx);
	}

	/**
	 * Number of items in the queue.
	 *
	 * @return
	 */
	public int size(){ return this.get().size(); }

	/**
	 * Add to the end of the queue but don't set initial/default values.
	 *
	 * @return
	 */
	public ClipboardPage append(){ return this.append(null); }

	/**
	 * Add to the end of the queue.
	 *
	 * @return
	 */
	public ClipboardPage append(PegaAPI aTools){
		// Asking for index -1 is how this method gets a fresh page at the end of the list.
		ClipboardPage newPage = this.get().getPageValue(-1);
		//default models are applied only when tools are given
		if (aTools != null){
			// Models are applied in this order, pyDefault first and pyNewAppDefaults second. With
			// null tools the page is returned without either.
			aTools.applyModel(newPage,new ParameterPage(),"pyDefault");
			aTools.applyModel(newPage,new ParameterPage(),"pyNewAppDefaults");
		}
		return newPage;
	}

	/**
	 * Call a method on each item in a list of known items, starting at index 1,
	 * until the method passed in returns false.
	 * @param methodToRun
	 * @return true when it successfully runs to completion
	 */
	public boolean processItems(Predicate<ClipboardPage> methodToRun){
		// An empty queue runs no items and returns true.
		for(int i = 1; i <= this.size(); i++){
			ClipboardPage objectPage = this.get(i);
			if(false == methodToRun.test(objectPage)){
				//stop at the first failure
				return false;
			}
		}
		return true;
	}
}
