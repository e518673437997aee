/*
 * Builds UpdateChecker instances for Dagger from four providers held in final fields. Each get
 * call asks every provider for a value and hands them to newInstance, which runs the UpdateChecker
 * constructor; create is a static wrapper around this factory's constructor.
 */
package com.beltelix.pos.update;

import android.content.Context;

import com.beltelix.pos.core.config.ConfigStore;
import com.squareup.moshi.Moshi;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class UpdateChecker_Factory implements Factory<UpdateChecker> {
  private final Provider<Context> contextProvider;

  private final Provider<OkHttpClient> clientProvider;

  private final Provider<Moshi> moshiProvider;

  private final Provider<ConfigStore> configStoreProvider;

  public UpdateChecker_Factory(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider, Provider<Moshi> moshiProvider,
      Provider<ConfigStore> configStoreProvider) {
    this.contextProvider = contextProvider;
    this.clientProvider = clientProvider;
    this.moshiProvider = moshiProvider;
    this.configStoreProvider = configStoreProvider;
  }

  @Override
  public UpdateChecker get() {
    // Providers are queried on every call, so whether the dependencies are shared or fresh depends
    // on how each provider was bound.
    return newInstance(contextProvider.get(), clientProvider.get(), moshiProvider.get(), configStoreProvider.get());
  }

  public static UpdateChecker_Factory create(Provider<Context> contextProvider,
      Provider<OkHttpClient> clientProvider, Provider<Moshi> moshiProvider,
      Provider<ConfigStore> configStoreProvider) {
    return new UpdateChecker_Factory(contextProvider, clientProvider, moshiProvider, configStoreProvider);
  }

  public static UpdateChecker newInstance(Context context, OkHttpClient client, Moshi moshi,
      ConfigStore configStore) {
    // Argument order must match the UpdateChecker constructor.
    return new UpdateChecker(context, client, moshi, configStore);
  }
}
