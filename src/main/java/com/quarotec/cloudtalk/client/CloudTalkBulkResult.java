/*
 * Result supplier whose get returns a value of type T or throws any Exception.
 */
package com.quarotec.cloudtalk.client;

public interface CloudTalkBulkResult<T> {
	
	T get() throws Exception;

}
