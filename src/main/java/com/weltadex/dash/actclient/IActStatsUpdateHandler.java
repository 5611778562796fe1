package com.weltadex.dash.actclient;

/**
 * Told by the engine of its running byte counters, one call per kind of counter.
 */
public interface IActStatsUpdateHandler
{
  /**
   * Bytes the engine exchanged with the accelerators over the air, for the proxy and the VPN.
   */
  public static final int ACT_STATS_PROXY = 0;
  /**
   * Bytes the proxy exchanged with the apps (web views) on this device.
   */
  public static final int ACT_STATS_CLIENT = 1;
  /**
   * Bytes the apps exchanged through the VPN's tun device.
   */
  public static final int ACT_STATS_VPN = 2;

  /**
   * Counters are totals since the engine started, split by the network they went over.
   */
  void actStatsUpdate(int type, long wifiInBytes, long wifiOutBytes, long wwanInBytes, long wwanOutBytes);
}
