/*
 * Event with a name, type, and start and end times, ordered newest first by startTime.
 */
package com.me.renvidex.TimeLine;

public class RecordEvent implements Comparable<RecordEvent> {

    public String name;
    public long startTime;
    public long endTime;
    public int type;
    int id;

    @Override
    public int compareTo(RecordEvent another) {

        // Uses the sign of the long difference rather than casting it to int.
        long result = another.startTime - this.startTime;
        return result == 0 ? 0 : (result > 0 ? 1 : -1);
    }
}
