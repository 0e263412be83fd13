/*
 * Sorts title strings by String.compareTo after prefixing "The " to titles not already starting
 * with "the " or "The ".
 */
package app.itunes;

import java.util.Comparator;

class TitleComparator implements Comparator {
	// Compares titles as if each one began with "The "
	public int compareTitles(String t1, String t2) {
		if( t1.startsWith("the ") == false && t1.startsWith("The ") == false ) {
			t1 = "The " + t1;
		}

		if( t2.startsWith("the ") == false && t2.startsWith("The ") == false ) {
			t2 = "The " + t2;
		}
		
		return t1.compareTo(t2);
	}
	

	/**
	 * Both arguments must be non-null Strings or a cast or null error is thrown.
	 */
	public int compare(Object o1, Object o2) {
		String t1 = (String)o1;
		String t2 = (String)o2;
		return compareTitles(t1, t2);
	}	
}
