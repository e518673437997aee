/*
 * Builds PrinterManager instances for Dagger from a Context and a ConfigStore; the providers are
 * stored at construction, read on each get call, and their values passed through newInstance to
 * the constructor.
 */
package com.beltelix.pos.print;

import android.content.Context;

import com.beltelix.pos.core.config.ConfigStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrinterManager_Factory implements Factory<PrinterManager> {
  private final Provider<Context> contextProvider;

  private final Provider<ConfigStore> configStoreProvider;

  public PrinterManager_Factory(Provider<Context> contextProvider,
      Provider<ConfigStore> configStoreProvider) {
    this.contextProvider = contextProvider;
    this.configStoreProvider = configStoreProvider;
  }

  @Override
  public PrinterManager get() {
    return newInstance(contextProvider.get(), configStoreProvider.get());
  }

  public static PrinterManager_Factory create(Provider<Context> contextProvider,
      Provider<ConfigStore> configStoreProvider) {
    return new PrinterManager_Factory(contextProvider, configStoreProvider);
  }

  /**
   * Argument order must match the PrinterManager constructor, which takes the context first and
   * the config store second.
   */
  public static PrinterManager newInstance(Context context, ConfigStore configStore) {
    return new PrinterManager(context, configStore);
  }
}
