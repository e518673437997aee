/*
 * Declares the method a component implements to fill PrinterSetupActivity's fields.
 */
package com.beltelix.pos.ui.printer;

public interface PrinterSetupActivity_GeneratedInjector {
  void injectPrinterSetupActivity(PrinterSetupActivity printerSetupActivity);
}
