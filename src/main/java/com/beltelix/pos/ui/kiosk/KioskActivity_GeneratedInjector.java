/*
 * Declares the method a component implements to fill KioskActivity's fields.
 */
package com.beltelix.pos.ui.kiosk;

public interface KioskActivity_GeneratedInjector {
  void injectKioskActivity(KioskActivity kioskActivity);
}
