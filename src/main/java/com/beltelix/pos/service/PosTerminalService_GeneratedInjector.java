/*
 * Single method that takes a PosTerminalService so its injected fields can be filled.
 */
package com.beltelix.pos.service;

public interface PosTerminalService_GeneratedInjector {
  void injectPosTerminalService(PosTerminalService posTerminalService);
}
