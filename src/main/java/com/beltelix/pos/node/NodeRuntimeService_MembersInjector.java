/*
 * Fills the configStore field of an existing NodeRuntimeService for Dagger: each injectMembers
 * call pulls one ConfigStore from the stored Provider and hands it to the static setter.
 */
package com.beltelix.pos.node;

import com.beltelix.pos.core.config.ConfigStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NodeRuntimeService_MembersInjector implements MembersInjector<NodeRuntimeService> {
  private final Provider<ConfigStore> configStoreProvider;

  public NodeRuntimeService_MembersInjector(Provider<ConfigStore> configStoreProvider) {
    this.configStoreProvider = configStoreProvider;
  }

  public static MembersInjector<NodeRuntimeService> create(
      Provider<ConfigStore> configStoreProvider) {
    return new NodeRuntimeService_MembersInjector(configStoreProvider);
  }

  @Override
  public void injectMembers(NodeRuntimeService instance) {
    injectConfigStore(instance, configStoreProvider.get());
  }

  /**
   * Writes the field directly, so configStore must be visible to this package; a null instance
   * throws NullPointerException.
   */
  public static void injectConfigStore(NodeRuntimeService instance, ConfigStore configStore) {
    instance.configStore = configStore;
  }
}
