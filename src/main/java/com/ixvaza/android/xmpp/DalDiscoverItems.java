/*
 * Builds the service-discovery items query IQ, a query element in the disco#items namespace, from
 * an optional node, an ordered list of items and an optional result-set-management set. Each Item
 * has a required jid and optional name, version, node and action attributes, and writes itself as
 * an empty item element. getIQChildElementBuilder writes the node attribute, then every item, then
 * the RSM set.
 */
package com.ixvaza.android.xmpp;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.rsm.packet.RSMSet;
import org.jxmpp.jid.Jid;

public class DalDiscoverItems extends IQ
{
   /**
    * Items keep the order they were added in and are written in that order; outside code reads
    * them only through the unmodifiable view returned by getItems.
    */
   private final List<Item> mItems = new LinkedList<Item>();
   private String mNode;
   private RSMSet mRsmSet;

   public static class Item
   {
      private String mName;
      private String mNode;
      private final Jid mJid;
      private String mVersion;
      private String mAction;

      public Jid getJid()
      {
         return mJid;
      }

      public String getVersion()
      {
         return mVersion;
      }

      public void setAction(String action)
      {
         mAction = action;
      }

      public void setName(String name)
      {
         mName = name;
      }

      public void setNode(String node)
      {
         mNode = node;
      }

      public void setVersion(String version)
      {
         mVersion = version;
      }

      public Item(Jid jid) { mJid = jid; }

      public XmlStringBuilder toXml()
      {
         XmlStringBuilder xml = new XmlStringBuilder();
         xml.halfOpenElement("item");
         // jid goes through attribute rather than optAttribute, so the item always gets a jid
         // attribute, while the other four are left out when null.
         xml.attribute("jid", mJid);
         xml.optAttribute("name", mName);
         xml.optAttribute("version", mVersion);
         xml.optAttribute("node", mNode);
         xml.optAttribute("action", mAction);
         xml.closeEmptyElement();
         return xml;
      }
   }

   @Override
   protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQ.IQChildElementXmlStringBuilder xml)
   {
      xml.optAttribute("node", getNode());
      // The query start tag has to be closed here, after its node attribute and before any child
      // elements are appended.
      xml.rightAngleBracket();

      for (Item item : mItems)
      {
         xml.append(item.toXml());
      }

      if (mRsmSet != null)
      {
         // The RSM set is appended after all items, so it is the last child of the query element.
         xml.append(mRsmSet.toXML(null));
      }
      return xml;
   }

   public void addItem(Item item)
   {
      mItems.add(item);
   }

   public List<Item> getItems()
   {
      return Collections.unmodifiableList(mItems);
   }

   public String getNode()
   {
      return mNode;
   }

   public RSMSet getRsmSet()
   {
      return mRsmSet;
   }

   public void setNode(String node)
   {
      mNode = node;
   }

   public void setRsmSet(RSMSet rsmSet)
   {
      mRsmSet = rsmSet;
   }

   public DalDiscoverItems()
   {
      super("query", "http://jabber.org/protocol/disco#items");
   }
}
