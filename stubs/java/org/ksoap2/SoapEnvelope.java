// Small working replacement for the kSOAP2 client: a SOAP 1.1 envelope that writes its request
// body as XML and parses the reply's <Body> with org.w3c.dom.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The request body set by the caller; the first element inside the reply's Body (or a SoapFault). */
    public Object bodyOut, bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    /** The complete request document that the transport POSTs. */
    public String toXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"")
                .append(" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"")
                .append(" xmlns:v=\"").append(ENV).append("\"><v:Header /><v:Body>");
        writeBody(sb);
        return sb.append("</v:Body></v:Envelope>").toString();
    }

    protected void writeBody(StringBuilder sb) {
        if (bodyOut != null) sb.append(escape(bodyOut.toString()));
    }

    /** Reads a reply document; a soap:Fault becomes a SoapFault in bodyIn. */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            root = f.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlPullParserException("Unreadable SOAP reply: " + e.getMessage());
        }
        Element body = firstChild(root, "Body");
        if (!ENV.equals(root.getNamespaceURI()) || !"Envelope".equals(root.getLocalName()) || body == null)
            throw new XmlPullParserException("Reply is not a SOAP 1.1 envelope");
        Element first = firstChild(body, null);
        if (first != null && "Fault".equals(first.getLocalName()) && ENV.equals(first.getNamespaceURI())) {
            bodyIn = new SoapFault(text(firstChild(first, "faultcode")), text(firstChild(first, "faultstring")));
        } else {
            bodyIn = first;
        }
    }

    /** First element child of parent, optionally with the given local name. */
    public static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        }
        return null;
    }

    private static String text(Element e) {
        return e == null ? null : e.getTextContent();
    }

    public static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
