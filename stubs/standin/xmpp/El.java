/*
 * Stand-in for the app's chat server (part of the XMPP external component in this package):
 * a small XML element tree read from and written to the component stream.
 */
package standin.xmpp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Holds an element as name, namespace, attributes in insertion order, a child list and one text
 * string, which is less than an XML DOM keeps. Text between child elements is joined into one
 * string and trimmed when the element has children. toXml writes an xmlns only where the namespace
 * differs from the parent's and declares no prefixes, so an attribute read as prefix:name is
 * written back with its prefix undeclared.
 */
final class El {
    final String name;
    final String ns;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<El> children = new ArrayList<>();
    String text = "";

    El(String name, String ns) {
        this.name = name;
        this.ns = ns;
    }

    El attr(String key, String value) {
        if (value != null) {
            attrs.put(key, value);
        }
        return this;
    }

    String attr(String key) {
        return attrs.get(key);
    }

    El add(El child) {
        children.add(child);
        return this;
    }

    /** Adds a child element in this element's namespace and returns the child. */
    El child(String childName) {
        El c = new El(childName, ns);
        children.add(c);
        return c;
    }

    El text(String t) {
        text = (t == null) ? "" : t;
        return this;
    }

    El first(String childName) {
        for (El c : children) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }

    El first(String childName, String childNs) {
        for (El c : children) {
            if (c.name.equals(childName) && c.ns.equals(childNs)) {
                return c;
            }
        }
        return null;
    }

    List<El> all(String childName) {
        List<El> r = new ArrayList<>();
        for (El c : children) {
            if (c.name.equals(childName)) {
                r.add(c);
            }
        }
        return r;
    }

    String childText(String childName) {
        El c = first(childName);
        return (c == null) ? null : c.text;
    }

    El copy() {
        El e = new El(name, ns);
        e.attrs.putAll(attrs);
        e.text = text;
        for (El c : children) {
            e.children.add(c.copy());
        }
        return e;
    }

    String toXml() {
        StringBuilder sb = new StringBuilder();
        write(sb, null);
        return sb.toString();
    }

    private void write(StringBuilder sb, String parentNs) {
        sb.append('<').append(name);
        if (!ns.equals(parentNs)) {
            sb.append(" xmlns='").append(esc(ns)).append('\'');
        }
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            sb.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append('\'');
        }
        if (children.isEmpty() && text.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>').append(esc(text));
        for (El c : children) {
            c.write(sb, ns);
        }
        sb.append("</").append(name).append('>');
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    /** Reads the element the reader stands on (a START_ELEMENT) up to its end tag. */
    static El read(XMLStreamReader r) throws XMLStreamException {
        String ns = r.getNamespaceURI();
        El e = new El(r.getLocalName(), ns == null ? "" : ns);
        for (int i = 0; i < r.getAttributeCount(); i++) {
            String prefix = r.getAttributePrefix(i);
            String key = (prefix == null || prefix.isEmpty()) ? r.getAttributeLocalName(i) : prefix + ":" + r.getAttributeLocalName(i);
            e.attrs.put(key, r.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        while (true) {
            int ev = r.next();
            if (ev == XMLStreamConstants.START_ELEMENT) {
                e.children.add(read(r));
            } else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA) {
                text.append(r.getText());
            } else if (ev == XMLStreamConstants.END_ELEMENT) {
                e.text = e.children.isEmpty() ? text.toString() : text.toString().trim();
                return e;
            }
        }
    }
}
