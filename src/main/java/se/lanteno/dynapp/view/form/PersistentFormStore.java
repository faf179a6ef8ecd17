/*
 * Keeps form strings in the private "persistForm" shared preferences file. Each method opens the
 * file by name, and each write uses commit, which saves synchronously before returning. get
 * returns null for an absent key.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistentFormStore {
	
	/**
	 * Clears every key in that file, not just one form's.
	 */
	public static void clearAll(Context context){
		SharedPreferences sharedPreferences = context.getSharedPreferences("persistForm", Context.MODE_PRIVATE);
		sharedPreferences.edit().clear().commit();

	}
	
	public static void remove2(Context context, String key) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("persistForm", Context.MODE_PRIVATE);
		sharedPreferences.edit().remove(key).commit();
	}
	
	public static String get(Context context, String key) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("persistForm", Context.MODE_PRIVATE);
		return sharedPreferences.getString(key, null);
	}
	
	public static void put(Context context, String key, String value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("persistForm", Context.MODE_PRIVATE);
		sharedPreferences.edit().putString(key, value).commit();
	}
}
