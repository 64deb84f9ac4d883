/*
 * Stand-in for the rita library's RiTa class, whose 1.x calls Maven Central does not serve.
 * It holds only the members this project calls.
 */
package rita;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RiTa {

	private static final Set<String> CLOSED_CLASS = new HashSet<String>(Arrays.asList(
			// determiners
			"a", "an", "the", "this", "that", "these", "those", "some", "any", "no", "every", "each",
			"either", "neither", "all", "both", "few", "many", "much", "more", "most", "several",
			"such", "what", "which", "whatever", "whichever", "whose", "another", "other", "enough",
			// pronouns
			"i", "me", "my", "mine", "myself", "you", "your", "yours", "yourself", "yourselves",
			"he", "him", "his", "himself", "she", "her", "hers", "herself", "it", "its", "itself",
			"we", "us", "our", "ours", "ourselves", "they", "them", "their", "theirs", "themselves",
			"who", "whom", "whoever", "whomever", "one", "oneself", "anybody", "anyone", "anything",
			"everybody", "everyone", "everything", "nobody", "none", "nothing", "somebody",
			"someone", "something",
			// prepositions
			"aboard", "about", "above", "across", "after", "against", "along", "amid", "among",
			"around", "as", "at", "before", "behind", "below", "beneath", "beside", "besides",
			"between", "beyond", "by", "concerning", "despite", "down", "during", "except", "for",
			"from", "in", "inside", "into", "like", "near", "of", "off", "on", "onto", "out",
			"outside", "over", "past", "per", "since", "through", "throughout", "till", "to",
			"toward", "towards", "under", "underneath", "unlike", "until", "up", "upon", "via",
			"with", "within", "without",
			// conjunctions
			"and", "but", "or", "nor", "so", "yet", "although", "because", "if", "lest", "once",
			"than", "though", "unless", "whereas", "whether", "while", "when", "whenever", "where",
			"wherever",
			// auxiliary and modal verbs
			"be", "am", "is", "are", "was", "were", "been", "being", "have", "has", "had", "having",
			"do", "does", "did", "can", "could", "may", "might", "must", "shall", "should", "will",
			"would", "ought"));

	public static boolean isClosedClass(String word) {
		return CLOSED_CLASS.contains(word.toLowerCase());
	}

	public static List<Object> asList(Object[] items) {
		return Arrays.asList(items);
	}

	/** Seconds since start, a System.currentTimeMillis() value. */
	public static float elapsed(long start) {
		return (System.currentTimeMillis() - start) / 1000f;
	}

	public static String elapsedStr(long start) {
		return elapsed(start) + "s";
	}
}
