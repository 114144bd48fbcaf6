/*
 * Maps a current level against two sizes to a delay in milliseconds. The constructor fixes the
 * sizes and fills time_table, and getQueue picks the delay and also stores it in time.
 */
package com.quarotec.cloudmedia;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudMedia {
	
    protected Logger log = LoggerFactory.getLogger(getClass());
	
	public CloudMedia( int deal, int max ) {
		int i;
		
		dealSize = deal;
		maxSize = max;						
		time = 1000/15;
		
		time_table = new int[maxSize/5+1];
		
		// Indices up to 5 get 200, so i=0 never divides by zero. For example, max=50 gives 11
		// entries, and index 10 holds 100.
		for(i=0;i<=maxSize/5;i++) {			
			if( i > 5 ) {
				time_table[i] = (1000/i);
			} else {
				time_table[i] = (1000/5);
			}
		}				
	}
	
	/**
	 * With deal=30 and max=60 the cut-offs are 58, 43, 30, 28, 26 and 24. So current 59 gives 15,
	 * 50 gives 30, 35 gives 66, 29 gives 83, 27 gives 111, and anything at or below 26 gives 167.
	 */
	public int getQueue( int current ) {
		if( current > (maxSize-2) ) {						
			time = 15;			
			return time;
		} else if( current > (dealSize+(maxSize-dealSize)/2)-2) {
			time = 30;			
			return time;
		} else if( current > dealSize ) {
			time = 66;			
			return time;
		} else if( current > dealSize-2 ) {
			time = 83;			
			return time;
		} else if( current > dealSize-4 ) {
			time = 111;			
			return time;
		} else if( current > dealSize-6 ) {
			time = 167;			
			return time;
		} else {			
			time = 167;
			return time;
		}					
	}
		
	int dealSize = 0;
	int maxSize = 0;
	int time = 1000/15;
	int[] time_table;
}
