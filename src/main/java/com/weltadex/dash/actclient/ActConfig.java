package com.weltadex.dash.actclient;

/**
 * Engine configuration, read by native getActConfig and written by native setActConfig; the
 * public fields are read and filled directly, so renaming them could break that.
 */
public class ActConfig {
  /**
   * Left as the engine gives it; loadConfig sets every other field.
   */
  public String codecID;
  public boolean sslAcceleration;
  public int cachePolicy;
  public int imageReducePolicy;
  public int videoReducePolicy;
  /**
   * The policies are the settings screen's list values parsed to integers in
   * DashProxyService.loadConfig.
   */
  public int encryptPolicy;

  @Override
  public String toString() {
    return "codecID=" + codecID +
        "\nsslAcceleration=" + sslAcceleration +
        "\ncachePolicy=" + cachePolicy +
        "\nimageReducePolicy=" + imageReducePolicy +
        "\nvideoReducePolicy=" + videoReducePolicy +
        "\nencryptPolicy=" + encryptPolicy;
  }
}
