/*
 * Reports whether the default locale's language is English or French by comparing language codes
 * only, so region variants such as Canadian French still match.
 */
package com.galtevio.utils;

import java.util.Locale;

public class Language {

	public static boolean isEnglish() {
		Locale defaultLocale = Locale.getDefault();
		return defaultLocale.getLanguage().equals(Locale.ENGLISH.getLanguage());
	}
	
	public static boolean isFrench() {
		Locale defaultLocale = Locale.getDefault();
		return defaultLocale.getLanguage().equals(Locale.FRENCH.getLanguage());
	}
	
}
