package net.sf.junidecode;

import com.ibm.icu.text.Transliterator;

/**
 * Stand-in for junidecode, which no registry serves: hands on to icu4j's Transliterator, which
 * turns any script into Latin and then into plain ASCII.
 */
public class Junidecode {
    private static final Transliterator TO_ASCII =
            Transliterator.getInstance("Any-Latin; Latin-ASCII");

    public static synchronized String unidecode(String s) {
        return TO_ASCII.transliterate(s);
    }
}
