package com.quarotec.cloudtalk.util;

import java.net.URI;

/**
 * Provide the helper function to deal with the HTTP.
 */
public class HttpHelper {
	
	/**
	 * Create url by a server address and its api service address.
	 * 
	 * @param serviceUri the server address
	 * @param uri the api service path, with or without a leading slash
	 * @return the joined address, with exactly one slash between both parts
	 */
	public static URI createURL(URI serviceUri, String uri){
		String base = serviceUri.toString();
		uri = uri.startsWith("/")?
				(base.endsWith("/")?base + uri.substring(1):base + uri):
				(base.endsWith("/")?base + uri:base + "/" + uri);
		return URI.create(uri);
	}
}
