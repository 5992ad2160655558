// Small stand-in for the ksoap2-android SOAP client (called members only).
package org.ksoap2;

import java.io.IOException;
import java.io.Writer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    protected final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** Writes the whole request envelope (used by the transport). */
    public abstract void write(Writer out) throws IOException;

    /** Reads the whole response envelope from a namespace-aware parser (used by the transport). */
    public abstract void parse(XmlPullParser parser) throws IOException, XmlPullParserException;
}
