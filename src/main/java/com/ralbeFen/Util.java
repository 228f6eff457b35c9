/*
 * Holds two helpers. One flattens a one-level XML document into a map from element name to text.
 * The other turns a Bitmap into PNG bytes.
 */
package com.ralbeFen;

import android.graphics.Bitmap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class Util {
    /**
     * Maps the name of each child element of the root to its text, or returns null when the
     * content is not XML.
     */
    public static Map<String, String> decodeXml(String content) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(content))).getDocumentElement();
            Map<String, String> map = new HashMap<String, String>();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // Skips the text, whitespace and comment nodes that lie between elements.
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // getTextContent joins the text of all descendants. A repeated name keeps only
                    // the last value, so <r><a>1</a><a>2</a></r> gives a=2.
                    map.put(child.getNodeName(), child.getTextContent());
                }
            }
            return map;
        } catch (Exception e) {
            // Any failure, including null or malformed content, returns null instead of throwing.
            return null;
        }
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycles only after compress has written the bytes. When needRecycle is true, the caller
        // must not use bmp afterwards.
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
