/*
 * Callback interface registered through ActAPI.setActEventHandler; each event is delivered as one
 * of the ACT_EVENT_ codes below.
 */
package com.weltadex.dash.actclient;

public interface IActEventHandler
{
  public static final int ACT_EVENT_CERTS_CLEAR = 96;
  public static final int ACT_EVENT_DNS_CLEAR = 97;
  public static final int ACT_EVENT_CACHE_CLEAR = 98;
  public static final int ACT_EVENT_CODEC_CLEAR = 99;
  public static final int ACT_EVENT_LICENSE_EXHAUSTED = 100;
  public static final int ACT_EVENT_LICENSE_RATE_LIMIT = 101;
  public static final int ACT_EVENT_LICENSE_PENDING = 102;
  public static final int ACT_EVENT_TEST_EVENT = 103;
  public static final int ACT_EVENT_CA_CERT = 104;
  public static final int ACT_EVENT_VPN_START = 105;
  public static final int ACT_EVENT_VPN_STOP = 106;
  public static final int ACT_EVENT_VPN_FAILED = 107;
  public static final int ACT_EVENT_CONFIG = 108;
  public static final int ACT_EVENT_REGIONS = 109;
  public static final int ACT_EVENT_INSTALL_VPN = 110;
  public static final int ACT_EVENT_RESET_STATS = 111;
  public static final int ACT_EVENT_SHOW_AD = 112;
  public static final int ACT_EVENT_REWARD_INFO = 116;
  /**
   * Notification for an event; nothing is returned to the caller.
   */
  void actEvent(int evt);
  /**
   * Variant for events that need an answer: the handler returns a string to the caller, whose
   * meaning depends on the event code.
   */
  public String actBlockingEvent(int evt);
}
