package com.beltelix.pos.ui.admin;

import dagger.internal.IdentifierNameString;
import dagger.internal.KeepFieldType;

/**
 * The name of the class key of {@code AdminDashboardViewModel_HiltModules.BindsModule.binds}: the view model maps are
 * keyed by it, so the class itself is loaded only when the key is used.
 */
@IdentifierNameString
public final class AdminDashboardViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.beltelix.pos.ui.admin.AdminDashboardViewModel";

  @KeepFieldType
  AdminDashboardViewModel keepFieldType;
}
