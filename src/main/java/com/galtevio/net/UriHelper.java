package com.galtevio.net;

import java.util.regex.Pattern;

public class UriHelper {

	/**
	 * The system property that points the app at another server (e.g. the stand-in backend of a
	 * run or a test); without it the site's own address is used.
	 */
	public static final String SITE_URL_PROPERTY = "com.galtevio.site_url";
	
	public static String siteUrl(String suffix) {
		return System.getProperty(SITE_URL_PROPERTY, "https://site-one.example") + suffix;
	}
	
	/**
	 * Matches either host followed by suffix. The suffix is inserted as a raw regex and is not
	 * quoted.
	 */
	public static Pattern siteUrlPattern(String suffix) {
		String regex = "(?:" + Pattern.quote("https://site-one.example") + "|" + Pattern.quote("https://site-two.example") + ")" + suffix;
		return Pattern.compile(regex);
	}

}
