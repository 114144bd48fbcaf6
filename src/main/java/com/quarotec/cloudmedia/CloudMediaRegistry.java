/*
 * Lookup tables that tie a format name to its type, its annotator and its MIME types, and tie each
 * MIME type back to one format. register fills all four maps together; the getters only read them.
 */
package com.quarotec.cloudmedia;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CloudMediaRegistry {
    public static enum Type {VIDEO, AUDIO, OCTET}

    private final Map<String, String> formats = new HashMap<String, String>();
    private final Map<String, Set<String>> mimeTypes = new HashMap<String, Set<String>>();
    private final Map<String, Type> types = new HashMap<String, Type>();
    private final Map<String, CloudMediaAnnotator> annotators = new HashMap<String, CloudMediaAnnotator>();

    /**
     * MIME types are lowercased into a TreeSet, so "Video/H264" and "video/h264" collapse into one
     * entry. Registering a MIME type again under another format repoints it to the later format.
     * Registering a format again replaces its set but leaves its old MIME types still mapped to
     * it.
     */
    public void register(final String aFormat, final Type aType, final CloudMediaAnnotator annotator, final String ... someMimeTypes) {
        final Set<String> typeSet = new TreeSet<String>();
        for (String mimeType : someMimeTypes) {
            typeSet.add(mimeType.toLowerCase());
        }
        for (String mimeType : typeSet) {
            formats.put(mimeType, aFormat);
        }
        mimeTypes.put(aFormat, typeSet);
        types.put(aFormat, aType);
        annotators.put(aFormat, annotator);
    }

    /**
     * Stores a null annotator, so getAnnotator returns null for this format.
     */
    public void register(final String aFormat, final Type aType, final String ... someMimeTypes) {
        register(aFormat, aType, null, someMimeTypes);
    }

    public Type getType(String format) {
        return types.get(format);
    }

    public Set<String> getMimeTypes(String format) {
        return mimeTypes.get(format);
    }

    /**
     * Lowercases the query as well, so the lookup ignores case; an unknown type gives null.
     */
    public String getFormat(String mimeType) {
        return formats.get(mimeType.toLowerCase());
    }

    public CloudMediaAnnotator getAnnotator(final String format) {
        return annotators.get(format);
    }
}
