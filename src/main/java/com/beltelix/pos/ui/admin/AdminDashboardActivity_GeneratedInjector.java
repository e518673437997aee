/*
 * Declares one method through which an AdminDashboardActivity receives its dependencies.
 */
package com.beltelix.pos.ui.admin;

public interface AdminDashboardActivity_GeneratedInjector {
  void injectAdminDashboardActivity(AdminDashboardActivity adminDashboardActivity);
}
