// Stand-in for ksoap2-android's SoapSerializationEnvelope.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope {

    public static final int VER10 = 100;
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public boolean dotNet;
    public Element[] headerOut;
    public Element[] headerIn;
    private SoapObject bodyOut;
    private Element response;

    /**
     * The version is ignored here, while ksoap2 stores it and picks its envelope namespaces from
     * it; this stub always uses ENV.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    public void write(OutputStream out) throws IOException {
        KXmlSerializer xml = new KXmlSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startTag(ENV, "Envelope").startTag(ENV, "Header");
        for (int i = 0; headerOut != null && i < headerOut.length; i++) {
            headerOut[i].write(xml);
        }
        xml.endTag(ENV, "Header").startTag(ENV, "Body").startTag(bodyOut.namespace, bodyOut.name);
        for (String key: bodyOut.properties.keySet()) {
            xml.startTag("", key).text(String.valueOf(bodyOut.properties.get(key))).endTag("", key);
        }
        xml.endTag(bodyOut.namespace, bodyOut.name).endTag(ENV, "Body").endTag(ENV, "Envelope").endDocument();
    }

    public void parse(InputStream in) throws IOException, XmlPullParserException {
        KXmlParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        Document document = new Document();
        document.parse(parser);
        Element envelope = document.getRootElement();
        int header = envelope.indexOf(ENV, "Header", 0);
        headerIn = elements(header < 0 ? new Node() : envelope.getElement(header)).toArray(new Element[0]);
        response = elements(elements(envelope.getElement(ENV, "Body")).get(0)).get(0);
    }

    // The reply's text, or a SoapObject when it holds elements.
    public Object getResponse() {
        if (!elements(response).isEmpty()) {
            // Returns an empty SoapObject without the reply's child elements, whereas ksoap2 fills
            // in its properties.
            return new SoapObject(response.getNamespace(), response.getName());
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < response.getChildCount(); i++) {
            text.append(response.isText(i) ? response.getText(i) : "");
        }
        return new SoapPrimitive(text.toString());
    }

    private static ArrayList<Element> elements(Node node) {
        ArrayList<Element> elements = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getType(i) == Node.ELEMENT) {
                elements.add(node.getElement(i));
            }
        }
        return elements;
    }
}
