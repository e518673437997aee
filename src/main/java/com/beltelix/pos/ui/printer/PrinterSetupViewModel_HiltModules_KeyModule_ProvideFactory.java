/*
 * Wraps KeyModule.provide, which always returns true, as a Dagger Factory of Boolean. create hands
 * back one shared instance, which the holder class creates lazily when it is first accessed.
 */
package com.beltelix.pos.ui.printer;

import dagger.internal.Factory;

public final class PrinterSetupViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PrinterSetupViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PrinterSetupViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final PrinterSetupViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PrinterSetupViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
