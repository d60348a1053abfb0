/*
 * Linear membership test for string lists; a null list gives false, and elements are compared with
 * equals.
 */
package com.dorleno.utils;

import java.util.ArrayList;

public class ListUtils {
	public static boolean contains(ArrayList<String> array, String source) {
		if (array != null) {
			for (String a : array) {
				if (a.equals(source)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
}
