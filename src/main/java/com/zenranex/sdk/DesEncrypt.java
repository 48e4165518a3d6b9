/*
 * DES in CBC mode with PKCS5 padding, using a key built in the constructor from keyStr and a
 * static IV, plus hex helpers so that ciphertext can travel as text. getEncString encrypts a
 * string's default-charset bytes and hex-encodes them, and getDesString hex-decodes and decrypts
 * back. The byte methods print any cipher error and return null, and the string methods then
 * return an empty string.
 */
package com.zenranex.sdk;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesEncrypt {

	private static byte[] iv = {1,2,3,4,5,6,7,8};
	public SecretKeySpec key;
	private static IvParameterSpec ivSpec = new IvParameterSpec(iv);
	String keyStr= "12345678";
	/**
	 * Each byte is masked with 0xFF so negatives map to 0–255, then padded to two digits: -1
	 * becomes "ff" then "FF", 10 becomes "0A"; the output is twice the input length.
	 */
	public static String byte2hex(byte[] b) 
	{
		//将字符转换成16进制
	 	String hs="";
	 	String stmp="";
	 	for (int n=0;n<b.length;n++) 
	 	{
	 		stmp=(java.lang.Integer.toHexString(b[n] & 0XFF));
	 		if (stmp.length()==1) hs=hs+"0"+stmp;
	 		else hs=hs+stmp;
	 	}
	 	return hs.toUpperCase();
   }
    /**
     * hex字符串转byte数组
     *
     * @param b
     * @return byte数组
     */
    public static byte[] hex2byte(byte[] b) {
        if ((b.length % 2) != 0)
            throw new IllegalArgumentException("长度不是偶数");
        byte[] b2 = new byte[b.length / 2];
        for (int n = 0; n < b.length; n += 2) {
            // A pair that is not hex throws NumberFormatException, and values above 127 wrap in
            // the byte cast, e.g. "FF" gives -1.
            String item = new String(b, n, 2);
            // 两位一组，表示一个字节,把这样表示的16进制字符串，还原成一个进制字节
            b2[n / 2] = (byte) Integer.parseInt(item, 16);
        }
        return b2;
    }
    /**
     * A new Cipher is made per call, so no cipher state carries over; input must be a whole number
     * of 8-byte blocks with valid padding, or null is returned.
     */
    public byte[] getDesCode(byte[] datasource) {
    	try{
    				Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
    				cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
    				return cipher.doFinal(datasource);
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	return null;
    	}
	public byte[] getEncCode(byte[] datasource) {
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
			return cipher.doFinal(datasource);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public String getEncString(String password) {
		try {
			byte[] passwordByte = password.getBytes();
			byte[] pasByte = getEncCode(passwordByte);
			return byte2hex(pasByte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	public String getDesString(String password) {
		try {
			byte[] passwordByte = hex2byte(password.getBytes());
			byte[] pasByte = getDesCode(passwordByte);
			return new String(pasByte);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	public DesEncrypt() {
		// The key comes from keyStr's bytes in the default charset; DES takes its first 8 bytes.
		key = new SecretKeySpec(keyStr.getBytes(), "DES");
	}
	public void getKey(String strKey) {
	}
	
}
