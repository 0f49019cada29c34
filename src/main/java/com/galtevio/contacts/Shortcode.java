/*
 * Maps short-code numbers for the device's current country to a display name and an image slug,
 * read from an XML resource inside a future task. init stores the context and then runs the task,
 * and getShortcodeForNumber reads the map through getQuietly after passing the number through
 * E164NormalizedNumber.getIfPossible. Parsing skips to the country element whose name equals the
 * current country ISO code, collects each shortcode element until that country's end tag, and
 * throws on duplicate numbers. Bitmaps are loaded from assets by slug each time they are asked
 * for.
 */
package com.galtevio.contacts;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galtevio.R;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.utils.E164NormalizedNumber;
import com.galtevio.utils.IOUtils;
import com.galtevio.utils.SimpleFutureTask;
import com.galtevio.utils.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Shortcode {

    /**
     * Set by init; the task body reads it, so it must be assigned before the task runs.
     */
    private static Context context;
    private static final SimpleFutureTask<Map<String, Shortcode>> shortcodes =
            new SimpleFutureTask<Map<String, Shortcode>>(new Callable<Map<String, Shortcode>>() {
                @Override
                public Map<String, Shortcode> call() throws Exception {
                    // The country code is read when the task runs, not when the class loads.
                    final String currentCountry = MMSSMSUtils.getCountryIso();
                    return XmlUtils.parseXmlResource(
                            context,
                            R.xml.shortcodes,
                            new XmlUtils.Parser<Map<String, Shortcode>>() {
                                @Override
                                public Map<String, Shortcode> parse(XmlResourceParser parser)
                                        throws XmlPullParserException, IOException {
                                    Map<String, Shortcode> allShortcodes = new HashMap<String, Shortcode>();
                                    // If no country matches, the parser is left at END_DOCUMENT,
                                    // the loop below never runs, and the map is empty.
                                    readUntilCountryOrEnd(parser, currentCountry);
                                    for (int eventType = parser.getEventType();
                                            eventType != XmlPullParser.END_DOCUMENT;
                                            eventType = parser.next()) {
                                        // The event type is checked before tagName.equals, so the
                                        // name is only compared on start and end tags, where the
                                        // parser supplies one.
                                        String tagName = parser.getName();
                                        if (eventType == XmlPullParser.START_TAG &&
                                                tagName.equals("shortcode")) {
                                            addShortcode(allShortcodes, parser);
                                        } else if (eventType == XmlPullParser.END_TAG &&
                                                tagName.equals("country")) {
                                            // Stops at the first country end tag after the chosen
                                            // country, so entries of later countries never enter
                                            // the map.
                                            return allShortcodes;
                                        }
                                    }
                                    return allShortcodes;
                                }

                                /**
                                 * Advances the parser just past the start tag of the given country,
                                 * or to the end of the document if there is none.
                                 */
                                private void readUntilCountryOrEnd(XmlResourceParser parser, String country)
                                        throws XmlPullParserException, IOException {
                                    for (int eventType = parser.getEventType();
                                            eventType != XmlPullParser.END_DOCUMENT;
                                            eventType = parser.next()) {
                                        if (eventType == XmlPullParser.START_TAG &&
                                                parser.getName().equals("country") &&
                                                parser.getAttributeValue(null, "name").equals(country)) {
                                            // Moves past the country start tag so the caller's
                                            // loop starts at the first event inside it.
                                            parser.next();
                                            return;
                                        }
                                    }
                                }

                                private void addShortcode(Map<String, Shortcode> allShortcodes,
                                        XmlResourceParser parser) {
                                    String number = parser.getAttributeValue(null, "number");
                                    // A repeated number within the chosen country aborts the whole
                                    // parse instead of overwriting the earlier entry.
                                    if (allShortcodes.containsKey(number)) {
                                        throw new IllegalStateException(
                                                "Duplicate entry in shortcode xml for number: " + number);
                                    }
                                    // The key is the number attribute exactly as written, so a
                                    // lookup matches only when the value from getIfPossible equals
                                    // that string.
                                    allShortcodes.put(
                                            number,
                                            new Shortcode(parser.getAttributeValue(null, "name"),
                                                    parser.getAttributeValue(null, "slug")));
                                }
                            });
                }
            });

    /**
     * The context must be stored before run because the task body reads it.
     */
    public static void init(Context ctx) {
        context = ctx;
        shortcodes.run();
    }

    private final String name, slug;

    public Shortcode(String name, String slug) {
        this.name = name;
        this.slug = slug;
    }

    public String getName() {
        return name;
    }

    /**
     * Loads the shortcode bitmap from the assets on each call; it is not cached.
     */
    public Bitmap getBitmap() {
        AssetManager assets = context.getAssets();
        InputStream ins = null;
        Bitmap bitmap = null;
        try {
            // A missing asset throws IOException and gives null; a stream that does not decode
            // also leaves null.
            ins = assets.open("shortcodes/" + slug + ".png");
            bitmap = BitmapFactory.decodeStream(ins);
        } catch (IOException e) {
            // Just return null
        } finally {
            IOUtils.closeQuietly(ins);
        }
        return bitmap;
    }

    public static Shortcode getShortcodeForNumber(String e164NormalizedNumber) {
        // Returns null when the current country has no entry for the number.
        return shortcodes.getQuietly().get(E164NormalizedNumber.getIfPossible(e164NormalizedNumber));
    }
}
