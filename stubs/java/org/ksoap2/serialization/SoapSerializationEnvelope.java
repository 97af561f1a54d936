// Small working replacement for the kSOAP2 client: writes a SoapObject request as the SOAP body
// and hands back the text of the reply's <METHODResult> element.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** .NET style: parameters are qualified with the method's namespace (default xmlns). */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The text of the first element inside the response element, or null if it is absent or nil. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
        if (!(bodyIn instanceof Element)) return null;
        Element result = firstChild((Element) bodyIn, null);
        if (result == null || "true".equals(result.getAttributeNS(XSI, "nil"))) return null;
        return result.getTextContent();
    }

    @Override
    protected void writeBody(StringBuilder sb) {
        if (!(bodyOut instanceof SoapObject)) {
            super.writeBody(sb);
            return;
        }
        SoapObject o = (SoapObject) bodyOut;
        String ns = escape(o.namespace == null ? "" : o.namespace);
        String tag = dotNet ? o.name : "n0:" + o.name;
        sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(ns)
                .append("\" id=\"o0\" c:root=\"1\">");
        for (PropertyInfo p : o.properties) {
            sb.append('<').append(p.name);
            if (p.value == null) {
                sb.append(" i:nil=\"true\" />");
                continue;
            }
            String type = xsdType(p.type != null ? p.type : p.value.getClass());
            if (type != null) sb.append(" i:type=\"d:").append(type).append('"');
            sb.append('>').append(escape(p.value.toString())).append("</").append(p.name).append('>');
        }
        sb.append("</").append(tag).append('>');
    }

    private static String xsdType(Object type) {
        if (type == String.class) return "string";
        if (type == Integer.class || type == int.class) return "int";
        if (type == Long.class || type == long.class) return "long";
        if (type == Boolean.class || type == boolean.class) return "boolean";
        return null;
    }
}
