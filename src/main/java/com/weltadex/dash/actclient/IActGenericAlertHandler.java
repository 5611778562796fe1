package com.weltadex.dash.actclient;

/**
 * Told by the engine of a message it has for the user.
 */
public interface IActGenericAlertHandler
{
  /**
   * One call per message, passing the title and text as the engine gives them.
   */
  void actGenericAlert(String title, String message);
}
