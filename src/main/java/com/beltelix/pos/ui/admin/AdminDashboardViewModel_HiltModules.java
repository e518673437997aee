/*
 * Puts AdminDashboardViewModel into Hilt's view-model map under its class key, and adds that key
 * to the matching key set with the constant value true.
 */
package com.beltelix.pos.ui.admin;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AdminDashboardViewModel_HiltModules {
  private AdminDashboardViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds rather than provides, so the map entry reuses however AdminDashboardViewModel itself
     * is built.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @LazyClassKey(AdminDashboardViewModel.class)
    public abstract ViewModel binds(AdminDashboardViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @LazyClassKey(AdminDashboardViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
