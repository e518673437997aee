/*
 * Single method that takes a BootReceiver so its injected fields can be filled.
 */
package com.beltelix.pos.service.boot;

public interface BootReceiver_GeneratedInjector {
  void injectBootReceiver(BootReceiver bootReceiver);
}
