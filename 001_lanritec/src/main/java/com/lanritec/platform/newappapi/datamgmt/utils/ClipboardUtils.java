package com.lanritec.platform.newappapi.datamgmt.utils;

import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A set of utility methods to find pages in lists of java.util.List or page lists.
 */
public class ClipboardUtils {

	/**
	 * Finds a page in a pagelist that contains a specified value for a specified key cell.
	 * @param lookFor The String to look for.
	 * @param lookAt The name of the key cell.
	 * @param lookIn The ClipboardProperty for a page list.
	 * @return The matching page.
	 */
	public static ClipboardPage findPageInPageList(String lookFor, String lookAt, ClipboardProperty lookIn) {

		// A null page list gives null, the same result as no match.
		if(lookIn == null) {
			return null;
		}
		
		// Page list entries are iterated as properties, each wrapping one page.
		Iterator it = lookIn.iterator();
		while(it.hasNext()) {
			ClipboardProperty next = (ClipboardProperty) it.next();
			ClipboardPage nextPage = next.getPageValue();
			// Pages without the key property are skipped. The value must match exactly, case
			// included, and the first match in list order wins.
			ClipboardProperty prop = nextPage.getIfPresent(lookAt);
			if(prop!=null) {
				if(prop.getStringValue().equals(lookFor)) {
					return nextPage;
				}
			}
		}
		return null;
	}
	
	/**
	 * Finds a page in a list of pages that contains a specified value for a specified key cell.
	 * @param lookFor The String to look for.
	 * @param lookAt The name of the key cell.
	 * @param lookIn The list of pages.
	 * @return The matching page.
	 */
	public static ClipboardPage findPageInPageList(String lookFor, String lookAt, List<ClipboardPage> lookIn) {

		// A null list gives null, the same result as no match.
		if(lookIn == null) {
			return null;
		}

		for (final ClipboardPage page : lookIn) {
			ClipboardProperty prop = page.getIfPresent(lookAt);
			if (prop != null) {
				if (prop.getStringValue().equals(lookFor)) {
					return page;
				}
			}
		}
		return null;
	}
	
	/**
	 * Finds a page in a list of pages that contains specified values for specified key cells.
	 * @param filterConditions A map of key-values.
	 * @param lookIn The list of pages.
	 * @return The matching page.
	 */
	public static ClipboardPage findPageInPageList(Map<String,String> filterConditions, List<ClipboardPage> lookIn) {
		// Both arguments must be non-null. Every condition must hold. An empty condition map
		// matches every page, so the first page in the list is returned.
		List<ClipboardPage> resultList = new ArrayList<>();

		for (final ClipboardPage page : lookIn) {
			boolean isMatch = true;
			for (final Map.Entry<String, String> entry : filterConditions.entrySet()) {
				ClipboardProperty prop = page.getIfPresent(entry.getKey());
				// A missing key property fails the page, just like a differing value.
				if (prop == null || !prop.getStringValue().equals(entry.getValue())) {
					isMatch = false;
					break;
				}
			}
			if (isMatch) {
				resultList.add(page);
			}
		}
		return resultList.isEmpty() ? null : resultList.get(0);
	}

	/**
	 * Finds all pages in a list of pages that contains a specified value for a specified key cell.
	 * @param lookFor The String to look for.
	 * @param lookAt The name of the key cell.
	 * @param lookIn The list of pages.
	 * @return The list of matching pages.
	 */
	public static List<ClipboardPage> findAllPagesInPageList(String lookFor, String lookAt, List<ClipboardPage> lookIn) {
		// lookIn must be non-null. The result is never null and is empty when nothing matches.
		List<ClipboardPage> resultList = new ArrayList<>();

		for (ClipboardPage page : lookIn) {
			ClipboardProperty prop = page.getIfPresent(lookAt);
			if (prop != null) {
				if (prop.getStringValue().equals(lookFor)) {
					resultList.add(page);
				}
			}
		}
		return resultList;
	}
	
	/**
	 * Filters a list of pages based on a set of conditions.
	 * @param filterConditions The conditions to filter the list of pages.
	 * @param lookIn The list of pages to filter.
	 * @return The list of matching pages.
	 */
	public static List<ClipboardPage> filterPagesInPageList(Map<String,String> filterConditions, List<ClipboardPage> lookIn) {
		// Conditions are combined with AND. An empty map returns every page in the original order.
		List<ClipboardPage> resultList = new ArrayList<>();
		for (final ClipboardPage page : lookIn) {
			boolean isMatch = true;
			for (final Map.Entry<String, String> entry : filterConditions.entrySet()) {
                ClipboardProperty prop = page.getIfPresent(entry.getKey());
                if (prop == null || !prop.getStringValue().equals(entry.getValue())) {
					isMatch = false;
					break;
				}
			}
			if (isMatch) {
				resultList.add(page);
			}
		}
		return resultList;
	}

}
