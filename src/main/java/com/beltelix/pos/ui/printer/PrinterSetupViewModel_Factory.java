/*
 * Builds PrinterSetupViewModel instances from an Android Context, the configuration store and a
 * printer manager. Each get call pulls one value from each of the three stored providers. It
 * forwards them to newInstance, which passes them to the constructor in the order context,
 * configuration store, printer manager. No instance is reused between calls.
 */
package com.beltelix.pos.ui.printer;

import android.content.Context;

import com.beltelix.pos.core.config.ConfigStore;
import com.beltelix.pos.print.PrinterManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PrinterSetupViewModel_Factory implements Factory<PrinterSetupViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<ConfigStore> configStoreProvider;

  private final Provider<PrinterManager> printerManagerProvider;

  public PrinterSetupViewModel_Factory(Provider<Context> contextProvider,
      Provider<ConfigStore> configStoreProvider,
      Provider<PrinterManager> printerManagerProvider) {
    this.contextProvider = contextProvider;
    this.configStoreProvider = configStoreProvider;
    this.printerManagerProvider = printerManagerProvider;
  }

  @Override
  public PrinterSetupViewModel get() {
    return newInstance(contextProvider.get(), configStoreProvider.get(), printerManagerProvider.get());
  }

  public static PrinterSetupViewModel_Factory create(Provider<Context> contextProvider,
      Provider<ConfigStore> configStoreProvider,
      Provider<PrinterManager> printerManagerProvider) {
    return new PrinterSetupViewModel_Factory(contextProvider, configStoreProvider, printerManagerProvider);
  }

  /**
   * This method is static, so code that already holds the three dependencies can build a view
   * model without going through any provider.
   */
  public static PrinterSetupViewModel newInstance(Context context, ConfigStore configStore,
      PrinterManager printerManager) {
    return new PrinterSetupViewModel(context, configStore, printerManager);
  }
}
