/*
 * Holds one random AES seed per process and turns a key-token reply into the session key. getSeed
 * makes the seed on its first call and returns the same string after that. storeSeedFromPairs
 * decrypts a key-token value with that seed and saves the trimmed text to UserManager.userNote,
 * which SessionKeyJsonBody then uses as its key.
 */
package com.evletix.fwatch.data.crypto;

import android.util.Base64;
import android.util.Log;

import com.litesuits.http.data.NameValuePair;
import com.evletix.fwatch.session.UserManager;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

public class SeedHolder {
	private static SeedHolder instance;
	
	public static SeedHolder getInstance(){
		if(instance == null){
			synchronized (SeedHolder.class){
				if(instance == null){
					instance = new SeedHolder();
				}
			}
		}
		return instance;
	}

	private String seed=null;

	/**
	 * Stops at the first pair named key-token. If no pair matches, userNote is left unchanged, and
	 * a failed decrypt is only logged.
	 */
	public static void storeSeedFromPairs(NameValuePair[] p) throws NoSuchAlgorithmException {
		for(int i=0;i<p.length;i++){
			if (p[i].getName().equals("key-token")) {
				String seed = AesUtil.decrypt(getInstance().getSeed(), p[i].getValue());
				if(seed!=null)
					UserManager.getInstance().userNote = seed.trim();
				else {
					Log.e("seed"," seed is null");
				}
				break;
			}
		}
	}



	public final synchronized String getSeed() throws NoSuchAlgorithmException {

        if(seed==null) {
			// A 128-bit key is 16 bytes, and Base64 without line wrapping turns it into 24
			// characters; AesUtil uses the first 16 bytes of that string as key and IV.
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			kgen.init(128, new SecureRandom());
			byte[] enc_key = kgen.generateKey().getEncoded();
			seed = Base64.encodeToString(enc_key, Base64.NO_WRAP);
		}

        if(seed==null)
            seed = "YOUR_SEED_16BYTE";
		return seed;
	}


}
