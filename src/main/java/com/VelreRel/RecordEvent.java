/*
 * Holds one recording's name, time range and type, ordered by start time.
 */
package com.VelreRel;

public class RecordEvent implements Comparable<RecordEvent> {
	public String name;
	public long startTime;
	public long endTime;
	public int type;
	
	@Override
	public int compareTo(RecordEvent another) {
        int ret = 0;
        // Later starts sort first: this at 100 against another at 200 gives 1, which places this
        // after.
        long difftime = another.startTime - this.startTime;
        if (difftime == 0)
            ret =  0;
        else if (difftime > 0)
            ret =  1;
        else if (difftime < 0)
            ret =  -1;
        return ret;
	}

}
