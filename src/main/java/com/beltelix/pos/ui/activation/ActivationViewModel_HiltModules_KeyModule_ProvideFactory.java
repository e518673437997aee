/*
 * Supplies the constant true for the activation view model's key-set entry through one shared
 * factory object that forwards to the module method.
 */
package com.beltelix.pos.ui.activation;

import dagger.internal.Factory;

public final class ActivationViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ActivationViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ActivationViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    /**
     * Built when InstanceHolder is first touched, on the first create call; class initialization
     * creates it once without locking.
     */
    private static final ActivationViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ActivationViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
