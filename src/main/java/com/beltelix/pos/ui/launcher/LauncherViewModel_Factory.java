/*
 * Builds LauncherViewModel instances from a configuration store, a health repository and a
 * connectivity observer. The factory holds one provider for each. Every get call fetches one value
 * from each provider and passes all three to newInstance, which calls the view model constructor
 * in that same argument order. create is a static alias for the constructor. newInstance can be
 * used alone when the dependencies already exist.
 */
package com.beltelix.pos.ui.launcher;

import com.beltelix.pos.core.config.ConfigStore;
import com.beltelix.pos.core.net.ConnectivityObserver;
import com.beltelix.pos.core.net.HealthRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LauncherViewModel_Factory implements Factory<LauncherViewModel> {
  private final Provider<ConfigStore> configStoreProvider;

  private final Provider<HealthRepository> healthRepositoryProvider;

  private final Provider<ConnectivityObserver> connectivityProvider;

  public LauncherViewModel_Factory(Provider<ConfigStore> configStoreProvider,
      Provider<HealthRepository> healthRepositoryProvider,
      Provider<ConnectivityObserver> connectivityProvider) {
    this.configStoreProvider = configStoreProvider;
    this.healthRepositoryProvider = healthRepositoryProvider;
    this.connectivityProvider = connectivityProvider;
  }

  @Override
  public LauncherViewModel get() {
    // Nothing is cached, so every call produces a separate view model.
    return newInstance(configStoreProvider.get(), healthRepositoryProvider.get(), connectivityProvider.get());
  }

  public static LauncherViewModel_Factory create(Provider<ConfigStore> configStoreProvider,
      Provider<HealthRepository> healthRepositoryProvider,
      Provider<ConnectivityObserver> connectivityProvider) {
    return new LauncherViewModel_Factory(configStoreProvider, healthRepositoryProvider, connectivityProvider);
  }

  public static LauncherViewModel newInstance(ConfigStore configStore,
      HealthRepository healthRepository, ConnectivityObserver connectivity) {
    return new LauncherViewModel(configStore, healthRepository, connectivity);
  }
}
