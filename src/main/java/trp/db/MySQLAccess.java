package trp.db;

/**
 * Access to the n-gram tables of the MySQL database
 */
public interface MySQLAccess {

	float getPercentComplete(String tableOrView);

	String[] getPendingRows(String tableOrView, int maxRows) throws Exception;

	int updateTrigrams(String[] trigramSeqs) throws Exception;

	void close();
}
