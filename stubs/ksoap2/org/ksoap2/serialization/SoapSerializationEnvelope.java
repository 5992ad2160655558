// Small stand-in for the ksoap2-android SOAP client (called members only).
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    /**
     * Never read in this stub. In ksoap2 this flag leaves out xsi:type attributes, which write
     * here never adds anyway.
     */
    public boolean implicitTypes;

    private final Map<String, Class<?>> mappings = new HashMap<String, Class<?>>();
    private Object bodyOut;
    private Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The mapping is only stored. parse still builds SoapObject and SoapPrimitive values, whereas
     * ksoap2 creates the mapped class for a matching element.
     */
    public void addMapping(String namespace, String name, Class<?> clazz) {
        mappings.put(namespace + "|" + name, clazz);
    }

    /** The first child of the body's response element: a SoapObject or a SoapPrimitive (null if none). */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        // When there are several children this stub still returns only the first, whereas recent
        // ksoap2 versions return a Vector of all of them.
        if (bodyIn instanceof SoapObject && ((SoapObject) bodyIn).getPropertyCount() > 0) {
            return ((SoapObject) bodyIn).getProperty(0);
        }
        return null;
    }

    @Override
    public void write(Writer out) throws IOException {
        if (!(bodyOut instanceof SoapObject)) {
            throw new IOException("no output SoapObject set");
        }
        SoapObject request = (SoapObject) bodyOut;
        String ns = request.getNamespace() == null ? "" : request.getNamespace();
        String tag = dotNet ? request.getName() : "n0:" + request.getName();
        String nsAttr = dotNet ? " xmlns=\"" : " xmlns:n0=\"";
        out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.write("<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>");
        out.write("<" + tag + nsAttr + escape(ns) + "\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.getPropertyName(i);
            Object value = request.getProperty(i);
            out.write("<" + name + ">" + escape(value == null ? "" : String.valueOf(value)) + "</" + name + ">");
        }
        out.write("</" + tag + "></soap:Body></soap:Envelope>");
        out.flush();
    }

    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (ENV.equals(parser.getNamespace()) && "Body".equals(parser.getName())) {
                if (parser.nextTag() == XmlPullParser.START_TAG) {
                    Object content = readElement(parser);
                    bodyIn = isFault(content) ? fault((SoapObject) content) : content;
                    skipToEnd(parser);
                }
            } else {
                readElement(parser);
            }
        }
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
    }

    /** Reads the element at the current START_TAG up to its END_TAG. */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                object.addProperty(parser.getName(), readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
        if (object.getPropertyCount() > 0) {
            return object;
        }
        return new SoapPrimitive(object.getNamespace(), object.getName(), text.toString());
    }

    /** Skips the rest of the current element (the Body's remaining children). */
    private static void skipToEnd(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            readElement(parser);
        }
    }

    private static boolean isFault(Object content) {
        if (content instanceof SoapObject) {
            SoapObject object = (SoapObject) content;
            return ENV.equals(object.getNamespace()) && "Fault".equals(object.getName());
        }
        return false;
    }

    private static SoapFault fault(SoapObject fault) {
        for (int i = 0; i < fault.getPropertyCount(); i++) {
            if ("faultstring".equals(fault.getPropertyName(i))) {
                return new SoapFault(String.valueOf(fault.getProperty(i)));
            }
        }
        return new SoapFault("SOAP fault");
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
