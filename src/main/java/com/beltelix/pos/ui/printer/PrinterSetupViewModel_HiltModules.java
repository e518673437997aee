/*
 * Registers PrinterSetupViewModel with Hilt's view model lookup through two Dagger modules.
 * BindsModule binds the injected view model into the ViewModel map under its class key. KeyModule
 * puts that same class key, paired with true, into the key set.
 */
package com.beltelix.pos.ui.printer;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PrinterSetupViewModel_HiltModules {
  private PrinterSetupViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(PrinterSetupViewModel.class)
    public abstract ViewModel binds(PrinterSetupViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(PrinterSetupViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
