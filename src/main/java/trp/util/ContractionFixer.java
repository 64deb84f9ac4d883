package trp.util;

/**
 *prints SQL updates to fix contractions for can't, don't, hadn't, I've, I'm, there's
 */
public class ContractionFixer {
	
	public static void main(String[] args) {
		
		String [] orig = {"cant", "dont", "hadnt", "ive", "im", "theres"};
		String [] contracts = {"can\u2019t", "don\u2019t", "hadn\u2019t", "i\u2019ve", "i\u2019m", "there\u2019s"};
		
		for(int i = 0; i < contracts.length; i++) {
			for(int j = 1; j <= 3; j++) {
				System.out.println("update ignore 3grams set word"+j+"='"+contracts[i]+"', count = -1 WHERE word"+j+"='"+orig[i]+"';");
			}
		}

	}
	
}
