package com.beltelix.pos.ui.settings;

import dagger.internal.IdentifierNameString;
import dagger.internal.KeepFieldType;

/**
 * The name of the class key of {@code SettingsViewModel_HiltModules.KeyModule.provide}: the view model maps are
 * keyed by it, so the class itself is loaded only when the key is used.
 */
@IdentifierNameString
public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.beltelix.pos.ui.settings.SettingsViewModel";

  @KeepFieldType
  SettingsViewModel keepFieldType;
}
