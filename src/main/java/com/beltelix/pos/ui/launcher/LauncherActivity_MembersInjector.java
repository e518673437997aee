/*
 * Fills the configuration store and update checker fields of a LauncherActivity. The constructor
 * stores one provider for each dependency. injectMembers calls get once per provider and routes
 * each value through a static setter, configuration store first. The setters assign the fields
 * directly, so those fields must stay visible from this package.
 */
package com.beltelix.pos.ui.launcher;

import com.beltelix.pos.core.config.ConfigStore;
import com.beltelix.pos.update.UpdateChecker;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LauncherActivity_MembersInjector implements MembersInjector<LauncherActivity> {
  private final Provider<ConfigStore> configStoreProvider;

  private final Provider<UpdateChecker> updateCheckerProvider;

  public LauncherActivity_MembersInjector(Provider<ConfigStore> configStoreProvider,
      Provider<UpdateChecker> updateCheckerProvider) {
    this.configStoreProvider = configStoreProvider;
    this.updateCheckerProvider = updateCheckerProvider;
  }

  public static MembersInjector<LauncherActivity> create(Provider<ConfigStore> configStoreProvider,
      Provider<UpdateChecker> updateCheckerProvider) {
    return new LauncherActivity_MembersInjector(configStoreProvider, updateCheckerProvider);
  }

  @Override
  public void injectMembers(LauncherActivity instance) {
    // No null check happens here; each value is stored exactly as its provider returns it.
    injectConfigStore(instance, configStoreProvider.get());
    injectUpdateChecker(instance, updateCheckerProvider.get());
  }

  public static void injectConfigStore(LauncherActivity instance, ConfigStore configStore) {
    instance.configStore = configStore;
  }

  public static void injectUpdateChecker(LauncherActivity instance,
      UpdateChecker updateChecker) {
    instance.updateChecker = updateChecker;
  }
}
