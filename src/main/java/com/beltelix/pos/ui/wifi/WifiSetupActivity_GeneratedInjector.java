/*
 * Declares one method that injects dependencies into a WifiSetupActivity.
 */
package com.beltelix.pos.ui.wifi;

public interface WifiSetupActivity_GeneratedInjector {
  void injectWifiSetupActivity(WifiSetupActivity wifiSetupActivity);
}
