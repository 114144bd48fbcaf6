/*
 * Sends a JSON object to a URL as a POST and returns the server's decrypted reply as bytes. The
 * three-argument request passes no qid or token to the five-argument one, which does all the work.
 * That method adds qid/token and the stored account values to the JSON, DES-encrypts its text with
 * a fixed key, and wraps the result in a small JSON envelope before writing it. It then reads the
 * whole response and decrypts it with the same key. Every failure is printed and becomes a null
 * return, and the finally block closes whichever streams were opened.
 */
package com.VelreRel.net;

import android.content.Context;

import com.VelreRel.exception.kindroidDesException;
import com.VelreRel.utils.AccUtil;
import com.VelreRel.utils.Encrypt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpJsonHelper {

	public static byte[] request(Context context, String urlPath,
			JSONObject json) {
		return request(context, urlPath, null, null, json);
	}

	public static byte[] request(Context context, String urlPath, String qid,
			String t, JSONObject json) {
		HttpURLConnection connection = null;
		DataOutputStream dos = null;
		ByteArrayOutputStream bos = null;
		InputStream is = null;
		byte[] buffer;
		int len = 0;
		String desKey = "YOUR_DES_KEY";
		String from1 = "mpc_ipcam_and";
		try {
			// If either qid or t is non-null, both go in under "qid" and "token". The JSON is
			// created if it was null, and org.json removes a key whose value is null, so a null
			// one is simply absent.
			if (qid != null || t != null) {
				if (json == null)
					json = new JSONObject();
				json.put("qid", qid);
				json.put("token", t);
			}
			// The JSON is created here even when nothing is added. The account's q and t are added
			// only when q is non-empty.
			if (context != null) {
				AccUtil util = AccUtil.getInstance(context);
				if (json == null)
					json = new JSONObject();
				if (util.getQ() != null && !util.getQ().equals("")) {
					json.put("q", util.getQ());
					json.put("t", util.getT());
				}
			}
			URL url = new URL(urlPath);
			connection = (HttpURLConnection) url.openConnection();
			connection.addRequestProperty("Charset", "UTF-8");
			connection.setConnectTimeout(30 * 1000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setReadTimeout(30 * 1000);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.connect();

			String para = "";
			// para is empty only when json was null and neither a context nor qid/token was given.
			if (json == null) {
				para = "";
			} else {
				para = json.toString();
			}
			dos = new DataOutputStream(connection.getOutputStream());

			// The request body is DES-encrypted and wrapped together with the client tag
			String encrypt = Encrypt.qucDesEncryptStr(para, desKey);
			JSONObject desJson = new JSONObject();
			desJson.put("parad", encrypt);
			desJson.put("from", from1);
			
			dos.writeBytes(desJson.toString());
			dos.flush();
			
			String redText = null;
			is = connection.getInputStream();
			bos = new ByteArrayOutputStream();
			buffer = new byte[1024];
			while ((len = is.read(buffer, 0, buffer.length)) != -1) {
				bos.write(buffer, 0, len);
			}

			// Bytes are decoded with the platform default charset. A null result from decryption
			// makes the method return null.
			redText = new String(bos.toByteArray());
			
			redText = Encrypt.qucDesDencrypt(redText, desKey);
			
			return redText == null ? null : redText.getBytes();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (kindroidDesException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (dos != null) {
					dos.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only after one of the caught exceptions.
		return null;
	}
}
