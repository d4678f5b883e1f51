package com.zaldelix.ctr.mappicker;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * MapPicker SAX handler implementation.
 */
public class MapPickerSaxHandler extends DefaultHandler {
	ArrayList<String> files;

	public MapPickerSaxHandler() {
		files = new ArrayList<String>();
	}

	/**
	 * This will be called when the tags of the XML starts.
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// A file block
		if (localName.equals("file")) {
			// get the att "name"
			String file_name = attributes.getValue("name");
			// getValue returns null when "name" is absent, so the list can hold nulls.
			files.add(file_name);
		}
	}

	public String[] getMaps() {
		// Returns the names in document order, or an empty array when no "file" element was seen.
		return files.toArray(new String[files.size()]);
	}
}
