package com.ixvaza.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixvaza.android.chat.ChatDatabaseHelper;
import com.ixvaza.android.chat.rooms.ChatRoomManager;
import com.ixvaza.android.contacts.FavouritesManager;
import com.ixvaza.android.fcm.FcmManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalCountry;
import com.ixvaza.android.model.DalCustomer;
import com.ixvaza.android.util.OnCallListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.SortedMap;
import java.util.regex.Pattern;

/**
 * The session: holds the logged-in account (stored in a private file, so the next start logs in
 * again with it), and wraps the web calls that change it. Web calls never run on the caller's
 * thread: the async forms post their QueryResult to the caller's Handler as Message.obj, or to a
 * ResponseCallback on the main thread.
 */
public class DalSessionManager {

    /**
     * Matches every character that is not part of a dialable number (digits, '+', '*', '#'), so
     * formatting such as spaces, dashes and brackets is stripped.
     */
    public static final Pattern PHONE_STRIP_PATTERN = Pattern.compile("[^0-9+*#]");

    /**
     * Matches every character that is not a digit.
     */
    public static final Pattern NUMBER_STRIP_PATTERN = Pattern.compile("[^0-9]");

    public interface ResponseCallback {
        void onResponse(DalWebQuery.QueryResult result);
    }

    private static final String ACCOUNT_FILE = "dal_account";
    private static final String COUNTRY_LIST_FILE = "country_list";
    private static final String COUNTRY_LIST_TIME_KEY = "country_list_time_key";
    // The country list is fetched again once a day.
    private static final long LIST_MAX_AGE_MILLIS = 24L * 60 * 60 * 1000;
    private static final int CALL_HISTORY_COUNT = 100;

    private static DalSessionManager instance;

    private final Context context;
    private DalAccount account;
    private SortedMap<String, DalCountry> countryList;
    // Guards the country list apart from the account, so a fetch does not hold up getAccount.
    private final Object countryListLock = new Object();

    // Handed over from a call screen to the main screen, which passes them on to the keypad.
    public String pendingCallNumber;
    public OnCallListener.PstnCallType pendingCallType;
    public String selectedNumber;
    public OnCallListener.PstnCallType callType;

    private DalSessionManager(Context context) {
        this.context = context.getApplicationContext();
        Serializable stored = readObjectFromFile(ACCOUNT_FILE, this.context);
        if (stored instanceof DalAccount) {
            account = (DalAccount) stored;
        }
    }

    /**
     * The session of the application the context belongs to.
     */
    public static synchronized DalSessionManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DalSessionManager(context);
        }
        return instance;
    }

    /**
     * Drops the session, so the next getInstance reads the stored account again.
     */
    public static synchronized void clearInstance() {
        instance = null;
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public synchronized DalAccount getAccount() {
        return account;
    }

    public DalAccount getCurrentAccount() {
        return getAccount();
    }

    /**
     * Despite its name, this is the check that this app version is still supported: true unless
     * the server gave the account a minimum version code above this app's.
     */
    public boolean isCreditLow() {
        DalAccount current = getAccount();
        return current == null || getVersionCode(context) >= current.getMinVersionCode();
    }

    private synchronized void setAccount(DalAccount newAccount) {
        account = newAccount;
        if (newAccount == null) {
            context.deleteFile(ACCOUNT_FILE);
        } else {
            writeObjectToFile(newAccount, ACCOUNT_FILE, context);
        }
    }

    private synchronized void saveAccount() {
        if (account != null) {
            writeObjectToFile(account, ACCOUNT_FILE, context);
        }
    }

    /**
     * Ends the session: the account is forgotten here and in storage. The chat database, its rooms
     * and the favourites, which are named for the account, are let go, so the next account opens
     * its own.
     */
    public void logout() {
        setAccount(null);
        pendingCallNumber = null;
        pendingCallType = null;
        selectedNumber = null;
        callType = null;
        ChatDatabaseHelper.releaseInstance();
        ChatRoomManager.reset();
        FavouritesManager.clearInstance();
    }

    /**
     * Logs in (on the calling thread) and, on success, makes the logged-in account the session's,
     * stores it and registers the push token for it. The login answer is the account (or its
     * customer) as the server sees it; the credentials used are kept with it so that the stored
     * account can log in again.
     */
    private DalWebQuery.QueryResult login(String authname, String authtoken, String authSecret, DalAccount.Type type) {
        DalWebQuery.QueryResult result = DalWebQuery.login(authname, authtoken, authSecret, type);
        if (result != null && result.response == DalWebQuery.WebQueryResponse.SUCCESS) {
            DalAccount loggedIn = (result.data instanceof DalAccount)
                    ? (DalAccount) result.data : new DalAccount((DalCustomer) result.data);
            loggedIn.setType(type);
            if (type == DalAccount.Type.EXT_AUTH) {
                loggedIn.setExternalID(authname);
                loggedIn.setProvider(authtoken);
                loggedIn.setToken(authSecret);
            }
            if (loggedIn.getPassword() == null) {
                loggedIn.setPassword(type == DalAccount.Type.DAL_AUTH ? authtoken : authSecret);
            }
            DalAccount previous = getAccount();
            if (previous != null && loggedIn.getGcmRegId() == null) {
                loggedIn.setGcmRegId(previous.getGcmRegId());
            }
            setAccount(loggedIn);
            FcmManager.refreshRegistration(context);
        }
        return result;
    }

    /**
     * Logs in with email and password (DAL_AUTH; authSecret unused) or with an external id,
     * provider and token (EXT_AUTH) on a worker thread. The callback runs on the main thread.
     */
    public void asyncLogin(final String authname, final String authtoken, final String authSecret,
                           final DalAccount.Type type, final ResponseCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final DalWebQuery.QueryResult result = login(authname, authtoken, authSecret, type);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(result);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Logs in again, on the calling thread, with the credentials of the stored account. A server
     * that no longer knows or accepts the account ends the session. Returns null when there is no
     * stored account.
     */
    public DalWebQuery.QueryResult reloginStoredAccount() {
        DalAccount stored = getAccount();
        if (stored == null) {
            return null;
        }
        DalWebQuery.QueryResult result;
        if (stored.getType() == DalAccount.Type.EXT_AUTH) {
            result = login(stored.getExternalID(), stored.getProvider(), stored.getToken(), DalAccount.Type.EXT_AUTH);
        } else {
            result = login(stored.getCustomerAddress(), stored.getPassword(), null, DalAccount.Type.DAL_AUTH);
        }
        if (result != null && (result.response == DalWebQuery.WebQueryResponse.SE_eCustNotFound
                || result.response == DalWebQuery.WebQueryResponse.SE_eCustAuthorizationFailed
                || result.response == DalWebQuery.WebQueryResponse.SE_eCustDisabled)) {
            logout();
        }
        return result;
    }

    /**
     * The thread, not yet started, logs in with the external provider's credentials and sends the
     * result to the handler. Null when a credential is missing.
     */
    public Thread createExtAuthLoginThread(final String externalId, final String providerName,
                                           final String providerData, final Handler handler) {
        if (externalId == null || providerName == null || providerData == null) {
            return null;
        }
        return new Thread(new Runnable() {
            @Override
            public void run() {
                DalWebQuery.QueryResult result = login(externalId, providerName, providerData, DalAccount.Type.EXT_AUTH);
                handler.sendMessage(handler.obtainMessage(0, result));
            }
        });
    }

    /**
     * The thread, not yet started, registers a customer for the external provider's token and sends
     * the result to the handler. Null when the provider or its token is missing.
     */
    public Thread createExtAuthRegisterThread(final String providerName, final String providerData,
                                              final String referralCode, final String timeZone,
                                              final String device, final String deviceId,
                                              final Handler handler) {
        if (providerName == null || providerData == null) {
            return null;
        }
        return new Thread(new Runnable() {
            @Override
            public void run() {
                DalWebQuery.QueryResult result = DalWebQuery.registerExternalCustomer(providerName, providerData,
                        referralCode, timeZone, device, deviceId, getPushToken());
                handler.sendMessage(handler.obtainMessage(0, result));
            }
        });
    }

    /**
     * Registers a customer with email, name and password on a worker thread; the result goes to
     * the handler. The customer is not logged in by this.
     */
    public void asyncWebCustomerRegister(final String email, final String name, final String password,
                                          final String referralCode, final String timeZone,
                                          final String device, final String deviceId,
                                          final Handler handler) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DalWebQuery.QueryResult result = DalWebQuery.registerCustomer(email, name, password,
                        referralCode, timeZone, device, deviceId, getPushToken());
                handler.sendMessage(handler.obtainMessage(0, result));
            }
        });
        thread.start();
    }

    // The FCM token FcmManager keeps in the shared preferences, if any.
    private String getPushToken() {
        SharedPreferences prefs = context.getSharedPreferences("dal_prefs", Context.MODE_PRIVATE);
        return prefs.getString("fcm_token", null);
    }

    /**
     * Result with UNEXPECTED_ERROR, for a call made without a logged-in account.
     */
    private static DalWebQuery.QueryResult noAccountResult() {
        DalWebQuery.QueryResult result = new DalWebQuery.QueryResult();
        result.response = DalWebQuery.WebQueryResponse.UNEXPECTED_ERROR;
        return result;
    }

    /**
     * Edits the customer (null fields stay unchanged) on a worker thread; on success the change is
     * applied to the stored account too. The result goes to the handler.
     */
    private void asyncCustomerEdit(final String name, final String email, final String password, final Handler handler) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DalWebQuery.QueryResult result;
                DalAccount current = getAccount();
                if (current == null) {
                    result = noAccountResult();
                } else {
                    result = DalWebQuery.editCustomer(current.getCustomerPassword(), current.getPassword(),
                            name, email, null, password);
                    if (result.response == DalWebQuery.WebQueryResponse.SUCCESS) {
                        synchronized (DalSessionManager.this) {
                            if (name != null) {
                                current.setCustomerName(name);
                            }
                            if (email != null) {
                                current.setCustomerAddress(email);
                            }
                            if (password != null) {
                                current.setPassword(password);
                            }
                            saveAccount();
                        }
                    }
                }
                handler.sendMessage(handler.obtainMessage(0, result));
            }
        });
        thread.start();
    }

    public void changeEmail(String newEmail, Handler handler) {
        asyncCustomerEdit(null, newEmail, null, handler);
    }

    public void changeName(String newName, Handler handler) {
        asyncCustomerEdit(newName, null, null, handler);
    }

    public void changePassword(String newPassword, Handler handler) {
        asyncCustomerEdit(null, null, newPassword, handler);
    }

    /**
     * Hides (or, with undo, restores) a call record on a worker thread; the result goes to the
     * handler.
     */
    public void asyncWebCallHide(final Handler handler, final String callUuid, final boolean undo) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                DalAccount current = getAccount();
                DalWebQuery.QueryResult result = (current == null) ? noAccountResult()
                        : DalWebQuery.hideCall(current.getCustomerPassword(), current.getPassword(), callUuid, undo);
                handler.sendMessage(handler.obtainMessage(0, result));
            }
        });
        thread.start();
    }

    /**
     * Fetches the call history of the account, on the calling thread.
     */
    public DalWebQuery.QueryResult fetchCallHistory(DalAccount account) {
        return DalWebQuery.getCallHistory(account.getCustomerPassword(), account.getPassword(), "", "", CALL_HISTORY_COUNT);
    }

    /**
     * Fetches the customer info again, on the calling thread, and keeps it in the stored account.
     */
    public DalWebQuery.QueryResult refreshAccount() {
        DalAccount current = getAccount();
        if (current == null) {
            return noAccountResult();
        }
        DalWebQuery.QueryResult result = DalWebQuery.getCustomerInfo(current.getCustomerPassword(), current.getPassword());
        if (result.response == DalWebQuery.WebQueryResponse.SUCCESS && result.data instanceof DalCustomer) {
            updateCustomer((DalCustomer) result.data);
        }
        return result;
    }

    /**
     * Keeps the customer as the account's and stores the account.
     */
    public synchronized void updateCustomer(DalCustomer customer) {
        if (account != null) {
            account.setCustomer(customer);
            saveAccount();
        }
    }

    /**
     * Keeps the caller ID waiting for confirmation (the account's secondary key) and the code
     * the server issued for it.
     */
    public synchronized void updateNames(String callerId, String confCode) {
        if (account != null) {
            account.setCustomerPhone(callerId);
            account.setCustomerAlias(confCode);
            saveAccount();
        }
    }

    /**
     * Keeps the next check-in time and the check-in streak the server reported.
     */
    public synchronized void updateLimits(long nextCheckIn, int checkInStreak) {
        if (account != null) {
            account.setCustomerTimestamp(nextCheckIn);
            account.setCustomerCode(checkInStreak);
            saveAccount();
        }
    }

    /**
     * Keeps the push token registered with the server for the account (null once unregistered).
     */
    public synchronized void updateCountryCode(String token) {
        if (account != null) {
            account.setGcmRegId(token);
            saveAccount();
        }
    }

    /**
     * The countries by name: held in memory, else read from storage, and fetched from the server
     * when there is none or the stored list is a day old. Runs the web call on the calling thread.
     * Null when no list could be had.
     */
    @SuppressWarnings("unchecked")
    public SortedMap<String, DalCountry> getCountryList() {
        synchronized (countryListLock) {
            if (countryList == null) {
                Serializable stored = readObjectFromFile(COUNTRY_LIST_FILE, context);
                if (stored instanceof SortedMap) {
                    countryList = (SortedMap<String, DalCountry>) stored;
                }
            }
            if (countryList == null || isCountryListCached()) {
                DalWebQuery.QueryResult result = DalWebQuery.getCountryList();
                if (result.response == DalWebQuery.WebQueryResponse.SUCCESS && result.data instanceof SortedMap) {
                    countryList = (SortedMap<String, DalCountry>) result.data;
                    if (writeObjectToFile((Serializable) countryList, COUNTRY_LIST_FILE, context)) {
                        context.getSharedPreferences("dal_prefs", Context.MODE_PRIVATE).edit()
                                .putLong(COUNTRY_LIST_TIME_KEY, System.currentTimeMillis()).apply();
                    }
                }
            }
            return countryList;
        }
    }

    /**
     * True when the stored country list is missing or a day old, so it is to be fetched again.
     */
    public boolean isCountryListCached() {
        long fetched = context.getSharedPreferences("dal_prefs", Context.MODE_PRIVATE).getLong(COUNTRY_LIST_TIME_KEY, 0);
        return System.currentTimeMillis() - fetched >= LIST_MAX_AGE_MILLIS;
    }

    /**
     * True when the rate list is to be fetched again. The session keeps no rate list, so it is
     * always fetched.
     */
    public boolean isRateListCached() {
        return true;
    }

    public static boolean saveObject(Serializable object, String fileName, Context context) {
        return writeObjectToFile(object, fileName, context);
    }

    public static Serializable loadObject(String fileName, Context context) {
        return readObjectFromFile(fileName, context);
    }

    /**
     * Serializes the object into the app's private file of that name. False when it could not be
     * written.
     */
    public static synchronized boolean writeObjectToFile(Serializable object, String fileName, Context context) {
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(object);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The object serialized in the app's private file of that name; null when there is none or it
     * cannot be read.
     */
    public static synchronized Serializable readObjectFromFile(String fileName, Context context) {
        try (FileInputStream fis = context.openFileInput(fileName);
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            return (Serializable) ois.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An intent for an email app, to the address, with the (optional) cc, subject and body.
     */
    public static Intent createMailtoIntent(String address, String cc, String subject, String body) {
        StringBuilder uri = new StringBuilder("mailto:").append(Uri.encode(address));
        String separator = "?";
        if (!TextUtils.isEmpty(cc)) {
            uri.append(separator).append("cc=").append(Uri.encode(cc));
            separator = "&";
        }
        if (!TextUtils.isEmpty(subject)) {
            uri.append(separator).append("subject=").append(Uri.encode(subject));
            separator = "&";
        }
        if (!TextUtils.isEmpty(body)) {
            uri.append(separator).append("body=").append(Uri.encode(body));
        }
        return new Intent(Intent.ACTION_SENDTO, Uri.parse(uri.toString()));
    }

    /**
     * An intent that opens an SMS to the number with the message filled in.
     */
    public static Intent createSmsViewIntent(String number, String message) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + (number == null ? "" : Uri.encode(number))));
        intent.putExtra("sms_body", message);
        return intent;
    }

    /**
     * An intent for any app that sends an SMS to the number, with the message filled in.
     */
    public static Intent createSmsIntent(String number, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : Uri.encode(number))));
        intent.putExtra("sms_body", message);
        return intent;
    }
}
