/*
 * Builds SettingsViewModel instances from an Android Context and the configuration store. On every
 * call, get fetches a value from both stored providers and hands them to newInstance, which calls
 * the constructor with the context first. create and the public constructor are interchangeable
 * ways to build the factory.
 */
package com.beltelix.pos.ui.settings;

import android.content.Context;

import com.beltelix.pos.core.config.ConfigStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ConfigStore> configStoreProvider;

  public SettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<ConfigStore> configStoreProvider) {
    this.contextProvider = contextProvider;
    this.configStoreProvider = configStoreProvider;
  }

  @Override
  public SettingsViewModel get() {
    return newInstance(contextProvider.get(), configStoreProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ConfigStore> configStoreProvider) {
    return new SettingsViewModel_Factory(contextProvider, configStoreProvider);
  }

  public static SettingsViewModel newInstance(Context context, ConfigStore configStore) {
    return new SettingsViewModel(context, configStore);
  }
}
