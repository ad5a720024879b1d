// Stand-in for pub.devrel:easypermissions, which no registry here serves: only what the app calls.
package pub.devrel.easypermissions;

public class AppSettingsDialog {

  /**
   * The request code with which the app's settings page returns.
   */
  public static final int DEFAULT_SETTINGS_REQ_CODE = 16061;
}
