package com.norrelio.time;

/**
 * A source of the current time that is trusted more than the device clock.
 */
public interface TrustedTime
{
	/**
	 * Asks the source for the time now; returns true when it answered.
	 */
	public boolean forceRefresh();
	
	/**
	 * The time of the last answer, carried forward by the time elapsed since.
	 */
	public long currentTimeMillis();
}
