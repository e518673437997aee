/*
 * Builds OrderPoller instances for Dagger by pulling a Context and a BotApiRepository from their
 * providers on each get call and passing them, in that order, to the constructor through
 * newInstance.
 */
package com.beltelix.pos.orders;

import android.content.Context;

import com.beltelix.pos.core.net.BotApiRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OrderPoller_Factory implements Factory<OrderPoller> {
  private final Provider<Context> contextProvider;

  private final Provider<BotApiRepository> apiProvider;

  public OrderPoller_Factory(Provider<Context> contextProvider,
      Provider<BotApiRepository> apiProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public OrderPoller get() {
    return newInstance(contextProvider.get(), apiProvider.get());
  }

  public static OrderPoller_Factory create(Provider<Context> contextProvider,
      Provider<BotApiRepository> apiProvider) {
    return new OrderPoller_Factory(contextProvider, apiProvider);
  }

  /**
   * Static entry that skips the providers, so callers that already hold both values can construct
   * an OrderPoller directly.
   */
  public static OrderPoller newInstance(Context context, BotApiRepository api) {
    return new OrderPoller(context, api);
  }
}
