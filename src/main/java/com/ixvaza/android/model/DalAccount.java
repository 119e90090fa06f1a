/*
 * Holds a customer account as a Serializable object: a wrapped DalCustomer plus credentials,
 * provider, realm, token, SMS number, push registration id and minimum version code. Most customer
 * accessors delegate to the wrapped DalCustomer, so it must be set before they are called; the
 * rest read or write this object's own fields. A custom readObject fills in the type for streams
 * that carry none. isValid reports whether the fields a chat login needs are present.
 */
package com.ixvaza.android.model;

import com.ixvaza.android.DalApplication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;

public class DalAccount implements Serializable {

  /**
   * Kept fixed so stored accounts keep deserializing as the class changes; changing it makes
   * existing streams fail with InvalidClassException.
   */
  private static final long serialVersionUID = 5686407738132250822L;

  /**
   * Prints at most two decimals and drops trailing zeros: 12.5 gives "12.5", 3.0 gives "3" and
   * 2.456 gives "2.46".
   */
  public static DecimalFormat amountFormat = new DecimalFormat("0.##");
  
  public enum Type {
    DAL_AUTH,
    EXT_AUTH
  }
  
  
  /**
   * The delegating accessors throw NullPointerException while this is null.
   */
  private DalCustomer mDalCustomer;
  private String mExternalID;
  private String mPassword;
  private String mProvider;
  private String mRealm;
  private String mToken;
  private String mSmsNumber;
  private String mGcmRegId;
  private int mMinVersionCode;

  /**
   * New accounts start as DAL_AUTH; readObject applies the same default to streams lacking this
   * field.
   */
  private Type mType = Type.DAL_AUTH;

  public DalAccount(DalCustomer customer) {
    mDalCustomer = customer;
  }

  
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    // Restores the stored fields first, so the null check below sees the value read from the
    // stream.
    ois.defaultReadObject();                    
    if (DalApplication.DEBUG) {
      String message = "deserialized DalAccount's mType: " + mType;
    }
    // accounts stored without a type default to DAL_AUTH
    if(mType == null) {
      mType = Type.DAL_AUTH;
    }
  }

  private void writeObject(ObjectOutputStream oos) throws IOException {
    oos.defaultWriteObject();
  }
  
  
  public Type getType() {
    return mType;
  }

  public String getCustomerPassword() {
    return mDalCustomer.getContactID();
  }

  /**
   * True only for a non-null, non-empty getCustomerTitle, which reads the customer's number.
   */
  public boolean hasUserName() {
    return getCustomerTitle() != null && getCustomerTitle().length() > 0;
  }

  public boolean hasSecondaryKey() {
    return getCustomerSecondaryKey() != null && getCustomerSecondaryKey().length() > 0;
  }

  public void setCustomerCode(int code) {
    mDalCustomer.setCheckInStreak(code);
  }

  public void setCustomer(DalCustomer customer) {
    mDalCustomer = customer;
  }

  public void setCustomerName(String name) {
    // A null name is stored as an empty string, so this setter never stores null.
    mDalCustomer.setName(name == null? "" : name);
  }

  public void setExternalID(String externalID) {
    mExternalID = externalID;
  }

  public void setGcmRegId(String regId) {
    mGcmRegId = regId;    
  }

  public void setMinVersionCode(int code) {
    mMinVersionCode = code;
  }
  
  public int getCustomerStatus() {
    return mDalCustomer.getBalance();
  }

  public void setCustomerAlias(String nickname) {
    mDalCustomer.setConfCode(nickname);
  }

  public int getCustomerLevel() {
    return mDalCustomer.getBalancePending();
  }

  public void setCustomerTimestamp(long timestamp) {
    mDalCustomer.setNextCheckIn(timestamp);
  }

  public String getCustomerEmail() {
    return mDalCustomer.getContactID();
  }

  public void setCustomerPhone(String phone) {
    mDalCustomer.setNumberPending(phone);
  }

  public String getCustomerMobile() {
    return mDalCustomer.getCountry();
  }

  public void setCustomerAddress(String address) {
    mDalCustomer.setEmail(address);
  }

  public String getCustomerAddress() {
    return mDalCustomer.getEmail();
  }

  public void setPassword(String password) {
    mPassword = password;
  }

  public String getExternalID() {
    return mExternalID;
  }

  public void setProvider(String provider) {
    mProvider = provider;
  }

  public String getGcmRegId() {
    return mGcmRegId;
  }

  public void setRealm(String realm) {
    mRealm = realm;
  }

  public int getMinVersionCode() {
    return mMinVersionCode;
  }

  public void setSmsNumber(String number) {
    mSmsNumber = number;
  }

  public void setCustomerRegion(String region) {
    mDalCustomer.setTimeZone(region);
  }

  public String getCustomerFullName() {
    return mDalCustomer.getName();
  }

  public void setToken(String token) {
    mToken = token;
  }

  public void setType(Type type) {
    mType = type;
  }

  public String getCustomerTitle() {
    return mDalCustomer.getNumber();
  }

  public String getCustomerSecondaryKey() {
    return mDalCustomer.getCallerId();
  }

  public String getPassword() {
    return mPassword;
  }

  public String getProvider() {
    return mProvider;
  }


  @Override
  public String toString() {
    // A set password prints as asterisks and a null one as null; every other field, the token
    // included, prints as it is.
    return new StringBuilder()
    .append("\nmType:             ").append(mType)
    .append("\nmDalCustomer:      ").append(mDalCustomer)
    .append("\nmPassword:         ").append(mPassword != null? "********" : mPassword)
    .append("\nmExternalID:       ").append(mExternalID)
    .append("\nmProvider:         ").append(mProvider)
    .append("\nmToken:            ").append(mToken)
    .append("\nmRealm:            ").append(mRealm)
    .append("\nmSmsNumber:        ").append(mSmsNumber)
    .append("\nmMinVersionCode:   ").append(mMinVersionCode)
    .append("\nmGcmRegId:         ").append(mGcmRegId)
    .toString();
  }

  public String getCustomerNickname() {
    return mDalCustomer.getConfCode();
  }

  public String getRealm() {
    return mRealm;    
  }

  public String getCustomerDisplayName() {
    return mDalCustomer.getReferralCode();
  }

  public String getSmsNumber() {
    return mSmsNumber;
  }

  public String getCustomerRegion() {
    return mDalCustomer.getTimeZone();
  }

  public String getToken() {
    return mToken;
  }

  /**
   * The credit amounts' format, the same one as amountFormat.
   */
  public static final DecimalFormat CREDIT_FORMAT = amountFormat;

  /**
   * The customer's user id: the "u" of every web query, the chat user name and the contact id
   * other customers find this one by.
   */
  public String getUserName() {
    return mDalCustomer.getContactID();
  }

  /**
   * The password of the web queries, which is also the chat password.
   */
  public String getApiToken() {
    return mPassword;
  }

  /**
   * The chat domain, kept as the realm the server names at login.
   */
  public String getDomain() {
    return mRealm;
  }

  /**
   * True when the account holds what a login to the chat server needs.
   */
  public boolean isValid() {
    // Needs a customer with a non-empty contact id, a non-null password (an empty one passes) and
    // a non-empty realm; token and provider are not checked.
    return mDalCustomer != null && getUserName() != null && getUserName().length() > 0
        && mPassword != null && mRealm != null && mRealm.length() > 0;
  }

  public int getBalance() {
    return mDalCustomer.getBalance();
  }

  public String getCountry() {
    return mDalCustomer.getCountry();
  }

  public String getName() {
    return mDalCustomer.getName();
  }

  public String getPhoneNumber() {
    return mDalCustomer.getNumber();
  }

}
