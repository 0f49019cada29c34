package com.galtevio.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads an XML resource (res/xml) with a parser of the caller's.
 */
public class XmlUtils {

    public interface Parser<T> {
        T parse(XmlResourceParser parser) throws XmlPullParserException, IOException;
    }

    /**
     * Hands the resource's parser, at the start of the document, to the given parser, and closes
     * it afterwards.
     */
    public static <T> T parseXmlResource(Context context, int xmlResId, Parser<T> parser)
            throws XmlPullParserException, IOException {
        XmlResourceParser xmlParser = context.getResources().getXml(xmlResId);
        try {
            return parser.parse(xmlParser);
        } finally {
            xmlParser.close();
        }
    }
}
