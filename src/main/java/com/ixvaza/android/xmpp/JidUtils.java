package com.ixvaza.android.xmpp;

import org.jxmpp.jid.Jid;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Part;

/**
 * Null-tolerant helpers for reading the parts of a jid.
 */
public class JidUtils
{
   /** Return TRUE if the localparts of two furnished jids are equal. */
   public static boolean equalLocalparts(Jid ja, Jid jb)
   {
      boolean equal = false;
      // Returns false when either jid or either localpart is null, so two domain-only jids never
      // count as equal here.
      if ((ja != null) && (jb != null))
      {
         Localpart localparta = ja.getLocalpartOrNull();
         Localpart localpartb = jb.getLocalpartOrNull();
         if ((localparta != null) && (localpartb != null))
         {
            equal = localparta.equals(localpartb);
         }
      }
      return equal;
   }

   /** Return this jid object's localpart as a string.. or NULL if it has none. */
   public static String getLocalpartString(Jid jid)
   {
      String localpartStr = null;
      // A null jid gives null, the same result as a jid with no localpart.
      if (jid != null)
      {
         Localpart localpart = jid.getLocalpartOrNull();
         if (localpart != null)
         {
            localpartStr = localpart.toString();
         }
      }
      return localpartStr;
   }

   /** Return this jid object's resource part as a string.. or NULL if it has none. */
   public static String getResourceString(Jid jid)
   {
      // A null jid gives null, the same result as a bare jid.
      String resourceStr = null;
      if (jid != null)
      {
         Part resourcepart = jid.getResourceOrNull();
         if (resourcepart != null)
         {
            resourceStr = resourcepart.toString();
         }
      }
      return resourceStr;
   }
}
