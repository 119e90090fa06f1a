/*
 * Carries the record of one call as a Serializable value: start time, duration, charge, rate,
 * method, termination class and reason, uuid, and the calling and called phones. A phone is either
 * a PotsPhone with its number parts or a SoftPhone with a URI and user. PhoneVisitor lets callers
 * handle each kind through accept, without type checks.
 */
package com.ixvaza.android.model;

import java.io.Serializable;

public class DalCallDetails implements Serializable {

  private static final long serialVersionUID = 3037248002044199253L;

  /**
   * Numbers start at zero and text at "", so unset fields read as empty rather than null.
   */
  private long mBegan          = 0;
  private int mCharge          = 0; 
  private long mDuration       = 0; 
  private String mMethod       = "";
  private int mRate            = 0; 
  private String mTermClass    = ""; 
  private String mTermReason   = ""; 
  private String mUuid         = ""; 

  /**
   * Null until set; toString then prints null for them.
   */
  private Phone  mFromPhone    = null; 
  private Phone  mToPhone      = null; 

  
  public long getBeganTime() {
    return mBegan;
  }

  public int getCharge() {
    return mCharge;
  }

  public long getDuration() {
    return mDuration;
  }
  
  public Phone getFromPhone() {
    return mFromPhone;
  }

  public int getRate() {
    return mRate;
  }

  public String getTermClass() {
    return mTermClass;
  }

  public String getTermReason() {
    return mTermReason;
  }

  public Phone getToPhone() {
    return mToPhone;
  }

  public String getUuid() {
    return mUuid;
  }

  public void setBegan(long began) {
    mBegan = began;
  }

  public void setCharge(int charge) {
    mCharge = charge;
  }

  public void setDuration(long duration) {
    mDuration = duration;
  }

  public void setFromPhone(Phone fromPhone) {
    mFromPhone = fromPhone;
  }

  @Override
  public String toString() {
    return new StringBuilder()
    .append("\n  mBegan:       ").append(mBegan)
    .append("\n  mCharge:      ").append(mCharge)
    .append("\n  mDuration:    ").append(mDuration)
    .append("\n  mMethod:      ").append(mMethod)
    .append("\n  mRate:        ").append(mRate)
    .append("\n  mTermClass:   ").append(mTermClass)
    .append("\n  mTermReason:  ").append(mTermReason)
    .append("\n  mUuid:        ").append(mUuid)
    .append("\n  mFromPhone:   ").append(mFromPhone)
    .append("\n  mToPhone:     ").append(mToPhone)
    .toString();
  }

  public void setMethod(String method) {
    mMethod = method;
  }

  public void setRate(int rate) {
    mRate = rate;
  }

  public void setTermClass(String termClass) {
    mTermClass = termClass;
  }

  public void setTermReason(String termReason) {
    mTermReason = termReason;
  }

  public void setToPhone(Phone toPhone) {
    mToPhone = toPhone;
  }

  public void setUuid(String uuid) {
    mUuid = uuid;
  }

  
  /**
   * Double dispatch: each Phone subclass's accept calls the one visit method for its own type.
   */
  public static interface PhoneVisitor {
    void visitSoftPhone(SoftPhone softPhone);
    void visitPotsPhone(PotsPhone potsPhone); 
  }
  
    
  abstract public static class Phone implements Serializable {

    private static final long serialVersionUID = 8199773946105836334L;
    
    String mFormatted = "";

    public String getFormatted() {
      return mFormatted;
    }

    public void setFormatted(String formatted) {
      mFormatted = formatted;
    }

    @Override
    public String toString() {
      return new StringBuilder()
      .append("\n    mFormatted:   ").append(mFormatted)
      .toString();
    }
    /**
     * Each subclass must route to the visit method for its own kind.
     */
    public abstract void accept(PhoneVisitor visitor);     
  }

  
  public static class PotsPhone extends Phone {

    private static final long serialVersionUID = 6595381961370361404L;

    /**
     * Package-private fields, all starting empty; mExtension is set through setExtension and shown
     * only by toString.
     */
    String mCc          = "";
    String mDescription = "";
    String mE164Code    = "";
    String mExtension   = "";
    String mNsn         = "";

       
    @Override
    public void accept(PhoneVisitor visitor) {
      visitor.visitPotsPhone(this);      
    }

    public String getCc() {
      return mCc;
    }

    public String getDescription() {
      return mDescription;
    }

    public String getE164Code() {
      return mE164Code;
    }

    public String getNsn() {
      return mNsn;
    }

    public void setCc(String cc) {
      mCc = cc;
    }

    public void setDescription(String description) {
      mDescription = description;
    }

    public void setE164Code(String e164Code) {
      mE164Code = e164Code;
    }

    public void setExtension(String extension) {
      mExtension = extension;
    }

    public void setNsn(String nsn) {
      mNsn = nsn;
    }

    @Override
    public String toString() {
      // Appends the base class's formatted text first, then the number parts.
      return super.toString()
          + new StringBuilder()
          .append("\n    mCc:          ").append(mCc)
          .append("\n    mDescription: ").append(mDescription)
          .append("\n    mE164Code:    ").append(mE164Code)
          .append("\n    mExtension:   ").append(mExtension)
          .append("\n    mNsn:         ").append(mNsn)
          .toString();
    }
  }

  public static class SoftPhone extends Phone {

    private static final long serialVersionUID = -8455654641718331395L;

    String mSource = "";
    String mUri = "";
    String mUser = "";

    
    @Override
    public void accept(PhoneVisitor visitor) {
      visitor.visitSoftPhone(this);      
    }

    /**
     * Returns the stored user when non-empty; otherwise it takes the text between the URI's first
     * ':' and first '@'. For "sip:user@host:5060" colonPos is 3 and atPos is 8, so substring(4, 8)
     * gives "user". With no colon, no '@', an empty user part or the first colon after the '@', it
     * falls back to mUser, which may be empty or null.
     */
    public String getUser() {
      if (mUser != null && mUser.length() > 0)
        return mUser;
          
      // [sip:]userInfo@host[:port][;urlParameter]*[?headerParameter]*
      int colonPos = -1;
      int atPos = -1;
      
      if (mUri != null) {
        colonPos = mUri.indexOf(':');
        atPos = mUri.indexOf('@');
        
        // The pre-increment runs only when a colon was found, since && short-circuits, and moves
        // the start past the colon.
        if (colonPos != -1 && ++colonPos < atPos) {
          final String username = mUri.substring(colonPos, atPos);
          return username;
        }
      }

      return mUser;
    }

    public void setSource(String source) {
      mSource = source;
    }

    public void setUri(String uri) {
      mUri = uri;
    }

    public void setUser(String user) {
      mUser = user;
    }

    @Override
    public String toString() {
      return super.toString()
          + new StringBuilder()
          .append("\n    mSource:      ").append(mSource)
          .append("\n    mUri:         ").append(mUri)
          .append("\n    mUser:        ").append(mUser)
          .toString();
    }
  }

}
