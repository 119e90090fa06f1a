/*
 * Turns an incoming disco#items query into a DalDiscoverItems by pulling parser events until the
 * closing query tag. The attributes of each item are captured on its start tag, and the Item is
 * built and added on its end tag. A nested set element goes to the RSM provider. If that parse
 * fails, the error is logged only in debug builds and the RSM set stays null.
 */
package com.ixvaza.android.xmpp;

import android.util.Log;

import com.ixvaza.android.DalApplication;

import java.io.IOException;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.ParserUtils;
import org.jivesoftware.smackx.rsm.provider.RSMSetProvider;
import org.jxmpp.jid.Jid;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DalDiscoverItemsProvider extends IQProvider<DalDiscoverItems>
{
   @Override
   public DalDiscoverItems parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException
   {
      DalDiscoverItems discoverItems = new DalDiscoverItems();
      discoverItems.setNode(parser.getAttributeValue("", "node"));

      boolean done = false;
      // These locals carry values from an item start tag to its end tag, and every item start tag
      // overwrites all five of them. Any attribute that is absent comes back as null, not as the
      // empty default.
      String name = "";
      String version = "";
      String node = "";
      String action = "";
      Jid jid = null;

      while (!done)
      {
         int eventType = parser.next();
         if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName()))
         {
            jid = ParserUtils.getJidAttribute(parser);
            name = parser.getAttributeValue("", "name");
            version = parser.getAttributeValue("", "version");
            node = parser.getAttributeValue("", "node");
            action = parser.getAttributeValue("", "action");
         }
         else if (eventType == XmlPullParser.END_TAG && "item".equals(parser.getName()))
         {
            // Building the item on the end tag still works for a self-closing item, because the
            // pull parser reports a START_TAG and then an END_TAG for it.
            DalDiscoverItems.Item item = new DalDiscoverItems.Item(jid);
            item.setName(name);
            item.setVersion(version);
            item.setNode(node);
            item.setAction(action);
            discoverItems.addItem(item);
         }
         else if (eventType == XmlPullParser.START_TAG && "set".equals(parser.getName()))
         {
            try
            {
               // The provider reads the whole set subtree, so its child elements are never seen by
               // this loop.
               discoverItems.setRsmSet(RSMSetProvider.INSTANCE.parse(parser));
            }
            catch (Exception exc)
            {
               if (DalApplication.DEBUG)
               {
                  Log.d("TAGG", "Exception parsing RSMSet: " + exc.toString());
               }
            }
         }
         else if (eventType == XmlPullParser.END_TAG && "query".equals(parser.getName()))
         {
            // Only a query end tag stops the loop, so items and set elements at any depth inside
            // the query are collected.
            done = true;
         }
      }
      return discoverItems;
   }
}
