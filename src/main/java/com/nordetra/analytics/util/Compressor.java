package com.nordetra.analytics.util;

import com.nordetra.analytics.FileStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public abstract class Compressor{

    /**
     * gzip, as the upload's Content-Encoding says. data must not be null. If writing the output
     * fails, the input array is returned unchanged.
     */
    public static byte[] gzip(byte[] data){
		// The input length is only the starting capacity; the stream grows if the output is
		// larger.
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		try {
			GZIPOutputStream compressor = new GZIPOutputStream(bos);
			compressor.write(data);
			compressor.close();
			data = bos.toByteArray();
		}catch (Exception e) { FileStore.logInfo("analytics", e.toString()); }finally{
			try{ bos.close(); }catch(IOException e){ FileStore.logInfo("analytics", e.toString()); }
		}
		return data;
	}
}
