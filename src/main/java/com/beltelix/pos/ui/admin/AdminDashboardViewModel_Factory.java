/*
 * Creates AdminDashboardViewModel instances from ten collaborators: an Android Context, the bot
 * API repository, and the health, ECR, fingerprint, scale-sync, port-printer, backup, Drive-upload
 * and config objects. The factory holds a provider for each collaborator. On every get it asks all
 * ten providers for a value and passes the results to the view model constructor. Both the
 * instance path and the static path go through newInstance, which is where the constructor is
 * called, so the view model is always built the same way.
 */
package com.beltelix.pos.ui.admin;

import android.content.Context;

import com.beltelix.pos.backup.BackupRepository;
import com.beltelix.pos.backup.DriveUploader;
import com.beltelix.pos.core.config.ConfigStore;
import com.beltelix.pos.core.net.BotApiRepository;
import com.beltelix.pos.ecr.EcrManager;
import com.beltelix.pos.fingerprint.FingerprintManager;
import com.beltelix.pos.health.HealthMonitor;
import com.beltelix.pos.print.PortPrinterManager;
import com.beltelix.pos.scales.ScaleSyncManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdminDashboardViewModel_Factory implements Factory<AdminDashboardViewModel> {
  private final Provider<Context> contextProvider;

  /**
   * Named apiProvider, yet it feeds the constructor parameter api, of type BotApiRepository.
   */
  private final Provider<BotApiRepository> apiProvider;

  private final Provider<HealthMonitor> healthMonitorProvider;

  private final Provider<EcrManager> ecrManagerProvider;

  private final Provider<FingerprintManager> fingerprintManagerProvider;

  private final Provider<ScaleSyncManager> scaleSyncManagerProvider;

  private final Provider<PortPrinterManager> portPrinterManagerProvider;

  private final Provider<BackupRepository> backupRepositoryProvider;

  private final Provider<DriveUploader> driveUploaderProvider;

  private final Provider<ConfigStore> configStoreProvider;

  /**
   * Stores the providers only; nothing is resolved until get is called.
   */
  public AdminDashboardViewModel_Factory(Provider<Context> contextProvider,
      Provider<BotApiRepository> apiProvider, Provider<HealthMonitor> healthMonitorProvider,
      Provider<EcrManager> ecrManagerProvider,
      Provider<FingerprintManager> fingerprintManagerProvider,
      Provider<ScaleSyncManager> scaleSyncManagerProvider,
      Provider<PortPrinterManager> portPrinterManagerProvider,
      Provider<BackupRepository> backupRepositoryProvider,
      Provider<DriveUploader> driveUploaderProvider, Provider<ConfigStore> configStoreProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.healthMonitorProvider = healthMonitorProvider;
    this.ecrManagerProvider = ecrManagerProvider;
    this.fingerprintManagerProvider = fingerprintManagerProvider;
    this.scaleSyncManagerProvider = scaleSyncManagerProvider;
    this.portPrinterManagerProvider = portPrinterManagerProvider;
    this.backupRepositoryProvider = backupRepositoryProvider;
    this.driveUploaderProvider = driveUploaderProvider;
    this.configStoreProvider = configStoreProvider;
  }

  @Override
  public AdminDashboardViewModel get() {
    // Providers are read left to right in constructor order. Calling get twice asks each of the
    // ten providers twice and yields two separate view model objects, since newInstance always
    // uses new.
    return newInstance(contextProvider.get(), apiProvider.get(), healthMonitorProvider.get(), ecrManagerProvider.get(), fingerprintManagerProvider.get(), scaleSyncManagerProvider.get(), portPrinterManagerProvider.get(), backupRepositoryProvider.get(), driveUploaderProvider.get(), configStoreProvider.get());
  }

  /**
   * Static counterpart of the constructor; each call returns a new factory over the given
   * providers.
   */
  public static AdminDashboardViewModel_Factory create(Provider<Context> contextProvider,
      Provider<BotApiRepository> apiProvider, Provider<HealthMonitor> healthMonitorProvider,
      Provider<EcrManager> ecrManagerProvider,
      Provider<FingerprintManager> fingerprintManagerProvider,
      Provider<ScaleSyncManager> scaleSyncManagerProvider,
      Provider<PortPrinterManager> portPrinterManagerProvider,
      Provider<BackupRepository> backupRepositoryProvider,
      Provider<DriveUploader> driveUploaderProvider, Provider<ConfigStore> configStoreProvider) {
    return new AdminDashboardViewModel_Factory(contextProvider, apiProvider, healthMonitorProvider, ecrManagerProvider, fingerprintManagerProvider, scaleSyncManagerProvider, portPrinterManagerProvider, backupRepositoryProvider, driveUploaderProvider, configStoreProvider);
  }

  /**
   * Arguments go to the constructor in the order they arrive and are passed through unchecked, so
   * a null reaches the view model as is.
   */
  public static AdminDashboardViewModel newInstance(Context context, BotApiRepository api,
      HealthMonitor healthMonitor, EcrManager ecrManager, FingerprintManager fingerprintManager,
      ScaleSyncManager scaleSyncManager, PortPrinterManager portPrinterManager,
      BackupRepository backupRepository, DriveUploader driveUploader, ConfigStore configStore) {
    return new AdminDashboardViewModel(context, api, healthMonitor, ecrManager, fingerprintManager, scaleSyncManager, portPrinterManager, backupRepository, driveUploader, configStore);
  }
}
