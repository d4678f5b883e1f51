/*
 * Parses a small document with a namespace-aware SAX parser and expects the handler to collect
 * each file element's name attribute in document order, null where it is missing, skipping other
 * elements, and to return an empty array before any parse.
 */
package com.zaldelix.ctr.mappicker;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class MapPickerSaxHandlerTest {
    @Test
    public void namesInDocumentOrderAndNullForAFileWithoutName() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        MapPickerSaxHandler handler = new MapPickerSaxHandler();
        String xml = "<maps><file name='b.xml'/><other/><file name='a.xml'/><file/></maps>";
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
        assertArrayEquals(new String[] {"b.xml", "a.xml", null}, handler.getMaps());
        assertArrayEquals(new String[0], new MapPickerSaxHandler().getMaps());
    }
}
