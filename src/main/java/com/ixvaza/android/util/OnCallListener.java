package com.ixvaza.android.util;

import com.ixvaza.android.http.DalWebQuery;

public interface OnCallListener
  {
  /**
   * Fired when UaServer has established a call.
   */
  void onCallStarted(String fromSip, String callId, String toSip);

  /**
   * Fired when the server has received the destination id
   * for the PSTN side of a call and has dialed the number via
   * UaServer.
   * 
   * @param pstnCallType
   *          DIALED_CALL: the server has dialed the callee (peerDisplayName) on behalf
   *          of the caller (selfDisplayName).
   *          INTERNET_CALLBACK: the server has dialed back the caller
   *          (selfDisplayName) so that they can speak with the callee
   *          (peerDisplayName).
   *          SMS_CALLBACK: An SMS text message has been sent to the caller
   *          (selfDisplayName) to ask them to enter the PIN number shown into
   *          their phone's keypad to establish a PSTN call with the callee
   *          (peerDisplayName).
   * @param peerDisplayName
   *          Name/number for the person that the user of the device is
   *          attempting to contact.
   * @param selfDisplayName
   *          Name/number for the device's user (unless this is the PSTN side
   *          of an internet callback or SMS PIN call setup).
   */
  default void onPstnCallDialed(PstnCallType pstnCallType, String peerDisplayName, String selfDisplayName) {
    onOpenDialer(pstnCallType, peerDisplayName, selfDisplayName);
  }

  /**
   * Opens the keypad with the number (and call type, if any) filled in.
   */
  void onOpenDialer(PstnCallType callType, String remoteName, String remoteNumber);

  /**
   * Fired if we fail to initiate a call (due to internal error, invalid number, etc.).
   */
  void onCallFailed(int reason);

  /**
   * Fired when UaServer has locally terminated a call.
   */
  void onCallEnded();

  /**
   * Fired when UaServer determines that there's an error with a call.
   */
  void onCallError(String reason);

  /**
   * Fired when a PSTN call has been requested from the server.
   * 
   * @param result
   *          The DalWebQuery <code>QueryResult</code> that contains
   *          details about the query made to the servers.
   */
  void onCallRequested(PstnCallType pstnCallType, String number, String logId, DalWebQuery.QueryResult result);

  /**
   * These values are explained in the onPstnCallDialed documentation.
   */
  public enum PstnCallType
    {
    DIALED_CALL, INTERNET_CALLBACK, SMS_CALLBACK
      };
  }
