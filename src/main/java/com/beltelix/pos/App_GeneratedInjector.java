package com.beltelix.pos;

/**
 * SingletonC implements this, so App is injected from the root graph.
 */
public interface App_GeneratedInjector {
  /**
   * Only singleton-level bindings are available to App through this call.
   */
  void injectApp(App app);
}
