package com.ixvaza.android.xmpp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.chat.ChatConnectionState;
import com.ixvaza.android.chat.DalChatManager;
import com.ixvaza.android.chat.DalSentReceipt;
import com.ixvaza.android.chat.DalTimeExtension;
import com.ixvaza.android.chat.rooms.ChatRoomManager;
import com.ixvaza.android.contacts.ContactManager;
import com.ixvaza.android.contacts.DalContact;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.settings.SettingsPreferences;
import com.ixvaza.android.sip.DalService;
import com.ixvaza.android.util.PermissionUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.dns.dnsjava.DNSJavaResolver;
import org.jivesoftware.smack.util.dns.minidns.MiniDnsResolver;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Process-wide owner of the single XMPP TCP connection. The listener callbacks mostly log;
 * authenticated() also resends presence after a resumed session.
 */
public class XmppManager implements ConnectionListener, ReconnectionListener
{
   private final String logTag;

   /**
    * Only the application context is stored (see getInstance), so this static field does not hold
    * on to an activity.
    */
   @SuppressLint("StaticFieldLeak")
   private static XmppManager instance = null;
   private static boolean initialized = false;
   /**
    * Static so that a fresh instance created after asyncDisconnect still compares against the last
    * address seen.
    */
   private static String lastIpAddress = null;
   private static final Object initLock = new Object();

   private Context context;

   private XMPPTCPConnection connection;

   /**
    * Read and written under this instance's lock in runCheckConnection, so only one connection
    * check runs at a time.
    */
   private boolean checkingConnection;
   private Thread checkThread;


   /**
    * Get the XmppManager singleton instance; create it if we haven't yet done so
    *
    * @param c Context to use when constructing the instance
    */
   public static synchronized XmppManager getInstance(Context c)
   {
      if (instance == null)
      {
         instance = new XmppManager(c.getApplicationContext());
      }
      return instance;
   }

   /**
    * Disconnects the current connection object.
    */
   public void asyncDisconnect()
   {
      // Crude, but just null out the instance so getInstance returns a different instance next time.
      instance = null;

      // If the connection thread is still alive somehow, interrupt it.
      if (checkingConnection)
      {
         // Interrupting stops the connect retries early, and runCheckConnection then disconnects
         // any connection it had just set up.
         if ((checkThread != null) && (checkThread.isAlive()))
         {
            if (DalApplication.DEBUG) Log.d(logTag, "asyncDisconnect() about to interrupt mCheckConnectionThread " + checkThread);
            checkThread.interrupt();
         }
      }

      // Runs off the caller's thread because disconnectWithTimeout blocks for a fixed 10 seconds.
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            disconnectWithTimeout();
         }
      }).start();
   }

   /**
    * Always waits the full 10 seconds, even if disconnect finishes sooner. A hung disconnect
    * thread is left running and keeps holding this instance's lock.
    */
   private void disconnectWithTimeout() {
      // To soften an issue where connection.disconnect() sometimes hangs,
      // let's wrap it in a thread to timeout the disconnect.
      Thread disconnectThread = new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            disconnect();
         }
      });
      disconnectThread.start();

      try
      {
         // Wait a while to allow disconnect to complete. We do not want bound or hung threads here.
         Thread.sleep(10 * (int)DateUtils.SECOND_IN_MILLIS);

         // Did Disconnect hang?
         if (disconnectThread.isAlive())
         {
            // We cannot make the disconnectThread stop here.
            if (DalApplication.DEBUG) Log.d(logTag, "Disconnect attempt hung for over 10 seconds. Not waiting for it any longer.");
         }
      }
      catch (InterruptedException e)
      {
         // Eat this.
      }
   }

   /** Async update to let the XMPP server know what our presence is. */
   public void asyncSendPresence(final Presence presence, final boolean okToDiscard)
   {
      // The connection field is read when the thread runs, not when this method is called.
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            sendPresence(connection, presence, okToDiscard);
         }
      }).start();
   }

   /**
    * Remove the specified contact from our roster.
    */
   public boolean removeContact(String contact)
   {
      boolean removed = false;

      // Is the xmpp manager online, and authenticated?
      if ((connection != null) && connection.isConnected() && connection.isAuthenticated())
      {
         // With no account, getUserJid returns an empty string. bareFrom then throws, which is
         // logged, and false is returned.
         String xmppContact = getUserJid(contact);

         Roster roster = Roster.getInstanceFor(connection);

         // Try to remove the contact. If it fails, we'll log an exception but keep on going
         try
         {
            // Do we have this contact in our roster?
            BareJid contactJid = JidCreate.bareFrom(xmppContact);
            if (roster.contains(contactJid))
            {
               // Remove this user.
               RosterEntry rosterEntry = roster.getEntry(contactJid);
               roster.removeEntry(rosterEntry);
               // True only when the entry existed and removeEntry did not throw.
               removed = true;
            }
         }
         catch (Exception exc)
         {
            if (DalApplication.DEBUG) Log.d(logTag, "Exception removing " + xmppContact + " from roster. " + exc.toString());
         }
      }
      return removed;
   }

   /**
    * Instruct the XMPP thread to check the connection, and update our xmpp connection object.
    *
    * @param acc The current DalAccount
    * @param updateRoster Update the roster once connected?
    */
   public synchronized void connect(DalAccount acc, boolean updateRoster)
   {
      // If we don't have an account, log that fact and bail immediately.
      if (!acc.isValid())
      {
         if (DalApplication.DEBUG) Log.d(logTag, "connect() Empty account specified. No connection attempt performed.");
         return;
      }

      // If we're not currently attempting a connection then kick off a thread to do so.
      if (!checkingConnection)
      {
         checkThread = new Thread(new Runnable()
         {
            @Override
            public void run()
            {
               runCheckConnection(acc, updateRoster);
            }
         });
         checkThread.start();
      }
      else
      {
         if (DalApplication.DEBUG) Log.d(logTag, "connect() attempt requested, but mCheckingConnection is true.");
      }
   }

   /**
    * Clears all entries out of the roster.
    * Note: This doesn't generally happen quickly, so this function is designed to return immediately, and any effect will be applied asynchronously when possible.
    */
   public void clearRoster()
   {
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            // Is the xmpp manager online, and authenticated?
            if ((connection != null) && connection.isConnected() && connection.isAuthenticated())
            {
               Roster roster = Roster.getInstanceFor(connection);

               // Loop through each entry in our roster.
               for (RosterEntry rosterEntry : roster.getEntries())
               {
                  try
                  {
                     // Remove the entry.
                     roster.removeEntry(rosterEntry);
                  }
                  catch (Exception exc)
                  {
                     if (DalApplication.DEBUG) Log.d(logTag, "Exception clearing entry " + rosterEntry.toString() + " from roster. " + exc.toString());
                  }
               }
            }
         }

      }).start();
   }

   /**
    * Add the contact information to your contact list.
    * @param contact   phone number
    * @param userJid The contact's JID; built from the contact if empty
    * @param friendlyName The contact friendly name
    * @return Flag indicating if the roster entry was added
    */
   public boolean addContact(String contact, String userJid, String friendlyName)
   {
      boolean added = false;
      boolean hasPrefix = DalContact.hasExternalPrefix(contact);
      // Contacts with an external prefix are never added. False is returned without touching the
      // roster.
      if (hasPrefix)
      {
         return false;
      }
      // Is the xmpp manager online, and authenticated?
      if ((connection != null) && connection.isConnected() && connection.isAuthenticated())
      {
         // An explicit userJid wins. Otherwise the jid is built from the contact and the account
         // domain.
         String xmppContact = (userJid == null || userJid.length() == 0) ? getUserJid(contact) : userJid ;
         Roster roster = Roster.getInstanceFor(connection);
         try
         {
            // Created with no groups.
            roster.createEntry(JidCreate.bareFrom(xmppContact), friendlyName, null);
            added = true;
         }
         catch (Exception exc)
         {
            if (DalApplication.DEBUG) Log.d(logTag, "Exception adding " + xmppContact + " to roster. " + exc.toString());
         }
      }
      return added;
   }

   /** Test helper: logs the connection state around a connect attempt. */
   public synchronized void asyncTest()
   {
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            if (connection != null)
            {
               if (DalApplication.DEBUG) Log.d(logTag, "asyncTest() (before) - connected: " + connection.isConnected() + " | authenticated: " + connection.isAuthenticated());
               if (DalApplication.DEBUG) Log.d(logTag, "asyncTest() *** mConnection.connect()");
               try
               {
                  connection.connect();
               }
               catch (Exception exc)
               {
                  if (DalApplication.DEBUG) Log.d(logTag, "asyncTest() *** mConnection.connect() exception");
               }
               if (DalApplication.DEBUG) Log.d(logTag, "asyncTest() (after) - connected: " + connection.isConnected() + " | authenticated: " + connection.isAuthenticated());
            }
         }
      }).start();
   }

   /** Get the user's bare JID, or an empty string if it cannot be built. */
   private String getUserJid(String localpart)
   {
      DalSessionManager sessionmgr = DalSessionManager.getInstance(context);
      DalAccount acc = sessionmgr.getAccount();
      return (acc != null) ? (localpart + '@' + acc.getDomain()) : "";
   }

   @Override
   public void reconnectionFailed(Exception ex)
   {
      if (DalApplication.DEBUG) Log.d(logTag, "ConnectionListener: reconnectionFailed()");
   }

   @Override
   public void connectionClosedOnError(Exception ex)
   {
      if (DalApplication.DEBUG) Log.d(logTag, "ConnectionListener: connectionClosedOnError() " + Thread.currentThread() + " " + this.toString());
   }

   @Override
   public void connectionClosed()
   {
      if (DalApplication.DEBUG) Log.d(logTag, "ConnectionListener: reconnectionSuccessful()");

      // Lets the shared chat state react to a clean close.
      ChatConnectionState.refresh();
   }

   /** Called when the connection is established. */
   @Override
   public void connected(XMPPConnection conn)
   {
      if (DalApplication.DEBUG) Log.d(logTag, "ConnectionListener: connected() - connection: " + conn);
   }

   /** Called when the connection has been authenticated. */
   @Override
   public void authenticated(XMPPConnection conn, boolean resumed)
   {
      if (DalApplication.DEBUG) Log.d(logTag, "ConnectionListener: authenticated() - connection: " + conn.toString() + " resumed: " + resumed + " " + Thread.currentThread());

      // If we re-authenticated using a previous session, send our presence again.
      if (resumed)
      {
         // Sent with first set to true, which turns off discarding, so a resumed session
         // re-announces presence even if it matches the last one sent.
         updatePresence(conn, true);
      }
   }

   /** Called during an automatic reconnect with the seconds left until the next attempt. */
   @Override
   public void reconnectingIn(int seconds)
   {
      if (DalApplication.DEBUG) Log.d(logTag, "ReconnectionListener: reconnectingIn() - " + seconds + " seconds " + Thread.currentThread() + " " + this.toString());
   }

   /**
    * Constructor
    * @param c Context
    */
   private XmppManager(Context c)
   {
      context = c;
      connection = null;
      checkingConnection = false;
      // The hash in the tag separates log lines from successive instances created after
      // asyncDisconnect.
      logTag = XmppManager.class.getSimpleName() + " (" + Integer.toHexString(this.hashCode()) + ")";
   }

   /**
    * Get the local device's IP address.
    * @return The IP address
    */
   private String getLocalIpAddress()
   {
      try
      {
         for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
         {
            NetworkInterface networkInterface = en.nextElement();

            for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();)
            {
               InetAddress inetAddress = enumIpAddr.nextElement();
               // Returns the first non-loopback address in enumeration order, which may be IPv6.
               // Returns null when none is found or the lookup fails.
               if (!inetAddress.isLoopbackAddress())
               {
                  String foundIp = inetAddress.getHostAddress();
                  if (DalApplication.DEBUG) Log.d(logTag, "***** IP="+ foundIp);
                  return foundIp;
               }
            }
         }
      }
      catch (SocketException exc)
      {
         Log.e(logTag, exc.toString());
      }
      return null;
   }

   /** Post XMPP presence packet to the server. Please ensure this runs asynchronously to prevent blocking.
    * @param conn Connection instance
    * @param presence The new presence to send
    * @param okToDiscard Flag indicating if it's okay to discard the presence if it is the same as the last one sent.
    */
   private synchronized void sendPresence(final XMPPConnection conn, final Presence presence, final boolean okToDiscard)
   {
      // Synchronized so that concurrent sends check and update mLastPresence one at a time.
      boolean sendIt = false;

      if (DalApplication.DEBUG)
      {
         String msg = "Request made to send presence: \"" + presence + "\" Last presence sent: \"" + mLastPresence + "\" " + (okToDiscard ? "Cancelling if they match." : "Sending even if they match.");
         Log.d(logTag, msg);
      }

      // Is XMPP online?
      if ((conn == null) || !conn.isConnected() || !conn.isAuthenticated())
      {
         // Not online, do not send presence.
         sendIt = false;
      }

      // There are two cases: 1) okToDiscard is false (always send it) and 2) we have no prior presence sent and need to send one no matter what.
      else if ((!okToDiscard) || (mLastPresence == null))
      {
         // Send presence regardless of whether it is the same as the last one sent.
         sendIt = true;
      }

      // okToDiscard is true, and this is not the first presence, so only bother if it is different from the last presence sent.
      else if ((presence.getType() != mLastPresence.getType()) || (presence.getMode() != mLastPresence.getMode()))
      {
         sendIt = true;
      }

      if (sendIt)
      {
         try
         {
            final EntityFullJid fullJid = conn.getUser();
            // The from address is set to the connection's current full jid before sending.
            presence.setFrom(fullJid);

            if (DalApplication.DEBUG) Log.d(logTag, "Sending presence packet: " + presence);
            conn.sendStanza(presence);
            // Updated only after a send that did not throw, so a failed presence is not treated as
            // already sent.
            mLastPresence = presence;
         }
         catch (Exception exc)
         {
            // Eat this.
         }
      }
   }

   /**
    * Guarded by sendPresence's lock.
    */
   private Presence mLastPresence;

   /** Initialize the Smack XMPP library if we haven't already done so. The library only has to be initialized once ever per process instance. */
   private static void initSmack(Context c)
   {
      // Static lock, because initialization is per process and not per instance.
      synchronized (initLock)
      {
         // If we've already initialized smack once per process life, then we don't need to do it again.
         if (initialized)
         {
            if (DalApplication.DEBUG) Log.d("DalXmpp", "Smack already initialized.");
            return;
         }
         long startTime = System.currentTimeMillis();

         // Disable undesired smack classes here.
         String disabledclasses = "org.jivesoftware.smack.util.dns.javax.JavaxResolver," +
               "org.jivesoftware.smackx.hoxt.HOXTManager," +
               "org.jivesoftware.smackx.iot.data.IoTDataManager," +
               "org.jivesoftware.smackx.iot.discovery.IoTDiscoveryManager," +
               "org.jivesoftware.smackx.iot.provisioning.IoTProvisioningManager," +
               "org.jivesoftware.smackx.httpfileupload.HttpFileUploadManager," +
               "org.jivesoftware.smackx.eme.ExplicitMessageEncryptionManager," +
               "org.jivesoftware.smackx.sid.StableUniqueStanzaIdManager," +
               "org.jivesoftware.smack.legacy.LegacyInitializer," +
               "org.jivesoftware.smack.sasl.javax.SASLJavaXSmackInitializer," +
               "org.jivesoftware.smack.java7.Java7SmackInitializer," +
               "org.jivesoftware.smackx.omemo.OmemoInitializer," +
               "org.jivesoftware.smackx.muc.MultiUserChatManager," +
               "org.jivesoftware.smackx.muc.bookmarkautojoin.MucBookmarkAutojoinManager," +
               "org.jivesoftware.smackx.iqlast.LastActivityManager," +
               "org.jivesoftware.smackx.xdata.XDataManager," +
               "org.jivesoftware.smackx.xdatalayout.XDataLayoutManager," +
               "org.jivesoftware.smackx.xdatavalidation.XDataValidationManager," +
               "org.jivesoftware.smackx.receipts.DeliveryReceiptManager," +
               "org.jivesoftware.smackx.iqversion.VersionManager";

         // Set before SmackConfiguration is first used below, so Smack's startup sees this list.
         System.setProperty("smack.disabledClasses", disabledclasses);
         String disabledclasses2 = System.getProperty("smack.disabledClasses");
         if (DalApplication.DEBUG) Log.d("DalXmpp", "smack.disabledClasses => " + disabledclasses2);

         System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.JulDebugger");
         System.setProperty("smack.debugEnabled", "true");
         SmackConfiguration.DEBUG = true;
         String smackver = SmackConfiguration.getVersion();
         if (DalApplication.DEBUG) Log.d("DalXmpp", "Smack version: " + smackver);

         // These defaults apply to connections created later. Resumption is what lets
         // authenticated() report resumed as true.
         XMPPTCPConnection.setUseStreamManagementDefault(true);
         XMPPTCPConnection.setUseStreamManagementResumptionDefault(true);

         // 10 * 1000 ms gives a 10 second reply timeout.
         SmackConfiguration.setDefaultReplyTimeout(10 * (int)DateUtils.SECOND_IN_MILLIS);

         // Use the Android MiniDnsResolver if running on API 26 (Android 8) or higher (only if its targetsdk is at least 26).
         // Otherwise use DNSJavaResolver
         if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (PermissionUtil.getTargetSdkVersion(c) >= Build.VERSION_CODES.O))
         {
            DNSUtil.setDNSResolver(MiniDnsResolver.getInstance());
         }
         else
         {
            DNSUtil.setDNSResolver(DNSJavaResolver.getInstance());
         }
         if (DalApplication.DEBUG)
         {
            Log.d("DalXmpp", "Using DNS resolver: " + DNSUtil.getDNSResolver());
         }

         // Registers the app's own receipt and server-time extensions under their namespaces.
         ProviderManager.addExtensionProvider("received", "urn:dingaling:send-receipts", new DalSentReceipt.Provider());
         ProviderManager.addExtensionProvider("time", "urn:dingaling:server-time", new DalTimeExtension.Provider());

         // Accept all subscription requests.
         Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);

         // Set only after every step has finished, so a throw partway through leaves this false
         // and the next call runs the whole setup again.
         initialized = true;
         if (DalApplication.DEBUG)
         {
            Log.d("DalXmpp", "Smack initialization time: " + (System.currentTimeMillis() - startTime));
         }
      }
   }

   /**
    * Establish an XMPP connection attempt. If we don't have a connection at all, build one.
    * If we have a connection but it isn't authenticated, then try to authenticate with the configured username and password.
    */
   private XMPPTCPConnection checkConnectionAttempt(XMPPTCPConnection conn, DalAccount acc, boolean updateRoster)
   {
      Boolean reconnect = false;
      boolean newlyConnected = false;

      long startTime = System.currentTimeMillis();

      // Do we need to reconnect? Check to see if our ip address has changed since the last check connection.
      String currentIpAddress = getLocalIpAddress();
      // When no address is found, lastIpAddress is kept and no mismatch is checked.
      if (null != currentIpAddress)
      {
         // Is IP address not a match? If so, disconnect.
         if ((conn != null) && conn.isConnected() && !currentIpAddress.equals(lastIpAddress))
         {
            if (DalApplication.DEBUG) Log.d(logTag, "IP Address Mismatch. " + lastIpAddress + " >>> " + currentIpAddress + " XMPP IsConnected="+ conn.isConnected());
            reconnect = true;
            // Listeners are removed so events from the dropped connection no longer reach this
            // manager or the chat manager. A new connection is then built below.
            conn.disconnect();
            DalChatManager.getInstance(context).removeListeners(conn);
            conn.removeConnectionListener(this);
         }
         // Remember the IP address for next time.
         lastIpAddress = currentIpAddress;
      }

      // Is our connection blank? If so, we need to build one.
      if ((conn == null) || reconnect)
      {
         // Get the connection builder instance.
         XMPPTCPConnectionConfiguration.Builder connBuilder = XMPPTCPConnectionConfiguration.builder();

         String serviceName = acc.getDomain();
         try
         {
            connBuilder.setXmppDomain(serviceName);
         }
         catch (XmppStringprepException exc)
         {
            if (DalApplication.DEBUG) Log.d(logTag, "The supplied realm is not a domain bare JID. " + exc.toString());
            return null;
         }

         // If the "Secure" preference is selected, require TLS. If not, disable TLS all together.
         if (SettingsPreferences.getTlsXmppPref(context))
         {
            if (DalApplication.DEBUG) Log.d(logTag, "TLS is required.");
            connBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
         }
         else
         {
            if (DalApplication.DEBUG) Log.d(logTag, "TLS is disabled.");
            connBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
         }
         // Smack's automatic presence is off. updatePresence sends it after login so the first
         // presence already carries dnd, away or available.
         connBuilder.setSendPresence(false);
         // A given server address (system property "ixvaza.xmpp.host") is used as is, without a DNS lookup.
         if (System.getProperty("ixvaza.xmpp.host") != null) connBuilder.setHostAddressByNameOrIp(System.getProperty("ixvaza.xmpp.host")).setPort(Integer.getInteger("ixvaza.xmpp.port", 5222));

         // Get the stored resource name for this installation, creating it if it does not exist yet.
         SharedPreferences prefs = context.getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);
         // Stored so the resource, and so the full jid, stays the same across restarts of this
         // installation.
         String resourceStr = prefs.getString("xmpp_resource_name_pref_key", null);
         if (resourceStr == null)
         {
            // Six random characters.
            resourceStr = StringUtils.randomString(6);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("xmpp_resource_name_pref_key", resourceStr);
            ed.apply();
         }
         if (DalApplication.DEBUG) Log.d(logTag, "Using resource name: " + resourceStr);
         try
         {
            connBuilder.setResource(resourceStr);
         }
         catch (XmppStringprepException exc) {
            // If there's a problem setting the resource, fall back to a fixed name.
            if (DalApplication.DEBUG) Log.d(logTag, "Invalid resource name, using the default one.");
            try
            {
               // If this fallback also fails, the resource is left unset on the builder.
               connBuilder.setResource("client");
            }
            catch (XmppStringprepException e) {
               // Eat this.
            }

         }

         // Build the connection object.
         if (DalApplication.DEBUG) Log.d(logTag, "Initializing mConnection.");
         conn = new XMPPTCPConnection(connBuilder.build());
         conn.addConnectionListener(this);

         // Advertises jabber:iq:last through service discovery.
         ServiceDiscoveryManager discoMgr = ServiceDiscoveryManager.getInstanceFor(conn);
         discoMgr.addFeature("jabber:iq:last");
         if (DalApplication.DEBUG) Log.d(logTag, "ServiceDiscoveryManager.getInstanceFor(connection).getFeatures() => "+ discoMgr.getFeatures());

         // Chat listeners are attached before connect(), so they are in place when the first
         // stanzas arrive.
         DalChatManager.getInstance(context).addListeners(conn);
      }

      try
      {
         // Disconnected? Then try to connect.
         if (!conn.isConnected())
         {
            // Retry connecting three times.
            final int numOfAttempts = 3;
            // Up to three tries back to back, with no delay between them. Stops at the first
            // success.
            for (int attempt = 1; attempt <= numOfAttempts; attempt++)
            {
               try
               {
                  if (DalApplication.DEBUG) Log.d(logTag, "Attempting to connect to XMPP server.. attempt #" + attempt);
                  conn.connect();
                  newlyConnected = true;
                  break; // If no exception occurred, exit the loop.
               }
               catch (Exception exc)
               {
                  if (DalApplication.DEBUG) Log.d(logTag, "XMPP connect FAIL on attempt " + attempt);
                  // Catching InterruptedException clears the thread's flag. It is restored here
                  // because the check below and runCheckConnection rely on it.
                  if (exc instanceof InterruptedException) Thread.currentThread().interrupt();
                  // Give up right away if this thread has been interrupted.
                  if (Thread.currentThread().isInterrupted())
                  {
                     // The connection is returned unconnected. runCheckConnection sees the
                     // interrupt and skips its retry.
                     return conn;
                  }
               }
            }
         }

         if (conn.isConnected())
         {
            if (DalApplication.DEBUG)
            {
               Log.d(logTag, "Connected to XMPP server. Values reported by connection object => Service Domain: " + conn.getXMPPServiceDomain() + " | Host: " + conn.getHost() + " | Port: " + conn.getPort());
            }
            if (!conn.isAuthenticated())
            {
               // Log in with the stored account info.
               conn.login(acc.getUserName(), acc.getPassword());
            }

            if (conn.isAuthenticated())
            {
               // Share the connection state.
               ChatConnectionState.setConnection(conn);

               // Send out a presence packet, setting our presence (user availability) status
               updatePresence(conn, newlyConnected);

               synchronized (this) {
                  // Published under the lock before the roster fetch, so other callers can already
                  // see the connection.
                  connection = conn;
               }

               // Update our roster. This must be done AFTER connection has been established.
               if (updateRoster) {
                  ContactManager.getInstance(context).fetchServerContacts();
                  // Sent again after the contact fetch. Unless this is a new connection, it is
                  // discarded when it matches the previous presence.
                  updatePresence(conn, newlyConnected);
               }

               // the foll lines fetch room info from XMPP server and populate it in the local DB
               if (newlyConnected) {
                  new Thread(new Runnable() {
                     public void run() {
                        Map<Jid, String> roomNamesMap = ChatRoomManager.getInstance(context).retrieveRemoteRoomsInfoAndSave(false);
                        ChatRoomManager.getInstance(context).retrieveRecentMessages(roomNamesMap);
                     }}).start();
               }
            }
         }
      }
      catch (Exception exc)
      {
         if (DalApplication.DEBUG) Log.d(logTag, exc.toString());
         if (exc instanceof InterruptedException) Thread.currentThread().interrupt();
      }

      // conn is never null here, because a null conn was replaced by a newly built one above.
      if (DalApplication.DEBUG) Log.d(logTag, "XMPP checkConnectionAttempt() time: " + (System.currentTimeMillis() - startTime) + " | connected: " + conn.isConnected() + " | authenticated: " + conn.isAuthenticated() + " | contacts requested: " + updateRoster);

      // Return the connection.
      return conn;
   }

   /**
    * Update the current presence.
    *
    * @param conn
    *        The xmpp connection
    * @param first
    *        Flag indicating if this is the first time presence has been sent
    */
   private void updatePresence(XMPPConnection conn, boolean first)
   {
      // Set the presence to available.
      Presence presence = new Presence(Presence.Type.available);

      // If the call service says a call is active, then show "do not disturb".
      if (DalService.isCallActive())
      {
         presence.setMode(Presence.Mode.dnd);
      }
      // If the service has no clients, show "away".
      else if (DalService.getClientCount() == 0)
      {
         presence.setMode(Presence.Mode.away);
      }
      // Otherwise... show "available".
      else
      {
         presence.setMode(Presence.Mode.available);
      }

      // Push the presence to the server.
      sendPresence(conn, presence, !first);
   }

   /** Disconnect and release the current connection. */
   private synchronized void disconnect()
   {
      long startTime = System.currentTimeMillis();

      if (connection != null)
      {
         try
         {
            if (DalApplication.DEBUG) Log.d(logTag, "Disconnecting connection " + connection);
            connection.disconnect();
         }
         catch (Exception exc)
         {
            if (DalApplication.DEBUG) Log.d(logTag, "DalChatService disconnect exception -- do we hit this anymore?");
         }
         // Listeners are removed even when disconnect throws.
         DalChatManager.getInstance(context).removeListeners(connection);
         connection.removeConnectionListener(this);
         connection = null;
      }
      if (DalApplication.DEBUG) Log.d(logTag, "XMPP disconnect time: " + (System.currentTimeMillis() - startTime));
   }




   /**
    * Actively check the health of the XMPP connection.
    * This is run in a background thread.
    * @param acc The DalAccount for which to establish an XMPP connection
    * @param updateRoster Flag telling whether we should update the local contact list with contacts the server pushed to us
    */
   public void runCheckConnection(DalAccount acc, boolean updateRoster)
   {
      XMPPTCPConnection conn;
      // Checking and setting the flag under one lock makes sure only one check runs. A second
      // caller returns at once.
      synchronized (this) {
         if (checkingConnection)
         {
            if (DalApplication.DEBUG) Log.d(logTag, "runCheckConnection() entered when mCheckingConnection is true. Bailing.");
            return;
         }

         // Remember the connection object. checkConnectionAttempt might reset it.
         checkingConnection = true;
         // Snapshot of the current connection. checkConnectionAttempt may replace it with a new
         // object.
         conn = connection;
      }

      // Perform initialization unless we're already fully initted.

      initSmack(context);

      // Check the connection. If anything goes wrong, try again once.
      conn = checkConnectionAttempt(conn, acc, updateRoster);
      // A second full attempt runs only if the first did not end up authenticated and the thread
      // was not interrupted.
      if ( !Thread.currentThread().isInterrupted() &&
            ((conn == null) || !conn.isConnected() || !conn.isAuthenticated()) )
      {
         conn = checkConnectionAttempt(conn, acc, updateRoster);
      }

      if (Thread.currentThread().isInterrupted())
      {
         if (DalApplication.DEBUG) Log.d(logTag, "mCheckConnectionThread " + Thread.currentThread() + " has been interrupted.");
         // An interrupted check does not leave a live connection behind. The disconnected object
         // is still stored in connection below.
         if ((conn != null) && conn.isConnected())
         {
            if (DalApplication.DEBUG) Log.d(logTag, "mCheckConnectionThread interrupted but connection established - disconnecting " + conn);
            conn.disconnect();
         }
      }

      synchronized (this) {

         // Cleared together with the new connection under the same lock, so the next connect() can
         // start a fresh check.
         checkingConnection = false;

         // Update the connection object so everyone knows where to find it.
         connection = conn;

         checkThread = null;
      }
   }

   /** Get our EntityFullJid from the connection.
    * @return Our full JID, or null if it is undetermined */
   public synchronized EntityFullJid getFullJid()
   {
      // Null when there is no connection. It may also be null before login.
      EntityFullJid fulljid = null;
      if (connection != null)
      {
         fulljid = connection.getUser();
      }
      return fulljid;
   }

   /** Package-referenceable accessor that returns this instance's Xmpp connection instance */
   public synchronized XMPPConnection getConnection()
   {
      return connection;
   }
}
