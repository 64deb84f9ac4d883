package trp.util;

import rita.RiTa;

/**
 * A random selection of utilities to 
 * perform common tasks which only need to be run once (or twice)
 *
 */
public class Calc {

	public static void main(String[] args) {
		String s = "that's";
		
		String[] ss = { "across", "after", "at", "before", "by", "during", "from", "in", "into", "of", "on", "to", "under", "with", "without"};
		for(int i = 0; i < ss.length; i++)
			System.out.println(ss[i] + ": " + RiTa.isClosedClass(ss[i]));
		
	}
	

	private static boolean verifyStitch(String search) {
		boolean searchOK = true; 
		String[] s = search.split(" ");
		for(int i = 0; i < s.length -1 ; i++) {

			String copy = search;
			String bareWord = s[i].replaceFirst("\u2019s\\b", "");
			// remove the first occurrence of the word
			copy = copy.replaceFirst("\\b"+s[i]+"\\b", "");
			// the word, or its possessive, must not appear again
			if(copy.matches(".*\\b"+bareWord+"\\b.*|.*\\b"+bareWord+"\u2019s\\b.*"))
				searchOK = false;
		}
		return searchOK;
	}

}
