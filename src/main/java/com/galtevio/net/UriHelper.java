package com.galtevio.net;

import java.util.regex.Pattern;

public class UriHelper {
	
	public static String siteUrl(String suffix) {
		return "https://site-one.example" + suffix;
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
