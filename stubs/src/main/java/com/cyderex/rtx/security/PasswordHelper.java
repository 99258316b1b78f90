// Stand-in for the platform class com.cyderex.rtx.security.PasswordHelper.
package com.cyderex.rtx.security;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.core.AbstractService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * Passwords written encrypted in descriptors: base64 of AES/ECB/PKCS5Padding, keyed with the first
 * 16 bytes of the SHA-256 of the application setting "passwordKey" (rtx.properties).
 */
public class PasswordHelper {

	public static String decrypt(String crypted, AbstractService owner) throws RTXException {
		String key = owner.getManager().getConfiguration().getStringProperty("passwordKey");
		if (StringUtils.isBlank(key)) {
			throw new RTXException("No passwordKey is set to decrypt the password of " + owner.getId());
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
			return new String(cipher.doFinal(Base64.decodeBase64(crypted)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RTXException("Unable to decrypt the password of " + owner.getId(), e);
		}
	}
}
