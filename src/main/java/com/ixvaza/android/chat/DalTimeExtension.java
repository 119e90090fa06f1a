/*
 * Models a self-closing time element in the urn:dingaling:server-time namespace carrying one stamp
 * attribute; toXML writes it, and the nested Provider rebuilds an instance from a parsed element's
 * stamp attribute.
 */
package com.ixvaza.android.chat;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class DalTimeExtension implements ExtensionElement {
	private String stamp;
	
	public DalTimeExtension(String stamp) {
		this.stamp = stamp;
	}
	
	public String getStamp() {
		return stamp;
	}

	@Override
	public XmlStringBuilder toXML(String enclosingNamespace) {
		XmlStringBuilder xml = new XmlStringBuilder(this, enclosingNamespace);
		xml.attribute("stamp", stamp);
		xml.closeEmptyElement();
		return xml;
	}

	@Override
	public String getNamespace() {
		return "urn:dingaling:server-time";
	}

	@Override
	public String getElementName() {
		return "time";
	}
	
	public static class Provider extends EmbeddedExtensionProvider<DalTimeExtension> {
		@Override
		protected DalTimeExtension createReturnExtension(String elementName, String namespace,
				Map<String, String> attributes,
				List<? extends ExtensionElement> content) {
			// A missing stamp attribute gives an instance whose getStamp returns null; the stamp
			// string is stored as is, with no parsing.
			return new DalTimeExtension(attributes.get("stamp"));
		}
	}
	
}
