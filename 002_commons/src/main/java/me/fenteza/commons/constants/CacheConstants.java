package me.fenteza.commons.constants;

/**
 * Durations in seconds; fields are implicitly public static final.
 */
public interface CacheConstants {
	public int SEC  = 1;
	public int MIN  = 60; //1 min |  ~60 sec
	public int HOUR = MIN*60; // 1 hr | 60 min
	/**
	 * 60*60*24 = 86400 seconds.
	 */
	public int DAY  = HOUR*24; // 1 day | 24 hrs
}
