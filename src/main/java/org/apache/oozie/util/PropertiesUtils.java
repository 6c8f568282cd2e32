/*
 * Converts Properties to the text form written by Properties.store and back. The IOException that
 * the in-memory writer and reader declare is wrapped in an UncheckedIOException.
 */
package org.apache.oozie.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Converts properties to and from their text form.
 */
public final class PropertiesUtils {

    private PropertiesUtils() {
    }

    public static String propertiesToString(Properties props) {
        StringWriter writer = new StringWriter();
        try {
            // A null comment still leaves a timestamp comment line, so the text differs between
            // runs; load skips it on the way back.
            props.store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writer.toString();
    }

    public static Properties stringToProperties(String text) {
        Properties props = new Properties();
        try {
            props.load(new StringReader(text));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props;
    }
}
