/*
 * Fills the three dependency fields of a KioskActivity from Dagger providers. The constructor, or
 * the static create alias, keeps one provider per dependency. injectMembers then calls get on each
 * provider and passes the result to a static setter that writes the matching field. The fields are
 * set in this order: configuration store, printer manager, port printer manager. The static
 * setters can also be called directly when the instances are already at hand.
 */
package com.beltelix.pos.ui.kiosk;

import com.beltelix.pos.core.config.ConfigStore;
import com.beltelix.pos.print.PortPrinterManager;
import com.beltelix.pos.print.PrinterManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class KioskActivity_MembersInjector implements MembersInjector<KioskActivity> {
  private final Provider<ConfigStore> configStoreProvider;

  private final Provider<PrinterManager> printerManagerProvider;

  private final Provider<PortPrinterManager> portPrinterManagerProvider;

  public KioskActivity_MembersInjector(Provider<ConfigStore> configStoreProvider,
      Provider<PrinterManager> printerManagerProvider,
      Provider<PortPrinterManager> portPrinterManagerProvider) {
    this.configStoreProvider = configStoreProvider;
    this.printerManagerProvider = printerManagerProvider;
    this.portPrinterManagerProvider = portPrinterManagerProvider;
  }

  public static MembersInjector<KioskActivity> create(Provider<ConfigStore> configStoreProvider,
      Provider<PrinterManager> printerManagerProvider,
      Provider<PortPrinterManager> portPrinterManagerProvider) {
    return new KioskActivity_MembersInjector(configStoreProvider, printerManagerProvider, portPrinterManagerProvider);
  }

  @Override
  public void injectMembers(KioskActivity instance) {
    // The providers are queried only at injection time, once per call, so each activity gets
    // whatever each provider returns at that moment.
    injectConfigStore(instance, configStoreProvider.get());
    injectPrinterManager(instance, printerManagerProvider.get());
    injectPortPrinterManager(instance, portPrinterManagerProvider.get());
  }

  public static void injectConfigStore(KioskActivity instance, ConfigStore configStore) {
    // The field is assigned directly, so KioskActivity must keep it non-private and visible to
    // this package.
    instance.configStore = configStore;
  }

  public static void injectPrinterManager(KioskActivity instance, PrinterManager printerManager) {
    instance.printerManager = printerManager;
  }

  public static void injectPortPrinterManager(KioskActivity instance,
      PortPrinterManager portPrinterManager) {
    instance.portPrinterManager = portPrinterManager;
  }
}
