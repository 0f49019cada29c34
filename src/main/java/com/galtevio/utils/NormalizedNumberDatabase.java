/*
 * Caches phone-number normalization results in a SQLite table keyed by the raw number together
 * with the device country code, and returns the cached E.164, display and region values as a Row.
 * One process-wide instance is built on the application context and opens its database in the
 * constructor through getDatabase. get returns null both when no row exists and when the query
 * throws, after logging the exception. save keeps the first row stored for a key and ignores later
 * ones.
 */
package com.galtevio.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class NormalizedNumberDatabase extends HelloDatabase {
	
	private static class Table {
		
		static final String NAME = "normalized";
		
		static final String RAW = "raw";
		
		static final String DEVICE_COUNTRY_ISO = "country_iso";
		
		static final String E164 = "e164";
		
		static final String DISPLAY = "display";
		
		static final String NUMBER_REGION_CODE = "region_code";
		
	}
	
	/**
	 * The placeholders bind the raw number first and the country second, matching the argument
	 * order in get.
	 */
	private static final String SELECTION = Table.RAW + " = ? and " + Table.DEVICE_COUNTRY_ISO + " = ?";
	
	private static final String[] PROJECTION = {Table.E164,
		Table.DISPLAY, Table.NUMBER_REGION_CODE};
	
	private static final int DB_VERSION = 1;
	
	private static final String DB_NAME = "normalized_numbers";
	
	private static NormalizedNumberDatabase instance;
	
	static synchronized NormalizedNumberDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new NormalizedNumberDatabase(context.getApplicationContext());
		}
		return instance;
	}
	
	Row get(String number, String country) {
		try { 
			Cursor c = database.query(Table.NAME, PROJECTION, SELECTION, 
					new String[] {number, country}, null, null, null, null);
			try {
				if (c.moveToNext()) {
					// Column indexes follow PROJECTION (0 e164, 1 display, 2 region), and null
					// columns stay null rather than reading as 0.
					return new Row(c.isNull(0) ? null : c.getLong(0), 
							c.isNull(1) ? null : c.getString(1), c.isNull(2) ? null : c.getString(2));
				}
			}
			finally {
				// Closes the cursor on every path, including the early return of a Row.
				c.close();
			}
		}
		catch (Exception e) {
			CrashlyticsWrapper.logException(e);
		}
		return null;
	}
	
	void save(String rawNumber, String deviceCountry, Long e164Number, String displayNumber, 
			String region) {
		ContentValues cv = new ContentValues(5);
		cv.put(Table.RAW, rawNumber);
		cv.put(Table.DEVICE_COUNTRY_ISO, deviceCountry);
		cv.put(Table.E164, e164Number);
		cv.put(Table.DISPLAY, displayNumber);
		cv.put(Table.NUMBER_REGION_CODE, region);
		// CONFLICT_IGNORE leaves any existing row for the same raw number and country untouched,
		// so a repeated or concurrent save does not throw.
		database.insertWithOnConflict(Table.NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	private NormalizedNumberDatabase(Context context) {
		this.database = getDatabase(context, DB_NAME, DB_VERSION);
	}

	private final SQLiteDatabase database;

	@Override
	protected void onCreate(SQLiteDatabase db) {
		db.execSQL(
			"create table " + Table.NAME + " ( " +
					Table.RAW + " text not null, " +
					Table.DEVICE_COUNTRY_ISO + " text not null, " +
					Table.E164 + " int, " +
					Table.DISPLAY + " text, " +
					Table.NUMBER_REGION_CODE + " text, " +
					"primary key (" + Table.RAW + ", " + Table.DEVICE_COUNTRY_ISO + " ) )"
		);
	}
	
	static class Row {
		
		final Long e164;
		
		final String display;
		
		final String region;
		
		private Row(Long e164, String display, String region) {
			this.e164 = e164;
			this.display = display;
			this.region = region;
		}
		
	}

}
