/*
 * Builds PortPrinterManager instances for Dagger. Each get call asks all four providers for a
 * value (Context, OkHttpClient, ConfigStore and KdsLanGateway) and passes them to newInstance,
 * which calls the constructor with the same argument order. The create method only wraps the
 * providers, so nothing is resolved until get runs.
 */
package com.beltelix.pos.print;

import android.content.Context;

import com.beltelix.pos.core.config.ConfigStore;
import com.beltelix.pos.kds.KdsLanGateway;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class PortPrinterManager_Factory implements Factory<PortPrinterManager> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<ConfigStore> configStoreProvider;

  private final Provider<KdsLanGateway> kdsLanGatewayProvider;

  public PortPrinterManager_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider, Provider<ConfigStore> configStoreProvider,
      Provider<KdsLanGateway> kdsLanGatewayProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
    this.configStoreProvider = configStoreProvider;
    this.kdsLanGatewayProvider = kdsLanGatewayProvider;
  }

  @Override
  public PortPrinterManager get() {
    // Provider lookups happen on every call, so whether the client, config store and gateway are
    // shared between managers depends on how those providers are bound, not on this factory.
    return newInstance(contextProvider.get(), clientProvider.get(), configStoreProvider.get(), kdsLanGatewayProvider.get());
  }

  public static PortPrinterManager_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider, Provider<ConfigStore> configStoreProvider,
      Provider<KdsLanGateway> kdsLanGatewayProvider) {
    return new PortPrinterManager_Factory(contextProvider, clientProvider, configStoreProvider, kdsLanGatewayProvider);
  }

  public static PortPrinterManager newInstance(Context context, OkHttpClient client,
      ConfigStore configStore, KdsLanGateway kdsLanGateway) {
    return new PortPrinterManager(context, client, configStore, kdsLanGateway);
  }
}
