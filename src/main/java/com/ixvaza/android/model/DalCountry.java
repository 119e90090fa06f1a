/*
 * Serializable holder for one country's name, country code and E.164 value, all starting as empty
 * strings; getCountryCode returns the same mCc as getCc.
 */
package com.ixvaza.android.model;

import java.io.Serializable;

public class DalCountry implements Serializable {

  private static final long serialVersionUID = 4061524945660960357L;

  /**
   * Getters return "" rather than null until set, unless a setter is passed null.
   */
  private String mCountry = "";
  private String mCc      = "";
  private String mE164    = "";

  public String getCc() {
    return mCc;
  }

  public String getCountry() {
    return mCountry;
  }

  public String getE164() {
    return mE164;
  }

  public void setCc(String cc) {
    mCc = cc;
  }

  public void setCountry(String country) {
    mCountry = country;
  }

  public void setE164(String e164) {
    mE164 = e164;
  }

  @Override
  public String toString() {
    return new StringBuilder()
    .append("\n  mCountry: ").append(mCountry)
    .append("\n       mCc: ").append(mCc)
    .append("\n     mE164: ").append(mE164)
    .toString();
  }

  public String getCountryCode() {
    return mCc;
  }
}
