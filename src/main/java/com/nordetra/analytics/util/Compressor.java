package com.nordetra.analytics.util;

import com.nordetra.analytics.FileStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

public abstract class Compressor{

    /**
     * data must not be null. If writing the output fails, the input array is returned unchanged.
     */
    public static byte[] compress(byte[] data){
		final Deflater compressor = new Deflater();
		compressor.reset();
		compressor.setInput(data);
		compressor.finish();
		
		// The input length is only the starting capacity; the stream grows if the output is
		// larger.
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		byte[] buf = new byte[1024];
		try {
			while (!compressor.finished()) {
				int count = compressor.deflate(buf);
				bos.write(buf, 0, count);
			}
			data = bos.toByteArray();
		}catch (Exception e) { FileStore.logInfo("analytics", e.toString()); }finally{
			try{ bos.close(); }catch(IOException e){ FileStore.logInfo("analytics", e.toString()); }
		}
		// Releases the Deflater's native memory; the instance cannot be used after this.
		compressor.end();
		return data;
	}

    /**
     * The gzip format that the upload's Content-Encoding header names. data must not be null. If
     * writing the output fails, the input array is returned unchanged.
     */
    public static byte[] gzip(byte[] data){
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		try {
			GZIPOutputStream gos = new GZIPOutputStream(bos);
			gos.write(data);
			gos.close();
			data = bos.toByteArray();
		}catch (Exception e) { FileStore.logInfo("analytics", e.toString()); }
		return data;
	}
}
