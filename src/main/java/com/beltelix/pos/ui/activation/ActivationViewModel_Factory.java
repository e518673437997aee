/*
 * Builds ActivationViewModel objects on demand, each wrapping the ConfigStore the stored provider
 * hands back at the time of the call.
 */
package com.beltelix.pos.ui.activation;

import com.beltelix.pos.core.config.ConfigStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ActivationViewModel_Factory implements Factory<ActivationViewModel> {
  private final Provider<ConfigStore> configStoreProvider;

  public ActivationViewModel_Factory(Provider<ConfigStore> configStoreProvider) {
    this.configStoreProvider = configStoreProvider;
  }

  @Override
  public ActivationViewModel get() {
    // Asks the provider for a ConfigStore on every call and wraps it in a new view model, so two
    // calls give two distinct view models.
    return newInstance(configStoreProvider.get());
  }

  public static ActivationViewModel_Factory create(Provider<ConfigStore> configStoreProvider) {
    return new ActivationViewModel_Factory(configStoreProvider);
  }

  public static ActivationViewModel newInstance(ConfigStore configStore) {
    return new ActivationViewModel(configStore);
  }
}
