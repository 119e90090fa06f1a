/*
 * Classifies a call as incoming or outgoing from the type of its destination phone. A PotsPhone
 * destination is outgoing. A SoftPhone destination is incoming only when isIncomingSoftPhone finds
 * its user equal to the signed-in account's customer email, ignoring case.
 */
package com.ixvaza.android.calllogs;

import android.content.Context;

import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.model.DalAccount;
import com.ixvaza.android.model.DalCallDetails;
import com.ixvaza.android.model.DalCallDetails.Phone;
import com.ixvaza.android.model.DalCallDetails.PotsPhone;
import com.ixvaza.android.model.DalCallDetails.SoftPhone;

public class CallLogUtils {

  public enum CallDirection {
    INCOMING, OUTGOING
  };

  /**
   * Any other destination type, or a null one, fails both instanceof tests and keeps the OUTGOING
   * default. For example, a SoftPhone user "ABC" against a stored email "abc" gives INCOMING.
   */
  public static CallDirection getCallDirection(Context context, DalCallDetails dalCallDetails) {
    CallDirection direction = CallDirection.OUTGOING;
    if (dalCallDetails.getToPhone() instanceof PotsPhone) {
      direction = CallDirection.OUTGOING;
    } else if (dalCallDetails.getToPhone() instanceof SoftPhone) {
      Phone dalPhoneNumber = dalCallDetails.getToPhone();
      direction = isIncomingSoftPhone(context, dalPhoneNumber) ? CallDirection.INCOMING : CallDirection.OUTGOING;
    }
    return direction;
  }


  /**
   * A soft phone counts as incoming only when its user equals the account's user id, ignoring case;
   * no account, a null user id, or an empty or null user gives false.
   */
  public static boolean isIncomingSoftPhone(Context context, Phone phone) {
    // The instanceof test also makes a null phone return false without touching the session.
    if (phone instanceof SoftPhone) {
      DalSessionManager sessionMgr = DalSessionManager.getInstance(context);
      DalAccount account = sessionMgr.getAccount();
      if (account != null && account.getCustomerEmail() != null) {
        SoftPhone softPhone = (SoftPhone) phone;
        String user = softPhone.getUser();
        if (user != null && user.length() > 0 && user.equalsIgnoreCase(account.getCustomerEmail())) {
          return true;
        }
      }
    }
    return false;
  }

}
