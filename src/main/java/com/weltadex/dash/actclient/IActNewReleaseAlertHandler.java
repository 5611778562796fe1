package com.weltadex.dash.actclient;

/**
 * Told by the engine when a newer release of the app is available.
 */
public interface IActNewReleaseAlertHandler
{
  /**
   * One call per release notice, with the version and URL the engine gives.
   */
  void actNewReleaseAlert(String version, String url);
}
