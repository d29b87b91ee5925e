/*
 * Reads a plist XML stream whose root array holds dict elements and turns each dict into a
 * MainMenu list item, returning them in document order. parseArray finds each dict, parseDict
 * collects its key and value pairs as strings, and readText and skipElement move the pull parser
 * across text and unwanted elements. entryCount is state on the single enum instance. parse resets
 * it, and parseDict reads it as the new entry's identifier before parseArray increments it.
 */
package ru.dordelia.fatesecrets.mainmenu;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a plist menu description and returns the result as a list of MainMenu items
 */
public enum MenuPlistParser {
	INSTANCE;
	
	// We don't use namespaces
    private static final String NO_NAMESPACE = null;
    private int entryCount;

    public ArrayList parse(InputStream in) throws IOException, XmlPullParserException {
    	entryCount = 0;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(in, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "plist");
            parser.nextTag();
            return parseArray(parser);
        } finally {
            // The stream is closed whether parsing succeeds or throws.
            in.close();
        }
    }

    private ArrayList parseArray(XmlPullParser parser) throws IOException, XmlPullParserException {
        ArrayList menuItems = new ArrayList();
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "array");
        // The loop ends at the array's closing tag. Elements other than dict are skipped together
        // with all their children.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("dict")) {
                menuItems.add(parseDict(parser));
                entryCount++;
            } else {
                skipElement(parser);
            }
        }  
        return menuItems;
    }

    private MainMenu parseDict(XmlPullParser parser) throws IOException, XmlPullParserException {
    	parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "dict");
		HashMap<String, String> data = new HashMap<String, String>();
    	while (true) {
    		// Only the dict's own end tag reaches this check, because the inner end tags are
    		// consumed by parseKey, parseValue and skipElement.
    		int event_type = parser.next();
    		if (event_type == XmlPullParser.END_TAG) 
    		    break;

    		if (parser.getEventType() != XmlPullParser.START_TAG) {
        		continue;
        	}
        	String name = parser.getName();
    		if (name.equals("key")) {
    			String key = parseKey(parser);
    			// After the key's end tag, nextTag moves to the value's start tag, passing over
    			// whitespace; any other content there throws XmlPullParserException.
    			parser.nextTag();
    			String value = parseValue(parser);
        		data.put(key, value);
    		} else {
    			skipElement(parser);
    	    }
    	}
    	
    	// the entry's position in the plist becomes its identifier
    	data.put("identifier", String.valueOf(entryCount));
    	
    	return new MainMenu(data);
    }
    
    private String parseKey(XmlPullParser parser) throws IOException, XmlPullParserException {
    	parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "key");
    	String key = readText(parser);
    	parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "key");
    	return key;
    }

    private String parseValue(XmlPullParser parser) throws IOException, XmlPullParserException {
    	// for simplicity, we treat all values as String instances
    	parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, parser.getName());
    	String text = readText(parser);
    	parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, parser.getName());
    	return text;
    }

    // extract the text ... preserve empty values
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element, next() already returns END_TAG, so "" is returned and the parser
        // stays on that end tag. Otherwise nextTag moves past the text to the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
    
    /**
     * Starts on a start tag and consumes events until its matching end tag, counting depth; for
     * example, <a><b/></a> goes 1, 2, 1, 0.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
     }

}
