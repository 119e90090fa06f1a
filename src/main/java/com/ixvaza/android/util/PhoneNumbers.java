package com.ixvaza.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.model.DalAccount;

import java.util.List;

/**
 * Splits phone numbers into a country calling code and the rest, and decides whether a number
 * should trigger the Mexico code warning.
 */
public class PhoneNumbers {
	/**
	 * Returns (calling code without plus, base number). A number without "+" is taken relative to
	 * the account's country, and is left with both parts empty when there is no account.
	 */
	public static Pair<String, String> splitPhoneNumber(Context context, String phoneNumber) {
		
		String e164 = "";
		String baseNumber = "";
		
		if (phoneNumber.startsWith("+")) {
			//We know it's an e164 number, so determine the corresponding country.
			String e164WithoutPlus = phoneNumber.substring(1);
			
			Pair<String, String> e164AndCc2 =
					determineE164AndCc(context, e164WithoutPlus);
			if (e164AndCc2 != null) {
				e164 = e164AndCc2.first;
			}
			
			// If no calling code matched, e164 is "" and the index is 1, so the base number
			// becomes everything after the plus.
			int indexOfEndOfE164 = e164.length() + 1; //+1 for the plus sign
			if (phoneNumber.length() >= indexOfEndOfE164) {
				baseNumber = phoneNumber.substring(indexOfEndOfE164);
			}
			
		} else {
			//No e164 prefix given, so use the e164 of the account's country.
			DalAccount account = com.ixvaza.android.DalSessionManager.getInstance(context).getAccount();
			
			if (account != null) {
				String customerMobileCc2 = account.getCustomerMobile();
				e164 = CountryCodeCache.getInstance(context).getE164ForCountry(customerMobileCc2);
			
				//An unknown e164 leaves the base number empty.
				if (e164 != null && e164.length() != 0) {
					baseNumber = phoneNumber;
					// A leading calling code is stripped even without "+", e.g. "52155..." with
					// calling code "52" gives "155...".
					if (baseNumber.startsWith(e164)) {
						baseNumber = baseNumber.substring(e164.length());
					}
				}
			}
		}
		if (DalApplication.DEBUG) {
			String message = "e164:       " + e164;
		}
		if (DalApplication.DEBUG) {
			String message = "baseNumber: " + baseNumber;
		}
		
		return new Pair<String, String>(e164, baseNumber);
	}

	/**
	 * Tries prefixes of length 1, 2, then 3 and returns the shortest one that maps to at least one
	 * country, or null if none do. For "5215512345678" it checks "5", then "52".
	 */
	public static Pair<String, String> determineE164AndCc(Context context, String e164WithoutPlusSign) {
		if (DalApplication.DEBUG) {
			String message = Thread.currentThread() + " determineE164AndCc() called with : " + e164WithoutPlusSign;
		}
		
		int maxE164Length = Math.min(e164WithoutPlusSign.length(), 3);
		
		Pair<String, String> e164AndCc2 = null;
		for (int i = 1; i <= maxE164Length; i++) {
			String e164 = e164WithoutPlusSign.substring(0, i);
			
			List<String> countries =
					CountryCodeCache.getInstance(context).getCountriesForE164(e164);
			if (countries != null && countries.size() > 0) {
				String cc2;
				// A calling code shared by several countries prefers the account's mobile country,
				// and otherwise takes the first country in the list.
				if (countries.size() == 1) {
					cc2 = countries.get(0);
				} else {
					//More than one country for this e164.
					//Choose the country that matches the user's mobile country.
					DalAccount account = com.ixvaza.android.DalSessionManager.getInstance(context).getAccount();
					if (account != null && countries.contains(account.getCustomerMobile())) {
						cc2 = account.getCustomerMobile();
					} else {
						cc2 = null;
					}
					if (cc2 == null) {
						//If none match, fall back to the first country.
						cc2 = countries.get(0);
					}
				}
				
				if (e164 != null && cc2 != null) {
					e164AndCc2 = new Pair<String, String>(e164, cc2);
				}
			}
			// Stops at the first match, so a shorter code is chosen over any longer one.
			if (e164AndCc2 != null) break;
		}
		if (DalApplication.DEBUG) {
			String message = "e164AndCc: " + e164AndCc2;
		}
		return e164AndCc2;
	}
	
	public static Pair<String, String> splitNumber(Context context, String phoneNumber) {
		return splitPhoneNumber(context, phoneNumber);
	}

	public static Pair<String, String> matchCallingCode(Context context, String e164WithoutPlusSign) {
		return determineE164AndCc(context, e164WithoutPlusSign);
	}

	private static boolean isMexicanCodeErrorDialogDisabled(Context context) {
		SharedPreferences dalSharedPrefs = context.getSharedPreferences(
				"dal_prefs", Context.MODE_PRIVATE);
	    String key = "mexican_code_error_dialog_disabled_key";
		return dalSharedPrefs.getBoolean(key, false);
	}

	/**
	 * Utility method to determine whether the given number is for an e164 of Mexico (+52).
	 */
	private static boolean isMexicanNumber(Context context, String phoneNumber) {
		String e164 = "";
		String baseNumber = "";

		Pair<String, String> e164BaseNumber = splitPhoneNumber(context, phoneNumber);
		if (e164BaseNumber != null) {
			e164 = e164BaseNumber.first;
			baseNumber = e164BaseNumber.second;
		}
		
		// A "+52" number whose base starts with "1" is reported as not Mexican.
		boolean isMexicanE164 = e164 != null && e164.equals("52");
		if (isMexicanE164) {
			//So far it is a +52-based number, but is it Mexico or the US?
			// E.g., "+52 - 1 2129273157" = "+1 2129273157" is a US number.
			if (baseNumber.startsWith("1")) {
				//It's a US prefix:
				return false;
			}
		}
		return isMexicanE164;
	}

	/**
	 * Decides whether a warning should be shown for a Mexican number, unless the user
	 * has disabled that warning.
	 */
	public static boolean shouldShowMexicanCodeError(Context context, String phoneNumber) {
		//Check if Mexico +1-related number
		boolean mexicanNumber = isMexicanNumber(context, phoneNumber);
		if (!mexicanNumber) {
			return false;
		}
		
		// Reads the flag from the "dal_prefs" file and treats it as false when it has never been
		// set.
		boolean disabled = isMexicanCodeErrorDialogDisabled(context);
		return !disabled;
	}
}
