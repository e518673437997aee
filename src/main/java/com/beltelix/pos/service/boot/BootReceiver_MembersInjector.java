/*
 * Fills the configStore field of an existing BootReceiver: injectMembers resolves the stored
 * ConfigStore provider once per call and hands the value to the static setter.
 */
package com.beltelix.pos.service.boot;

import com.beltelix.pos.core.config.ConfigStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BootReceiver_MembersInjector implements MembersInjector<BootReceiver> {
  private final Provider<ConfigStore> configStoreProvider;

  public BootReceiver_MembersInjector(Provider<ConfigStore> configStoreProvider) {
    this.configStoreProvider = configStoreProvider;
  }

  public static MembersInjector<BootReceiver> create(Provider<ConfigStore> configStoreProvider) {
    return new BootReceiver_MembersInjector(configStoreProvider);
  }

  @Override
  public void injectMembers(BootReceiver instance) {
    injectConfigStore(instance, configStoreProvider.get());
  }

  /**
   * Direct field write, so configStore must not be private in BootReceiver, which shares this
   * package.
   */
  public static void injectConfigStore(BootReceiver instance, ConfigStore configStore) {
    instance.configStore = configStore;
  }
}
