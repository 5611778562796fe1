/*
 * Plain holder for one license's state code, expiry timestamp and remaining byte count, passed to
 * ActAPI.getLicense and ActAPI.setLicense; licenseState takes one of the LICENSE_STATE_ values
 * below.
 */
package com.weltadex.dash.actclient;

public class ActLicense {
  public static final int LICENSE_STATE_UNKNOWN = 0;
  public static final int LICENSE_STATE_ERROR = 1;
  public static final int LICENSE_STATE_TRIAL = 2;
  public static final int LICENSE_STATE_SUBSCRIPTION = 3;
  public static final int LICENSE_STATE_RECURRING = 4;
  public static final int LICENSE_STATE_PAYG = 5;
  public static final int LICENSE_STATE_PENDING = 6;
  public static final int LICENSE_STATE_SPONSOR = 7;

  public int licenseState;
  public long expiryTimeStamp;
  public long bytesRemaining;

  public int getLicenseState(){
    return licenseState;
  }

  public long getExpiryTimeStamp(){
    return expiryTimeStamp;
  }

  public long getBytesRemaining() {
    return bytesRemaining;
  }

  @Override
  public String toString() {
    // Only the state number is printed, e.g. "2" for a trial license, not the expiry or bytes.
    return Integer.toString(licenseState);
  }
}
