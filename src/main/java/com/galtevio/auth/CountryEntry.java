/*
 * Holds one country's localized name, English name and code, and builds the full list from the
 * bundled countries XML on a background task. Each country element supplies the name, name_en and
 * code attributes. Outside English the list is sorted by the default locale's collator; in English
 * it keeps file order. The result reaches the Listener from onPostExecute, and getView renders an
 * entry as a list row.
 */
package com.galtevio.auth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.utils.CancelableAsyncTask;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.IOUtils;
import com.galtevio.utils.Language;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class CountryEntry {

	private final static String COUNTRY = "country";
	private final static String COUNTRY_NAME = "name";
	private final static String COUNTRY_NAME_ENGLISH = "name_en";
	private final static String COUNTRY_CODE = "code";

	interface Listener {
		void onCountriesListBuilt(List<CountryEntry> entries);
	}

	private final String name;
	private final String englishName;

	private final String code;

	protected CountryEntry(String name, String englishName, String code) {
		this.name = name;
		this.englishName = englishName;
		this.code = code;
	}

	static void getCountries(final Context context, final Listener listener) {
		new CancelableAsyncTask<Void, Void, List<CountryEntry>>() {
			@Override
			protected List<CountryEntry> doInBackground(Void... params) {
				List<CountryEntry> countries = new ArrayList<>();
				InputStream internalInputStream = context.getResources()
						.openRawResource(R.raw.countries);
				try {
					DocumentBuilder documentBuilder = DocumentBuilderFactory
							.newInstance().newDocumentBuilder();
					Document document = documentBuilder
							.parse(internalInputStream);
					Element rootElement = document.getDocumentElement();
					NodeList countryNodeList = rootElement
							.getElementsByTagName(COUNTRY);

					for (int i = 0; i < countryNodeList.getLength(); i++) {
						Element el = (Element) countryNodeList.item(i);

						countries.add(new CountryEntry(el
								.getAttribute(COUNTRY_NAME), el
								.getAttribute(COUNTRY_NAME_ENGLISH), el
								.getAttribute(COUNTRY_CODE)));
					}
				} catch (ParserConfigurationException e) {
					// These exceptions come only from building the parser or from parsing, before
					// any entry is added, so the listener then gets an empty list.
					CrashlyticsWrapper.logException(e);
				} catch (SAXException e) {
					CrashlyticsWrapper.logException(e);
				} catch (IOException e) {
					CrashlyticsWrapper.logException(e);
				} finally {
					IOUtils.closeQuietly(internalInputStream);
				}

				// Collator ordering follows the locale's rules, such as those for accents, rather
				// than plain string order.
				if (!Language.isEnglish()) {
					final Collator c = Collator.getInstance();
					Collections.sort(countries, new Comparator<CountryEntry>() {

						@Override
						public int compare(CountryEntry entryA,
								CountryEntry entryB) {
							return c.compare(entryA.getName(),
									entryB.getName());
						}
					});
				}
				return countries;
			}

			@Override
			protected void onPostExecute(List<CountryEntry> countries) {
				listener.onCountriesListBuilt(countries);
			}
		}.executeInParallel();
	}

	View getView(Context context, View view) {
		// Reuses the recycled row when one is given; otherwise a new row is inflated without a
		// parent.
		if (view == null)
			view = LayoutInflater.from(context).inflate(
					R.layout.country_entry, null);

		((TextView) view.findViewById(R.id.country_name)).setText(name);
		TextView tvEnglish = (TextView) view
				.findViewById(R.id.country_name_english);

		// The English line shows only in an English UI, and only when it differs from the
		// displayed name, so it stays hidden when the two are equal.
		if (Language.isEnglish() && !name.equals(englishName)) {
			tvEnglish.setText(englishName);
			tvEnglish.setVisibility(View.VISIBLE);
		} else
			tvEnglish.setVisibility(View.GONE);

		return view;
	}

	String getName() {
		return this.name;
	}

	String getCode() {
		return this.code;
	}

}
