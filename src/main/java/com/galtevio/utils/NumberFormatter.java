/*
 * Normalizes a raw phone number, read in the context of the device's country, into an E.164 value,
 * a display string and a region code using libphonenumber. Each outcome is cached in
 * NormalizedNumberDatabase. get checks the cache first. On a miss it takes the instance lock and
 * checks again before parsing, so threads waiting on the same number read the row saved by the
 * first thread. Invalid or unparseable numbers are cached as a Result with every field null, so
 * later lookups read them from the cache instead of parsing again.
 */
package com.galtevio.utils;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class NumberFormatter {
	
	public static synchronized NumberFormatter getInstance(Context context) {
		if (instance == null) {
			instance = new NumberFormatter(
					NormalizedNumberDatabase.getInstance(context.getApplicationContext()));
		}
		return instance;
	}
	
	public static class Result {
		
		public final Long e164;
		
		public final String display;
		
		public final String region;
		
		public Result(Long e164, String display, String region) {
			this.e164 = e164;
			this.display = display;
			this.region = region;
		}
		
	}
	
	public Result get(String rawNumber, String deviceCountry) {
		Result result;
		// The first read happens outside the lock, so cache hits never wait on a parse.
		NormalizedNumberDatabase.Row row = database.get(rawNumber, deviceCountry);
		if (row != null) {
			result = new Result(row.e164, row.display, row.region);
		}
		else {
			// Only calculate the number once.
			synchronized (this) {
				// After the lock has been acquired, look again.  If someone else was
				// holding it, now we've got the result.
				row = database.get(rawNumber, deviceCountry);
				if (row != null) {
					result = new Result(row.e164, row.display, row.region);
				}
				else {
					// Parse and save for future requests.
					result = parseAndSave(rawNumber, deviceCountry);
				}
			}
		}
		return result;
	}
	
	private NumberFormatter(NormalizedNumberDatabase database) {
		this.database = database;
	}
	
	private static NumberFormatter instance;
	
	private final NormalizedNumberDatabase database;
	
	private Result parseAndSave(String rawNumber, String deviceCountry) {
		Result result = parse(rawNumber, deviceCountry);
		// Saves even all-null results, so invalid numbers are remembered too.
		database.save(rawNumber, deviceCountry, result.e164, result.display, result.region);
		return result;
	}
	
	private Result parse(String rawNumber, String deviceCountry) {
		Result result;
		try {
			// The holder class defers loading PhoneNumberUtil until the first parse.
			PhoneNumberUtil util = Lazy.util;
			Phonenumber.PhoneNumber number = util.parse(rawNumber, deviceCountry);
			if (util.isValidNumber(number)) {
				String e164str = util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
				Long e164;
				try {
					// Strips the plus, so +33123456789 becomes the Long 33123456789, with the
					// country code as the leading digits.
					e164 = Long.valueOf(e164str.replace("+", ""));
				}
				catch (NumberFormatException e) {
					e164 = null;
				}
				String region = util.getRegionCodeForNumber(number);
				String display;
				// Display national number, only if in the same region.
				if (region != null && deviceCountry.equals(region)) {
					display = util.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
				}
				// Otherwise, use international format.
				else {
					display = util.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
				}
				result = new Result(e164, display, region);
			}
			else {
				result = new Result(null, null, null);
			}
		}
		catch (NumberParseException e) {
			result = new Result(null, null, null);
		}
		
		return result;
	}
	
	private static class Lazy {
		
		/**
		 * Initialized when Lazy is first touched, with class-loading guarantees covering
		 * thread-safe creation.
		 */
		private static final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		
	}

}
