/*
 * Serves the constant true for the admin dashboard view model's key-set entry through one shared
 * factory that forwards to KeyModule.provide.
 */
package com.beltelix.pos.ui.admin;

import dagger.internal.Factory;

public final class AdminDashboardViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Returns the same object on every call; the holder class creates it on first use.
   */
  public static AdminDashboardViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AdminDashboardViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final AdminDashboardViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AdminDashboardViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
