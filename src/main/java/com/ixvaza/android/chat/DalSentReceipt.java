/*
 * Models a self-closing received element in the urn:dingaling:send-receipts namespace that carries
 * id and stamp attributes. toXML writes that element, and the nested Provider turns a parsed
 * element back into an instance by reading the same two attribute names.
 */
package com.ixvaza.android.chat;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class DalSentReceipt implements ExtensionElement {
	
	private String id;
	private String stamp;
	
	public DalSentReceipt(String id, String stamp) {
		this.id=id;
		this.stamp=stamp;
	}

	public String getId() {
		return id;
	}

	public String getStamp() {
		return stamp;
	}

	@Override
	public XmlStringBuilder toXML(String enclosingNameSpace) {
		XmlStringBuilder xml = new XmlStringBuilder(this, enclosingNameSpace);
		xml.attribute("id", id);
		xml.attribute("stamp", stamp);
		// No child content is written, so the element closes itself right after the attributes.
		xml.closeEmptyElement();
		return xml;
	}

	@Override
	public String getNamespace() {
		return "urn:dingaling:send-receipts";
	}

	@Override
	public String getElementName() {
		return "received";
	}
	
	public static class Provider extends EmbeddedExtensionProvider<DalSentReceipt> {
		@Override
		protected DalSentReceipt createReturnExtension(String elementName, String namespace,
				Map<String, String> attributes,
				List<? extends ExtensionElement> content) {
			// An absent attribute yields null from the map, so the matching getter returns null.
			return new DalSentReceipt(attributes.get("id"), attributes.get("stamp"));
		}
	}
	
}
