/*
 * Builds ScaleSyncManager instances for Dagger from an OkHttpClient and a ConfigStore, neither of
 * which needs an Android Context; get resolves both providers on every call and forwards the
 * values through newInstance.
 */
package com.beltelix.pos.scales;

import com.beltelix.pos.core.config.ConfigStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class ScaleSyncManager_Factory implements Factory<ScaleSyncManager> {
  private final Provider<OkHttpClient> clientProvider;

  private final Provider<ConfigStore> configStoreProvider;

  public ScaleSyncManager_Factory(Provider<OkHttpClient> clientProvider,
      Provider<ConfigStore> configStoreProvider) {
    this.clientProvider = clientProvider;
    this.configStoreProvider = configStoreProvider;
  }

  @Override
  public ScaleSyncManager get() {
    // The client is resolved before the config store, matching the constructor's parameter order.
    return newInstance(clientProvider.get(), configStoreProvider.get());
  }

  public static ScaleSyncManager_Factory create(Provider<OkHttpClient> clientProvider,
      Provider<ConfigStore> configStoreProvider) {
    return new ScaleSyncManager_Factory(clientProvider, configStoreProvider);
  }

  /**
   * Usable without providers when both values are already at hand.
   */
  public static ScaleSyncManager newInstance(OkHttpClient client, ConfigStore configStore) {
    return new ScaleSyncManager(client, configStore);
  }
}
