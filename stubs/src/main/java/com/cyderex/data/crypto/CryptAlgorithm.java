// Stand-in for the platform class com.cyderex.data.crypto.CryptAlgorithm.
package com.cyderex.data.crypto;

/**
 * The algorithm an encrypted attribute is stored with; an attribute without one is stored in clear.
 */
public enum CryptAlgorithm {
	MD5, SHA1, SHA256
}
