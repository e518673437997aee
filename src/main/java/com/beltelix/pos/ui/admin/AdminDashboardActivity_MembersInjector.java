/*
 * Fills the dependency fields of an AdminDashboardActivity that already exists. It holds seven
 * providers, and injectMembers asks each one for a value once per call. Each value is written
 * straight into the matching field through a static setter. The static setters can also be called
 * alone to set a single field. Nothing is checked, so whatever a provider returns, null included,
 * ends up in the field.
 */
package com.beltelix.pos.ui.admin;

import com.beltelix.pos.backup.BackupRepository;
import com.beltelix.pos.core.config.ConfigStore;
import com.beltelix.pos.core.net.BotApiRepository;
import com.beltelix.pos.core.net.ExitPasswordVerifier;
import com.beltelix.pos.print.PortPrinterManager;
import com.beltelix.pos.print.PrinterManager;
import com.beltelix.pos.scales.ScalesExporter;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AdminDashboardActivity_MembersInjector implements MembersInjector<AdminDashboardActivity> {
  /**
   * Providers are stored rather than values, so each injectMembers call asks them again.
   */
  private final Provider<PrinterManager> printerManagerProvider;

  private final Provider<PortPrinterManager> portPrinterManagerProvider;

  private final Provider<ConfigStore> configStoreProvider;

  private final Provider<ScalesExporter> scalesExporterProvider;

  private final Provider<BackupRepository> backupRepositoryProvider;

  private final Provider<BotApiRepository> botApiRepositoryProvider;

  private final Provider<ExitPasswordVerifier> exitPasswordVerifierProvider;

  /**
   * Only stores the seven providers; no provider is asked for a value until injectMembers runs.
   */
  public AdminDashboardActivity_MembersInjector(Provider<PrinterManager> printerManagerProvider,
      Provider<PortPrinterManager> portPrinterManagerProvider,
      Provider<ConfigStore> configStoreProvider, Provider<ScalesExporter> scalesExporterProvider,
      Provider<BackupRepository> backupRepositoryProvider,
      Provider<BotApiRepository> botApiRepositoryProvider,
      Provider<ExitPasswordVerifier> exitPasswordVerifierProvider) {
    this.printerManagerProvider = printerManagerProvider;
    this.portPrinterManagerProvider = portPrinterManagerProvider;
    this.configStoreProvider = configStoreProvider;
    this.scalesExporterProvider = scalesExporterProvider;
    this.backupRepositoryProvider = backupRepositoryProvider;
    this.botApiRepositoryProvider = botApiRepositoryProvider;
    this.exitPasswordVerifierProvider = exitPasswordVerifierProvider;
  }

  public static MembersInjector<AdminDashboardActivity> create(
      Provider<PrinterManager> printerManagerProvider,
      Provider<PortPrinterManager> portPrinterManagerProvider,
      Provider<ConfigStore> configStoreProvider, Provider<ScalesExporter> scalesExporterProvider,
      Provider<BackupRepository> backupRepositoryProvider,
      Provider<BotApiRepository> botApiRepositoryProvider,
      Provider<ExitPasswordVerifier> exitPasswordVerifierProvider) {
    // Each call builds a new injector around the providers it is given.
    return new AdminDashboardActivity_MembersInjector(printerManagerProvider, portPrinterManagerProvider, configStoreProvider, scalesExporterProvider, backupRepositoryProvider, botApiRepositoryProvider, exitPasswordVerifierProvider);
  }

  @Override
  public void injectMembers(AdminDashboardActivity instance) {
    // Fields are set in this fixed order; if a provider throws, the fields set before it keep
    // their new values and the later ones stay as they were.
    injectPrinterManager(instance, printerManagerProvider.get());
    injectPortPrinterManager(instance, portPrinterManagerProvider.get());
    injectConfigStore(instance, configStoreProvider.get());
    injectScalesExporter(instance, scalesExporterProvider.get());
    injectBackupRepository(instance, backupRepositoryProvider.get());
    injectBotApiRepository(instance, botApiRepositoryProvider.get());
    injectExitPasswordVerifier(instance, exitPasswordVerifierProvider.get());
  }

  /**
   * Writes the field directly, so printerManager in AdminDashboardActivity cannot be private; the
   * same holds for every field these setters write.
   */
  public static void injectPrinterManager(AdminDashboardActivity instance,
      PrinterManager printerManager) {
    instance.printerManager = printerManager;
  }

  public static void injectPortPrinterManager(AdminDashboardActivity instance,
      PortPrinterManager portPrinterManager) {
    instance.portPrinterManager = portPrinterManager;
  }

  public static void injectConfigStore(AdminDashboardActivity instance, ConfigStore configStore) {
    instance.configStore = configStore;
  }

  public static void injectScalesExporter(AdminDashboardActivity instance,
      ScalesExporter scalesExporter) {
    instance.scalesExporter = scalesExporter;
  }

  public static void injectBackupRepository(AdminDashboardActivity instance,
      BackupRepository backupRepository) {
    instance.backupRepository = backupRepository;
  }

  public static void injectBotApiRepository(AdminDashboardActivity instance,
      BotApiRepository botApiRepository) {
    instance.botApiRepository = botApiRepository;
  }

  /**
   * Last of the seven setters; like the others, it overwrites any value already in the field.
   */
  public static void injectExitPasswordVerifier(AdminDashboardActivity instance,
      ExitPasswordVerifier exitPasswordVerifier) {
    instance.exitPasswordVerifier = exitPasswordVerifier;
  }
}
