/*
 * Declares the method a component implements to fill LauncherActivity's fields.
 */
package com.beltelix.pos.ui.launcher;

public interface LauncherActivity_GeneratedInjector {
  void injectLauncherActivity(LauncherActivity launcherActivity);
}
