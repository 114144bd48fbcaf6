/*
 * Keeps one helper, bound to a Context, that stores single Java-serialized objects in a named
 * folder and file under the app's files directory. ClientAgent saves, loads and deletes its
 * pending queue through it. All three file methods synchronize on the single instance, so they
 * never overlap. logInfo is the logging helper shared across the package.
 */
package com.nordetra.analytics;

import android.content.Context;
import android.util.Log;

import com.nordetra.analytics.util.DeviceUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileStore {
    private Context context = null;
    private static FileStore instance = null;
    private FileStore(Context aContext) {
        this.context = aContext;
    }
    /**
     * Returns null for a null context. The first non-null context is kept for the process, and
     * later ones are ignored.
     */
    public static synchronized FileStore getInstance(Context aAnalyticContext) {
        if (aAnalyticContext == null) {
            return null;
        }
        if (instance == null) {
            instance = new FileStore(aAnalyticContext);
        }
        return instance;
    }
    /**
     * Creates any missing folders and the file, then overwrites the file with the object. Returns
     * false on any exception, which is only logged.
     */
    public final synchronized boolean saveObject(Object o, String aWorkingFolderName, String aFileName) {
        boolean res = false;
        try {
            String folder = context.getFilesDir()+"/"+aWorkingFolderName;
            File _file = new File(folder);
            if (!_file.exists()) {
                _file.mkdirs();
            }
            String _filePath = folder + "/" + aFileName;
            _file = new File(_filePath);
            if (!_file.exists()) {
                _file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(_file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(o);
            oos.close();
            
            res = true;
        } catch (Exception e) {
            logInfo("nordetra", e.toString());
        }
        return res;
    }
    /**
     * Returns null both when the file is absent and when reading or deserializing fails, so
     * callers cannot tell the two cases apart.
     */
    public final synchronized Object loadObject(String aWorkingFolderName, String aFileName) {
        Object o = null;
        try {
            String folder = context.getFilesDir() + "/" + aWorkingFolderName;
            String _filePath = folder + "/" + aFileName;
            File _file = new File(_filePath);
            if (_file.exists()) {
                FileInputStream fis = new FileInputStream(_file);
                ObjectInputStream ois = new ObjectInputStream(fis);
                o = ois.readObject();
                ois.close();
            }
        } catch (Exception e) {
            logInfo("nordetra", e.toString());
        }
        return o;
    }
    public final synchronized boolean deleteObject(String aWorkingFolderName, String aFileName) {
        boolean res = false;
        try {
            String folder = context.getFilesDir() + "/" + aWorkingFolderName;
            String _filePath = folder + "/" + aFileName;
            File _file = new File(_filePath);
            // Returns true whenever the file existed, even if delete itself did not remove it.
            if (_file.exists()) {
            	_file.delete();
            	res = true;
            }
        } catch (Exception e) {
            logInfo("nordetra", e.toString());
        }
        return res;
    }
	/**
	 * Returns -1 without logging for an empty message; otherwise returns the value from Log.i.
	 */
	public static int logInfo(String aTag, String aMsg){
		int _ret = -1;
		if(DeviceUtils2.isNotEmpty(aMsg)){
			_ret = Log.i(aTag, aMsg);
		}
		return _ret;
	}
}
