package trp.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *wrapper used to create only one calendar which can be shared
 *throughout the application
 *
 */
public class SingleCalendar extends GregorianCalendar {

	private static SingleCalendar sc = new SingleCalendar();
	
	private SingleCalendar() {
	}
	
    /**
     * Gets the single shared calendar, created with the default time zone
     * and locale.
     * @return the shared SingleCalendar.
     */
	public static SingleCalendar getSingleCalendar() {
	    return sc;
	}

	public static Calendar getInstance() {
	    return getSingleCalendar();
	}

}
