package com.torrotro.xltype.serialization.xstream;

import com.thoughtworks.xstream.XStream;

/**
 * The XStream set up for the XML that the REST layer sends (e.g. the entity of an exception): annotations of the
 * written classes are honoured, and only the program's own types may be read back.
 */
public class XStreamReaderWriter {

    private static final XStream xStream = createXStream();

    public static XStream getConfiguredXStream() {
        return xStream;
    }

    private static XStream createXStream() {
        XStream configured = new XStream();
        configured.autodetectAnnotations(true);
        configured.allowTypesByWildcard(new String[] { "com.torrotro.**" });
        return configured;
    }
}
