/*
 * Declares one method through which an ActivationActivity instance receives its dependencies.
 */
package com.beltelix.pos.ui.activation;

public interface ActivationActivity_GeneratedInjector {
  void injectActivationActivity(ActivationActivity activationActivity);
}
