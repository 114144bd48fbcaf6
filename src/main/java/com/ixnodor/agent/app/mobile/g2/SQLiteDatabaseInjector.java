/*
 * Times SQLiteDatabase query, insert, replace, update, delete and execSQL calls. Each wrapper
 * calls enterSQLiteOperation, then the real database method, then exitSQLiteOperation, and returns
 * the database result unchanged. The start time is kept per thread in a static map guarded by the
 * class lock. The exit step turns it into an MInteractionEvent of type "db" and writes it to
 * MobileDispatcher.db under the "t" tag. If the database call throws, the exit step never runs and
 * no event is written.
 */
package com.ixnodor.agent.app.mobile.g2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;

import com.ixnodor.agent.app.mobile.events.MInteractionEvent;
import com.ixnodor.agent.app.mobile.events.MobileDispatcher;
import com.ixnodor.agent.app.util.IxnodorTimer;

import java.util.HashMap;
import java.util.Map;

public final class SQLiteDatabaseInjector
{
    private static final String TAG = "SQLiteDatabaseInjector";

    /**
     * Maps a thread ID to the start time of its open database call, so at most one start time is
     * kept per thread. Only enter and exit touch it, and both hold the class lock.
     */
    private static Map<Long, Long> enterSQLiteTime = new HashMap<Long, Long>();

    /**
     * Records the current thread's start time, overwriting any entry the same thread left behind.
     * Suppose an outer call records t1 and an inner call records t2. The inner exit then reports
     * from t2 and removes the entry, and the outer exit finds nothing and records no event.
     */
    private static void enterSQLiteOperation()
    {
        long tid = Thread.currentThread().getId();
        long enterSQLiteMilliTime = IxnodorTimer.getIxnodorTimeMicro();
        synchronized (SQLiteDatabaseInjector.class)
        {
            enterSQLiteTime.put(tid, enterSQLiteMilliTime);
        }
    }

    /**
     * Builds the event from the stored start time and removes that time. A thread with no stored
     * time produces nothing, so a second exit after one enter is a no-op.
     */
    private static void exitSQLiteOperation(String classname,String methodname)
    {
        // Any exception while building or storing the event is swallowed, so the database result
        // the wrapper is about to return is never lost to a tracking failure.
        try
        {
            // same lock as enterSQLiteOperation, both touch enterSQLiteTime
            synchronized (SQLiteDatabaseInjector.class)
            {
                Thread cur = Thread.currentThread();
                if (enterSQLiteTime.containsKey(cur.getId()))
                {
                    do
                    {
                        Long startSQLiteTime = enterSQLiteTime.get(cur.getId());
                        // The do/while(false) lets this null check leave the block with break.
                        if (startSQLiteTime == null)
                        {
                            break;
                        }
                        MInteractionEvent mi = new MInteractionEvent();
                        mi.startTimeMilli = startSQLiteTime;
                        // Elapsed time is the current timer value minus the stored start, both
                        // from IxnodorTimer.getIxnodorTimeMicro.
                        mi.durationTimeMilli = IxnodorTimer.getIxnodorTimeMicro() - mi.startTimeMilli;
                        // Thread ID 1 maps to threadType 0, and every other ID maps to 1.
                        mi.threadType = (int) (cur.getId() == 1 ? 0 : 1);
                        mi.threadID = String.valueOf(cur.getId());
                        mi.threadName= cur.getName();
                        mi.className = classname;
                        mi.methodName = methodname;
                        mi.eventType = "db";
                        // Removed before the insert, so the entry is cleared even if the insert
                        // below throws.
                        enterSQLiteTime.remove(cur.getId());
                        MobileDispatcher.db.insert(mi.toString(), "t");
                    }
                    while (false);
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * If db.query throws, exitSQLiteOperation is skipped. No event is written, and this thread's
     * start time stays until its next enterSQLiteOperation overwrites it.
     */
    public static Cursor query(SQLiteDatabase db, boolean distinct, String table, String[] columns, String selection,
                               String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
    {
        enterSQLiteOperation();
        Cursor cursor = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        // Class.toString() adds a "class " prefix, so for a plain database the recorded class name
        // is "class android.database.sqlite.SQLiteDatabase".
        exitSQLiteOperation(db.getClass().toString(),"query");
        // The time covers only the call that returned the cursor. Work done later while the caller
        // reads rows from it is not counted.
        return cursor;
    }


    /**
     * Same timing as the other query forms. A cancellation that makes db.query throw skips the
     * exit step.
     */
    public static Cursor query(SQLiteDatabase db, boolean distinct, String table, String[] columns, String selection,
                               String[] selectionArgs, String groupBy, String having, String orderBy,String limit,
                               CancellationSignal cancellationSignal)
    {
        enterSQLiteOperation();
        Cursor cursor = db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit,cancellationSignal);

        exitSQLiteOperation(db.getClass().toString(),"query");
        return cursor;
    }


    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection, String[] selectionArgs,
                               String groupBy, String having, String orderBy)
    {
        enterSQLiteOperation();
        Cursor cursor = db.query(table,columns,selection,selectionArgs,groupBy,having,orderBy);

        exitSQLiteOperation(db.getClass().toString(),"query");
        return cursor;
    }


    public static Cursor query(SQLiteDatabase db, String table, String[] columns, String selection,
                               String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
    {
        enterSQLiteOperation();
        Cursor cursor = db.query(table,columns,selection,selectionArgs,groupBy,having,orderBy,limit);

        exitSQLiteOperation(db.getClass().toString(),"query");
        return cursor;
    }


    /**
     * Reported as "queryWithFactory". The factory is passed through as is.
     */
    public static Cursor queryWithFactory(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory, boolean distinct,
                                          String table, String[] columns, String selection, String[] selectionArgs,
                                          String groupBy, String having, String orderBy, String limit)
    {
        enterSQLiteOperation();
        Cursor cursor = db.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        exitSQLiteOperation(db.getClass().toString(),"queryWithFactory");
        return cursor;
    }


    public static Cursor queryWithFactory(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory, boolean distinct,
                                          String table, String[] columns, String selection, String[] selectionArgs,
                                          String groupBy, String having, String orderBy, String limit, CancellationSignal cancellationSignal)
    {
        enterSQLiteOperation();
        Cursor cursor = db.queryWithFactory(cursorFactory, distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);

        exitSQLiteOperation(db.getClass().toString(),"queryWithFactory");
        return cursor;
    }


    /**
     * Raw SQL with bound arguments, timed around the call that builds the cursor.
     */
    public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs)
    {
        enterSQLiteOperation();
        Cursor cursor = db.rawQuery(sql, selectionArgs);

        exitSQLiteOperation(db.getClass().toString(),"rawQuery");
        return cursor;
    }


    public static Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs, CancellationSignal cancellationSignal)
    {
        enterSQLiteOperation();
        Cursor cursor = db.rawQuery(sql, selectionArgs, cancellationSignal);

        exitSQLiteOperation(db.getClass().toString(),"rawQuery");
        return cursor;
    }


    /**
     * editTable is passed to the database unchanged.
     */
    public static Cursor rawQueryWithFactory(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory, String sql,
                                             String[] selectionArgs, String editTable)
    {
        enterSQLiteOperation();
        Cursor cursor = db.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable);

        exitSQLiteOperation(db.getClass().toString(),"rawQueryWithFactory");
        return cursor;
    }


    public static Cursor rawQueryWithFactory(SQLiteDatabase db, SQLiteDatabase.CursorFactory cursorFactory, String sql,
                                             String[] selectionArgs, String editTable, CancellationSignal cancellationSignal)
    {
        enterSQLiteOperation();
        Cursor cursor = db.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable, cancellationSignal);

        exitSQLiteOperation(db.getClass().toString(),"rawQueryWithFactory");
        return cursor;
    }


    public static long insert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values)
    {
        enterSQLiteOperation();
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed insert is
        // still timed and recorded.
        long id = db.insert(table, nullColumnHack, values);

        exitSQLiteOperation(db.getClass().toString(),"insert");
        return id;
    }


    public static long insertOrThrow(SQLiteDatabase db, String table, String nullColumnHack,
                                     ContentValues values) throws SQLException
    {
        enterSQLiteOperation();
        // insertOrThrow throws SQLException on failure, which skips the exit step, so only
        // successful inserts are recorded here.
        long id = db.insertOrThrow(table, nullColumnHack, values);

        exitSQLiteOperation(db.getClass().toString(),"insertOrThrow");
        return id;
    }


    public static long insertWithOnConflict(SQLiteDatabase db, String table, String nullColumnHack,
                                            ContentValues initialValues, int conflictAlgorithm)
    {
        enterSQLiteOperation();
        // conflictAlgorithm is passed through. The returned row ID or -1 is returned unchanged.
        long id = db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);

        exitSQLiteOperation(db.getClass().toString(), "insertWithOnConflict");
        return id;
    }


    public static long replace(SQLiteDatabase db, String table, String nullColumnHack, ContentValues initialValues)
    {
        enterSQLiteOperation();
        long id = db.replace(table, nullColumnHack, initialValues);

        exitSQLiteOperation(db.getClass().toString(),"replace");
        return id;
    }


    public static long replaceOrThrow(SQLiteDatabase db, String table, String nullColumnHack,
                                      ContentValues initialValues) throws SQLException
    {
        enterSQLiteOperation();
        // Like insertOrThrow, a failure here leaves no event.
        long id = db.replaceOrThrow(table, nullColumnHack, initialValues);

        exitSQLiteOperation(db.getClass().toString(), "replaceOrThrow");
        return id;
    }


    public static int delete(SQLiteDatabase db, String table, String whereClause, String[] whereArgs)
    {
        enterSQLiteOperation();
        // Returns the count of deleted rows, and the delete is timed even when that count is 0.
        int number = db.delete(table, whereClause, whereArgs);

        exitSQLiteOperation(db.getClass().toString(),"delete");
        return number;
    }


    public static int update(SQLiteDatabase db, String table, ContentValues values, String whereClause,
                             String[] whereArgs)
    {
        enterSQLiteOperation();
        // Returns the count of updated rows, and 0 matches still produce an event.
        int number = db.update(table, values, whereClause, whereArgs);

        exitSQLiteOperation(db.getClass().toString(),"update");
        return number;
    }


    public static int updateWithOnConflict(SQLiteDatabase db, String table, ContentValues values,
                                           String whereClause, String[] whereArgs, int conflictAlgorithm)
    {
        enterSQLiteOperation();
        int number = db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);

        exitSQLiteOperation(db.getClass().toString(),"updateWithOnConflict");
        return number;
    }


    public static void execSQL(SQLiteDatabase db,String sql) throws SQLException
    {
        enterSQLiteOperation();
        // execSQL returns nothing. An SQLException from it skips the exit step, so only statements
        // that succeed are recorded.
        db.execSQL(sql);

        exitSQLiteOperation(db.getClass().toString(),"execSQL");
    }


    public static void execSQL(SQLiteDatabase db, String sql, Object[] bindArgs) throws SQLException
    {
        enterSQLiteOperation();
        // Same as the one-argument form, with the bindArgs values bound to the statement.
        db.execSQL(sql, bindArgs);

        exitSQLiteOperation(db.getClass().toString(),"execSQL");
    }
}
