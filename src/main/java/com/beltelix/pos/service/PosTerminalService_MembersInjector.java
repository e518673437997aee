/*
 * Fills five fields of an existing PosTerminalService: order poller, printer manager, port printer
 * manager, update checker and LAN gateway. The injector keeps one Provider per field from
 * construction. Each injectMembers call resolves every provider once and passes the result to a
 * matching public static setter that writes the field directly, so the same assignments can also
 * be made without an injector instance.
 */
package com.beltelix.pos.service;

import com.beltelix.pos.kds.KdsLanGateway;
import com.beltelix.pos.orders.OrderPoller;
import com.beltelix.pos.print.PortPrinterManager;
import com.beltelix.pos.print.PrinterManager;
import com.beltelix.pos.update.UpdateChecker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PosTerminalService_MembersInjector implements MembersInjector<PosTerminalService> {
  private final Provider<OrderPoller> orderPollerProvider;

  private final Provider<PrinterManager> printerManagerProvider;

  private final Provider<PortPrinterManager> portPrinterManagerProvider;

  private final Provider<UpdateChecker> updateCheckerProvider;

  private final Provider<KdsLanGateway> kdsLanGatewayProvider;

  public PosTerminalService_MembersInjector(Provider<OrderPoller> orderPollerProvider,
      Provider<PrinterManager> printerManagerProvider,
      Provider<PortPrinterManager> portPrinterManagerProvider,
      Provider<UpdateChecker> updateCheckerProvider,
      Provider<KdsLanGateway> kdsLanGatewayProvider) {
    this.orderPollerProvider = orderPollerProvider;
    this.printerManagerProvider = printerManagerProvider;
    this.portPrinterManagerProvider = portPrinterManagerProvider;
    this.updateCheckerProvider = updateCheckerProvider;
    this.kdsLanGatewayProvider = kdsLanGatewayProvider;
  }

  /**
   * Static counterpart of the constructor; it only stores the providers, so no dependency is
   * created until injectMembers runs.
   */
  public static MembersInjector<PosTerminalService> create(
      Provider<OrderPoller> orderPollerProvider, Provider<PrinterManager> printerManagerProvider,
      Provider<PortPrinterManager> portPrinterManagerProvider,
      Provider<UpdateChecker> updateCheckerProvider,
      Provider<KdsLanGateway> kdsLanGatewayProvider) {
    return new PosTerminalService_MembersInjector(orderPollerProvider, printerManagerProvider, portPrinterManagerProvider, updateCheckerProvider, kdsLanGatewayProvider);
  }

  @Override
  public void injectMembers(PosTerminalService instance) {
    // Fields are set one after another in a fixed order; if a provider throws, the fields set
    // before it keep their new values and the rest stay unset.
    injectOrderPoller(instance, orderPollerProvider.get());
    injectPrinterManager(instance, printerManagerProvider.get());
    injectPortPrinterManager(instance, portPrinterManagerProvider.get());
    injectUpdateChecker(instance, updateCheckerProvider.get());
    injectKdsLanGateway(instance, kdsLanGatewayProvider.get());
  }

  /**
   * Each setter assigns without null checks, so a null instance throws NullPointerException while
   * a null value is simply stored.
   */
  public static void injectOrderPoller(PosTerminalService instance, OrderPoller orderPoller) {
    instance.orderPoller = orderPoller;
  }

  public static void injectPrinterManager(PosTerminalService instance,
      PrinterManager printerManager) {
    instance.printerManager = printerManager;
  }

  public static void injectPortPrinterManager(PosTerminalService instance,
      PortPrinterManager portPrinterManager) {
    instance.portPrinterManager = portPrinterManager;
  }

  public static void injectUpdateChecker(PosTerminalService instance,
      UpdateChecker updateChecker) {
    instance.updateChecker = updateChecker;
  }

  public static void injectKdsLanGateway(PosTerminalService instance,
      KdsLanGateway kdsLanGateway) {
    instance.kdsLanGateway = kdsLanGateway;
  }
}
