/*
 * Reads Pega categories from the D_pxChildCategories data page and derives a category name not yet
 * used among a parent's children. generateUniqueCategoryName gets the sibling names from the
 * private helper and appends counters until the name is free. The two fetch methods scan the
 * page's pxResults list and return the pxInsName of the first match, or null. The class keeps no
 * state and cannot be instantiated.
 */
package com.lanritec.platform.newappapi.datamgmt.utils;

import com.lanritec.pegarules.priv.PegaAPI;
import com.lanritec.pegarules.pub.clipboard.ClipboardPage;
import com.lanritec.pegarules.pub.clipboard.ClipboardProperty;
import com.lanritec.pegarules.pub.runtime.ParameterPage;

import java.util.ArrayList;

public class CategoryUtils {
	private CategoryUtils() {
	}

	/**
	 * Counters accumulate instead of replacing each other: if "Sys" is taken the method tries
	 * "Sys1", then "Sys12", then "Sys123". After 499 appends the loop stops and returns the last
	 * candidate, even if it is still taken.
	 */
	public static String generateUniqueCategoryName(PegaAPI pegaAPI, String parentCategoryID, String integrationSystemName) {
		ArrayList<String> categoryNameList = fetchChildIntegrationCategoryName(pegaAPI, parentCategoryID);
		StringBuilder categoryName = new StringBuilder(integrationSystemName);
		// The helper returns null when the data page is missing: no sibling is known, so the name is kept.
		if (categoryNameList == null) {
			return integrationSystemName;
		}
		boolean categoryExists = categoryNameList.contains(categoryName.toString());
		if (!categoryExists) {
			return integrationSystemName;
		} else {
			int loopCount = 1;
			int maxloops = 500;
			while (categoryExists && loopCount < maxloops) {
				categoryName.append(loopCount);
				categoryExists = categoryNameList.contains(categoryName.toString());
				loopCount++;
			}
		}
		return categoryName.toString();
	}

	public static String fetchIntegrationCategoryId(PegaAPI pegaAPI) {
		ClipboardPage pxChildCategorypage = pegaAPI.findPage("D_pxChildCategories");
		if (pxChildCategorypage == null) {
			return null;
		}

		ClipboardProperty pxResults = pxChildCategorypage.getProperty("pxResults");
		// Clipboard lists are 1-based, so the index runs from 1 through size inclusive.
		for (int i = 1; i <= pxResults.size(); i++) {
			ClipboardPage page = pxResults.getPageValue(i);
			String categoryName = page.getString("pyCategoryName");
			// The match is case-sensitive and the first matching entry wins.
			if (categoryName != null && categoryName.equals("Integration")) {
				return page.getString("pxInsName");
			}
		}
		return null;
	}


	public static String fetchChildIntegrationCategoryId(PegaAPI pegaAPI, String parentCategoryKey, String categoryId) {
		ParameterPage pp = new ParameterPage();
		pp.putString("ParentCategoryKey", parentCategoryKey);
		// The data page is parameterised by the parent key, so each key yields its own child list.
		ClipboardPage childCategoryPage = pegaAPI.findPage("D_pxChildCategories", pp);
		if (childCategoryPage == null) {
			return null;
		}

		ClipboardProperty pxResults = childCategoryPage.getProperty("pxResults");
		for (int i = 1; i <= pxResults.size(); i++) {
			ClipboardPage page = pxResults.getPageValue(i);
			String currentCategoryId = page.getString("pyID");
			// pyID is compared ignoring case. A null categoryId never matches, because
			// equalsIgnoreCase(null) is false.
			if (currentCategoryId != null && currentCategoryId.equalsIgnoreCase(categoryId)) {
				return page.getString("pxInsName");
			}
		}
		return null;
	}

	private static ArrayList<String> fetchChildIntegrationCategoryName(PegaAPI pegaAPI, String parentCategoryKey) {
		ParameterPage pp = new ParameterPage();
		ArrayList<String> categoryNameList = new ArrayList<>();
		String currentCategoryName;
		pp.putString("ParentCategoryKey", parentCategoryKey);
		ClipboardPage childCategoryPage = pegaAPI.findPage("D_pxChildCategories", pp);

		if (childCategoryPage == null) {
			return null;
		}

		ClipboardProperty pxResults = childCategoryPage.getProperty("pxResults");
		for (int i = 1; i <= pxResults.size(); i++) {
			ClipboardPage page = pxResults.getPageValue(i);
			// Names are added as read, so the list may contain null or repeated entries.
			currentCategoryName = page.getString("pyCategoryName");
			categoryNameList.add(currentCategoryName);
		}
		return categoryNameList;
	}
}
