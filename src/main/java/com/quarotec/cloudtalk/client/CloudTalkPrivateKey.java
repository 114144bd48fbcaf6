/*
 * Abstracts a serializable private key that can be exported as bytes or used to sign data.
 */
package com.quarotec.cloudtalk.client;

import java.io.Serializable;
import java.security.GeneralSecurityException;

/**
 * Private key that can be exported and used for signing.
 */
public interface CloudTalkPrivateKey extends Serializable {

	byte[] export();

	byte[] sign(byte[] domain) throws GeneralSecurityException;

}
