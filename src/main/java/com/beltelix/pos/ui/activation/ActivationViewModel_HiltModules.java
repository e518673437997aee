/*
 * Registers ActivationViewModel with Hilt's view-model map. One module binds the class as a
 * ViewModel under its class key. The other adds that key to the key set with a true entry.
 */
package com.beltelix.pos.ui.activation;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ActivationViewModel_HiltModules {
  private ActivationViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(ActivationViewModel.class)
    public abstract ViewModel binds(ActivationViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(ActivationViewModel.class)
    public static boolean provide() {
      // The value carries no meaning; only the presence of the key matters.
      return true;
    }
  }
}
