/*
 * Builds ScalesExporter instances for Dagger from a Context, an OkHttpClient and a ConfigStore.
 * The three providers are kept from construction and only read when get runs, so each call yields
 * a new ScalesExporter built from whatever those providers return at that moment.
 */
package com.beltelix.pos.scales;

import android.content.Context;

import com.beltelix.pos.core.config.ConfigStore;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class ScalesExporter_Factory implements Factory<ScalesExporter> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<ConfigStore> configStoreProvider;

  public ScalesExporter_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider, Provider<ConfigStore> configStoreProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
    this.configStoreProvider = configStoreProvider;
  }

  @Override
  public ScalesExporter get() {
    return newInstance(contextProvider.get(), clientProvider.get(), configStoreProvider.get());
  }

  public static ScalesExporter_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider, Provider<ConfigStore> configStoreProvider) {
    return new ScalesExporter_Factory(contextProvider, clientProvider, configStoreProvider);
  }

  /**
   * Forwards the three values unchanged in constructor order: context, client, then config store.
   * A reorder here would need the same reorder in get.
   */
  public static ScalesExporter newInstance(Context context, OkHttpClient client,
      ConfigStore configStore) {
    return new ScalesExporter(context, client, configStore);
  }
}
