/*
 * Moves a server's bundled PostgreSQL install to a newer version in place, or back to the old one,
 * by swapping directory trees between the db home and a backup location. The backup holds "pgsql"
 * for the newly extracted install and "pgsql_old" for the install being replaced. upgrade runs the
 * pre-migration hooks and then one of two paths. For a minor change it swaps everything except the
 * data directory. For a major change it swaps whole trees, starts the old and new servers side by
 * side and hands the data transfer to a subclass's doMajorUpgrade, retrying with fallback handlers
 * on MigrationFailureException. Post-migration hooks follow. downgrade swaps pgsql_old back in.
 * Progress, locations and failure reasons go through the object returned by
 * MigrationStatus.getStatus(), and temporary conf files written into ext_conf directories tune
 * both servers during a major upgrade.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.DefaultDataSourcePlugIn;
import com.adventnet.ds.query.Column;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.tools.CreateDBUser;
import com.zoho.mickey.tools.postgres.CreatePostgresDBUser;
import com.zoho.mickey.tools.postgres.SetupPostgresDB;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Base for bundled-install migrations: subclasses supply only doMajorUpgrade, while every
 * directory move, server start and stop, credential step and cleanup around it is done here.
 */
public abstract class BundledPGMigration extends AbstractPGMigrate {

	private static final Logger LOGGER = Logger.getLogger(BundledPGMigration.class.getName());

	/**
	 * Returns SUCCESS without touching anything when the target version is not newer. Otherwise it
	 * returns the minor or major path's result, or FAILURE if any step after the pre-migration
	 * hooks fails.
	 */
	@Override
	public MigrationResult upgrade(MigrationConfig migrationConfig) throws Exception {
		// LOWER and SAME are both treated as success, so calling upgrade twice with the same
		// versions is a no-op the second time.
		if (migrationConfig.getVersionDiffType() == PGVersion.DiffType.LOWER || migrationConfig.getVersionDiffType() == PGVersion.DiffType.SAME) {
			LOGGER.log(Level.INFO, "Upgrade is skipped as the version is same or lower");
			return MigrationResult.SUCCESS;
		}
		Properties srcDbParams = migrationConfig.getSrcDbParams();
		// Both backup locations are stored on the shared status before preInvokeMigration runs,
		// because that method and postInvokeMigration read them back from the status rather than
		// from the config.
		File pgsqlOldBackupLocation = new File(migrationConfig.getBackupLocation() + File.separator + "pgsql_old");
		MigrationStatus.getStatus().setOldDBLocation(pgsqlOldBackupLocation);
		File pgsqlNewBackupLocation = new File(migrationConfig.getBackupLocation() + File.separator + "pgsql");
		MigrationStatus.getStatus().setNewDBExtractedLocation(pgsqlNewBackupLocation);
		MigrationStatus.getStatus().setState(MigrationState.PRE_MIGRATING);

		migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Pre Migration Steps in progress");
		// Must run before any directory moves: it copies ext conf files into the extracted new
		// install, adjusts its configuration and stops the running server, throwing if the server
		// is still up.
		preInvokeMigration(migrationConfig);

		MigrationStatus.getStatus().setState(MigrationState.MIGRATING);

		// Starts as FAILURE so that an exception from the minor path returns FAILURE, and so that
		// a handler that returns without a result leaves FAILURE.
		MigrationResult migrationResult = MigrationResult.FAILURE;

		// A minor change keeps the existing data directory in place and only swaps binaries, so no
		// second server, credential lookup or fallback handling is needed.
		if (migrationConfig.getVersionDiffType() == PGVersion.DiffType.MINOR) {
			try {
				migrationResult = doMinorUpgrade(migrationConfig);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				return migrationResult;
			}
		} else if (migrationConfig.getVersionDiffType() == PGVersion.DiffType.MAJOR) {
			LOGGER.log(Level.INFO, "Moving current database to backup");
			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving current database to backup");
			// The whole db home, data directory included, becomes pgsql_old, and this tree is what
			// the old server is later started from.
			boolean isMoved = MigrationUtil.moveDirectoryWithRetry(migrationConfig.getDbHome(), pgsqlOldBackupLocation, migrationConfig.getMoveDirectoryRetries());
			if (!isMoved) {
				String message = "Unable to rename existing Postgres directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.";
				LOGGER.severe(message);
				migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, message);
				return MigrationResult.FAILURE;
			}

			LOGGER.log(Level.INFO, "{0} successfully renamed to {1}", new Object[]{migrationConfig.getOldVersion(), pgsqlOldBackupLocation});
			LOGGER.log(Level.INFO, "Moving new database from backup to DB Home");
			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving new database from backup to DB Home");

			// On failure here the db home is empty, so the next step moves pgsql_old back to
			// restore the original layout. That restore move's result is not checked.
			isMoved = MigrationUtil.moveDirectoryWithRetry(pgsqlNewBackupLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
			if (!isMoved) {
				String message = "Unable to move Postgres directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.";
				LOGGER.severe(message);
				migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, message);
				MigrationUtil.moveDirectoryWithRetry(pgsqlOldBackupLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
				return MigrationResult.FAILURE;
			}

			LOGGER.log(Level.INFO, "{0} successfully moved to {1}", new Object[]{migrationConfig.getNewVersion(), migrationConfig.getDbHome()});

			DBAdapter srcDbAdapter = migrationConfig.getSrcDbAdapter();

			// The old install now lives under the backup, so db.home is repointed there and the
			// initializer is re-run with these params before the old server is touched again.
			srcDbParams.setProperty("db.home", migrationConfig.getBackupLocation() + File.separator + "pgsql_old");
			((DefaultPostgresDBInitializer) srcDbAdapter.getDBInitializer()).initialize(srcDbParams);

			String backupDataDirectoryPath = Paths.get(migrationConfig.getBackupLocation(), "pgsql_old", "data").toString();
			LOGGER.log(Level.INFO, "Resetting data directory permission at backup location {0}", backupDataDirectoryPath);
			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Resetting data directory permission at backup location");
			// The moved data directory has to be usable from its new path before the old server is
			// started from it.
			MigrationUtil.resetDataDirectoryPermission(migrationConfig.getServerHome(), backupDataDirectoryPath);

			// Fetched after the moves but before any handler runs, so every attempt in the loop
			// below shares one superuser password.
			String superUserPassword = fetchSuperUserCredentials(migrationConfig, srcDbParams);
			// The destination params start as a copy of the source params. Any keys the adapter
			// splits out of the JDBC URL then overwrite same-named keys, and db.home is set to the
			// real db home where the new install now sits.
			Properties destDbParams = (Properties) srcDbParams.clone();
			String destUrl = destDbParams.getProperty("url");
			Map dbProperties = migrationConfig.getSrcDbAdapter().splitConnectionURL(destUrl);
			destDbParams.putAll(dbProperties);

			// Both param sets carry the superuser password. invokeMajorUpgrade and
			// prepareNewDBForMigration read it from the destination set to initialise the new data
			// directory and to connect as postgres.
			srcDbParams.put("superuser_pass", superUserPassword);
			destDbParams.put("superuser_pass", superUserPassword);
			destDbParams.put("db.home", migrationConfig.getDbHome());

			try {
				List<PGMigrate> migrationHandlers = migrationConfig.getFallbackMigrationHandlers();

				// This instance is inserted at the front of the returned list, so index 0 is
				// always the primary attempt and every later entry is a fallback.
				migrationHandlers.add(0, this);
				int index = 0;

				// index is advanced before the attempt so that the catch blocks can ask whether
				// any handler remains. Example with [this, A, B]: this runs with isFallback false;
				// if it throws MigrationFailureException, index is 1 < 3, so the data directory is
				// wiped and A runs next as a fallback.
				for (int handlers = migrationHandlers.size(); index < handlers; ) {
					PGMigrate migrationHandler = migrationHandlers.get(index);
					boolean isFallback = index != 0;
					index++;
					// Entries that are not BundledPGMigration are skipped; if the skipped one is
					// the last entry, the attempts count as exhausted and FAILURE is returned.
					if (migrationHandler instanceof BundledPGMigration) {
						try {
							LOGGER.log(Level.INFO, "Migrating with migration handler :: {0}", migrationHandler.getClass().getName());
							// The source params are cloned per attempt because invokeMajorUpgrade
							// rewrites their url and Port to the temporary port. The destination
							// params are passed uncloned, so URL changes made to them, such as SSL
							// disabling, carry into later attempts. Any return from the attempt
							// ends the loop, including a FAILURE result.
							migrationResult = ((BundledPGMigration) migrationHandler).invokeMajorUpgrade(migrationConfig, (Properties) srcDbParams.clone(), destDbParams, isFallback);
							break;
						} catch (MigrationFailureException migrationFailureException) {
							LOGGER.log(Level.SEVERE, "Exception occurred while invoking major upgrade " + migrationFailureException.getMessage(), migrationFailureException);
							// A remaining handler exists, so the half-initialised data directory
							// in the db home is deleted to let the next attempt initialise a fresh
							// one.
							if (index < migrationHandlers.size()) {
								LOGGER.log(Level.INFO, "Cleaning up inconsistent data directory");
								migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Cleaning up inconsistent data directory");
								DeleteUtil.delete(Paths.get(migrationConfig.getDbHome().getAbsolutePath(), "data"));
							} else {
								// The last handler also failed, so its exception is recorded as
								// the reason and FAILURE, the value still held, is returned.
								MigrationStatus.getStatus().setFailureReason(migrationFailureException);
								return migrationResult;
							}
						} catch (Exception e) {
							// Any exception other than MigrationFailureException ends migration at
							// once without trying fallbacks.
							LOGGER.log(Level.SEVERE, e.getMessage(), e);
							MigrationStatus.getStatus().setFailureReason(e);
							return migrationResult;
						}
					} else if (index >= handlers) {
						LOGGER.log(Level.INFO, "Migration attempts have been exhausted");
						return MigrationResult.FAILURE;
					}
				}
			} catch (Exception exception) {
				// Catches failures outside a single handler call, such as the data-directory
				// deletion between attempts.
				LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
				MigrationStatus.getStatus().setFailureReason(exception);
				return MigrationResult.FAILURE;
			} finally {
				// Runs on every exit from the major path, including the returns inside the loop,
				// so the temporary conf files never remain in either install after the major path.
				cleanupNewDBAfterMigration(migrationConfig);
				cleanupOldDBAfterMigration(migrationConfig);
			}

		}

		// Reached after the minor path returns normally and after the major loop ends without
		// returning. Post-migration hooks still run then, and the held result, which may be
		// FAILURE, is returned.
		try {
			MigrationStatus.getStatus().setState(MigrationState.POST_MIGRATING);
			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Post Migration Steps in progress");
			// Migrates pg_hba.conf for a major change and restarts the server only if it was
			// running before migration.
			postInvokeMigration(migrationConfig);
			return migrationResult;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			MigrationStatus.getStatus().setFailureReason(e);
			return MigrationResult.FAILURE;
		}
	}

	/**
	 * Called by invokeMajorUpgrade once the new server is prepared and the old one is running on a
	 * spare port. A MigrationFailureException thrown here makes upgrade try the next fallback
	 * handler.
	 */
	protected abstract MigrationResult doMajorUpgrade(MigrationConfig migrationConfig) throws Exception;

	/**
	 * Following operations are executed while doing minor upgrade.
	 * <ul>
	 *     <li>Move everything except the data directory from the db home to pgsql_old in the backup location</li>
	 *     <li>Move everything except the data directory from the extracted pgsql in the backup location to the db home</li>
	 *     <li>Delete the extracted pgsql in the backup location</li>
	 *     <li>Execute initPgsql script to reset data directory permission</li>
	 * </ul>
	 * If a move fails, the moved contents are restored.
	 * @param upgradeConfig migration config
	 * @return <code>MigrationResult</code> SUCCESS or FAILURE
	 */
	protected MigrationResult doMinorUpgrade(MigrationConfig upgradeConfig) throws Exception {
		LOGGER.log(Level.INFO, "Going to perform minor upgrade");
		LOGGER.log(Level.INFO, "Moving current database to backup");

		// These paths match the ones upgrade stored on the status, so the minor path and a later
		// downgrade agree on where pgsql_old lives.
		File pgsqlOldBackupLocation = new File(upgradeConfig.getBackupLocation() + File.separator + "pgsql_old");
		File pgsqlNewBackupLocation = new File(upgradeConfig.getBackupLocation() + File.separator + "pgsql");
		// The data directory is matched by name without regard to case and stays in the db home,
		// so the new binaries run against the existing cluster.
		File []dirs = upgradeConfig.getDbHome().listFiles(file -> !file.getName().equalsIgnoreCase("data"));

		LOGGER.log(Level.INFO, "List of files and directories in the specified directory :: {0} :: to be moved are :: {1}",
				new Object[]{upgradeConfig.getDbHome(), Arrays.stream(dirs).map(file -> file.getName()).collect(Collectors.joining(" :: "))});

		upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving current database to backup");
		// isMoved is read in the finally block, so it starts false: an exception partway through
		// the loop also triggers the restore branch there.
		boolean isMoved = false;

		try {
			for (File dir : dirs) {
				isMoved = MigrationUtil.moveDirectoryWithRetry(dir, new File(pgsqlOldBackupLocation.getPath(), dir.getName()), upgradeConfig.getMoveDirectoryRetries());
				if (!isMoved)
					break;
			}
		} finally {
			// On failure everything already moved into pgsql_old is moved back to the db home
			// before the error is reported. That restores a partial move, because only moved
			// entries exist in pgsql_old.
			if (isMoved) {
				LOGGER.log(Level.INFO, "{0} successfully renamed to {1} except data folder", new Object[]{upgradeConfig.getOldVersion(), pgsqlOldBackupLocation});
			} else {
				String message = "Unable to rename existing Postgres directory. The action can't be completed because the folder or a file in it"
						+ " is open in another program. Close the folder or file and try again.";
				LOGGER.severe(message);
				// requireNonNull throws if pgsql_old does not exist as a directory, because
				// listFiles returns null then.
				for (File dir : Objects.requireNonNull(pgsqlOldBackupLocation.listFiles())) {
					MigrationUtil.moveDirectoryWithRetry(dir, new File(upgradeConfig.getDbHome().getPath(), dir.getName()), upgradeConfig.getMoveDirectoryRetries());
				}
				upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, message);
			}
		}

		// Failure is returned only after the finally block has attempted the restore.
		if (!isMoved) {
			return MigrationResult.FAILURE;
		}

		// The new tree's own data directory is left behind in the extracted location.
		LOGGER.log(Level.INFO, "Moving new database from backup to DB Home");
		upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving new database from backup to DB Home");

		// entries whose name contains "data" are not moved to the db home
		dirs = pgsqlNewBackupLocation.listFiles(file -> !file.getName().contains("data"));

		LOGGER.log(Level.INFO, "List of files and directories in the specified directory :: {0} :: to be moved are :: {1}",
				new Object[]{pgsqlNewBackupLocation, Arrays.stream(dirs).map(file -> file.getName()).collect(Collectors.joining(" :: "))});

		// Reset because the second loop reports its outcome through the same flag.
		isMoved = false;
		try {
			for (File dir : dirs) {
				isMoved = MigrationUtil.moveDirectoryWithRetry(dir, new File(upgradeConfig.getDbHome().getPath(), dir.getName()), upgradeConfig.getMoveDirectoryRetries());
				if (!isMoved)
					break;
			}
		} finally {
			// The extracted new tree is deleted only after every entry has moved; on failure it is
			// rebuilt from the db home.
			if (isMoved) {
				LOGGER.log(Level.INFO, "{0} successfully renamed to {1} except data folder", new Object[]{upgradeConfig.getNewVersion(), upgradeConfig.getDbHome()});
				DeleteUtil.delete(pgsqlNewBackupLocation.toPath());
			} else {
				String message = "Unable to move Postgres directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.";
				LOGGER.severe(message);
				// Rollback is two-staged: the new entries already in the db home, all except data,
				// go back to the extracted location first, so the names are free before the old
				// entries return from pgsql_old.
				for (File dir : Objects.requireNonNull(upgradeConfig.getDbHome().listFiles(file -> !file.getName().equalsIgnoreCase("data")))) {
					MigrationUtil.moveDirectoryWithRetry(dir, new File(pgsqlNewBackupLocation.getPath(), dir.getName()), upgradeConfig.getMoveDirectoryRetries());
				}

				for (File dir : Objects.requireNonNull(pgsqlOldBackupLocation.listFiles())) {
					MigrationUtil.moveDirectoryWithRetry(dir, new File(upgradeConfig.getDbHome().getPath(), dir.getName()), upgradeConfig.getMoveDirectoryRetries());
				}
				upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, message);
			}
		}

		if (isMoved) {
			LOGGER.info("Executing initPgsql script to change data directory permission");
			upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Resetting permissions");
			// The null password and algorithm let the init script reset permissions on the kept
			// data directory without reinitialising credentials.
			MigrationUtil.executeInitPgsqlScript(upgradeConfig.getServerHome(), upgradeConfig.getDbHome().getAbsolutePath(), null, null);
			LOGGER.log(Level.INFO, "Current Postgres version after DB migration ::: {0}", MigrationUtil.getPostgresVersion(upgradeConfig.getDbHome().getAbsolutePath()));
			return MigrationResult.SUCCESS;
		} else {
			return MigrationResult.FAILURE;
		}
	}

	@Override
	public void preInvokeMigration(MigrationConfig migrationConfig) throws Exception {
		// Runs before any directory is moved, while the db home still holds the old install and
		// the extracted new install is at the status's recorded location.
		LOGGER.log(Level.INFO, "Invoked PreInvoke Migration");
		File oldPgHome = migrationConfig.getDbHome();

		File newPgHome = MigrationStatus.getStatus().getNewDBExtractedLocation();

		// A set is used so that names given in ext.conf.files that repeat the three defaults, or
		// each other, are copied only once.
		Set<String> extFiles = new HashSet<>();
		extFiles.add("zzframework_ext.conf");
		extFiles.add("aaframework_ext.conf");
		extFiles.add("postgres_ext.conf");
		String extConf = migrationConfig.getOptionalProperties().getProperty("ext.conf.files");
		if (extConf != null && !extConf.isEmpty()) {
			// Comma-separated and trimmed, so "a.conf, b.conf" adds "a.conf" and "b.conf". An
			// empty or absent property adds nothing.
			String[] extConfFiles = extConf.split(",");
			for (String file : extConfFiles) {
				extFiles.add(file.trim());
			}
		}

		// Conf handling comes before stopping the server. Stopping is last so the server is
		// confirmed down just before upgrade starts moving directories.
		handleExtendedConfMigration(oldPgHome, newPgHome, extFiles);
		handlePGConfiguration(newPgHome, migrationConfig);
		checkAndStopDBServer(migrationConfig);
	}

	@Override
	public void postInvokeMigration(MigrationConfig migrationConfig) throws Exception {
		// Only the major path replaces the whole data directory, so only then do the old
		// pg_hba.conf entries need carrying into the new install.
		if (migrationConfig.getVersionDiffType() == PGVersion.DiffType.MAJOR) {
			LOGGER.log(Level.INFO, "Invoked PostInvoke Migration");
			File oldPgHome = MigrationStatus.getStatus().getOldDBLocation();
			File newPgHome = migrationConfig.getDbHome();
			handlePGHbaConfMigration(oldPgHome, newPgHome);
		}
		// The returned state, RUNNING or STOPPED, is recorded so callers can see whether the
		// server was brought back.
		DBStatus dbStatus = checkAndStartDBServer(migrationConfig);
		MigrationStatus.getStatus().setPostMigrationDBStatus(dbStatus);
	}

	@Override
	public MigrationResult downgrade(MigrationConfig migrationConfig) throws Exception {
		// The server must be stopped before any directory is moved, and this throws if it is still
		// reachable afterwards.
		try {
			checkAndStopDBServer(migrationConfig);

			// Start and end times are recorded only around the directory work, not around the stop
			// and restart.
			MigrationStatus.getStatus().setState(MigrationState.MIGRATING);
			MigrationStatus.getStatus().setStartTime(System.currentTimeMillis());

			MigrationResult migrationResult;
			if (migrationConfig.getVersionDiffType() == PGVersion.DiffType.MAJOR) {
				migrationResult = doMajorDowngrade(migrationConfig);
			} else {
				migrationResult = doMinorDowngrade(migrationConfig);
			}

			MigrationStatus.getStatus().setEndTime(System.currentTimeMillis());

			return migrationResult;
		} finally {
			//starting db server, to ensure its current status is maintained, if server was running earlier, start it, if not let it be down
			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Post Downgrade steps in progress");
			// Runs even when the downgrade failed or threw, so a server that was running before
			// migration is started again from whatever the db home now holds. An exception here
			// replaces any pending one.
			DBStatus dbStatus = checkAndStartDBServer(migrationConfig);
			MigrationStatus.getStatus().setPostMigrationDBStatus(dbStatus);
		}
	}

	/**
	 * Stops the server only if it was running before migration, and then always checks that
	 * nothing answers on the configured server and port, throwing MigrationFailureException if
	 * something does.
	 */
	private void checkAndStopDBServer(MigrationConfig migrationConfig) throws Exception {
		//stopping db server, to ensure it is stopped before moving data directory
		Properties srcDbParams = migrationConfig.getSrcDbParams();
		// String.valueOf lets Port be stored either as a string or as a number in the properties.
		if (MigrationStatus.getStatus().getPreMigrationDBStatus() == DBStatus.RUNNING) {
			LOGGER.log(Level.INFO, "Stopping existing database for migration");
			// The stopscript system property is set to true only around the stop call and reset to
			// false afterwards.
			System.setProperty("stopscript", "true");
			migrationConfig.getSrcDbAdapter().getDBInitializer().stopDBServer(Integer.parseInt(String.valueOf(srcDbParams.get("Port"))), srcDbParams.getProperty("Server"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
			System.setProperty("stopscript", "false");
		}
		//check if db server is properly stopped
		if (((DefaultPostgresDBInitializer) migrationConfig.getSrcDbAdapter().getDBInitializer()).checkServerStatus(srcDbParams.getProperty("Server"), Integer.parseInt(String.valueOf(srcDbParams.get("Port"))), srcDbParams.getProperty("username"))) {
			// This also fires when the server was not running before migration but answers now, so
			// migration never proceeds against a live server.
			throw new MigrationFailureException("PostgreSQL Server was not stopped properly");
		}
	}

	private DBStatus checkAndStartDBServer(MigrationConfig migrationConfig) throws Exception {
		//starting db server, to ensure its current status is maintained, if server was running earlier, start it, if not let it be down
		if (MigrationStatus.getStatus().getPreMigrationDBStatus() == DBStatus.RUNNING) {
			// Rebuilds destination params the same way upgrade does: a clone of the source params,
			// merged with the parts split from the URL and pointed at the db home, so the
			// restarted server uses the installed tree.
			Properties destDbParams = (Properties) migrationConfig.getSrcDbParams().clone();
			String destUrl = destDbParams.getProperty("url");

			Map dbProperties = migrationConfig.getSrcDbAdapter().splitConnectionURL(destUrl);
			destDbParams.putAll(dbProperties);
			destDbParams.put("db.home", migrationConfig.getDbHome());

			// initialize with new DB parameters
			DBAdapter destDbAdapter = PersistenceInitializer.createDBAdapter(destDbParams);
			// A fresh adapter is created and initialised because the source adapter was last
			// initialised against pgsql_old during a major upgrade.
			destDbAdapter.initialize(destDbParams);
			destDbAdapter.getDBInitializer().startDBServer(Integer.parseInt(String.valueOf(destDbParams.get("Port"))), destDbParams.getProperty("Server"), destDbParams.getProperty("username"), destDbParams.getProperty("password"));
			//check if db server is properly started
			boolean isRunning = ((DefaultPostgresDBInitializer) destDbAdapter.getDBInitializer()).checkServerStatus(destDbParams.getProperty("Server"), Integer.parseInt(String.valueOf(destDbParams.get("Port"))), destDbParams.getProperty("username"));
			// A start that returns but leaves the server unreachable is turned into
			// MigrationFailureException.
			if (!isRunning) {
				throw new MigrationFailureException("PostgreSQL Server did not start properly");
			}
			return DBStatus.RUNNING;
		}
		// STOPPED means the server was not running before migration and was deliberately left
		// down.
		return DBStatus.STOPPED;
	}

	protected MigrationResult doMajorDowngrade(MigrationConfig migrationConfig) throws Exception {
		//downgrading to base old database
		File pgsqlOldBackupLocation = new File(migrationConfig.getBackupLocation() + File.separator + "pgsql_old");
		//moving current database to backup
		long currentTimeMillis = System.currentTimeMillis();
		// The current db home is parked beside itself under a time-stamped name, so with db home
		// /srv/pgsql and time 12345 it becomes /srv/pgsql_12345, which cannot clash with an
		// earlier run.
		File backupOrigDBLocation = Paths.get(migrationConfig.getDbHome().getParent(), "pgsql_" + currentTimeMillis).toFile();
		LOGGER.log(Level.INFO, "Moving database to backup {0}", backupOrigDBLocation);
		migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving database to backup");
		boolean moveToBackup = MigrationUtil.moveDirectoryWithRetry(migrationConfig.getDbHome(), backupOrigDBLocation, migrationConfig.getMoveDirectoryRetries());
		if (!moveToBackup) {
			LOGGER.log(Level.SEVERE, "Moving database to backup failed.");
			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, "Moving database to backup failed.");
			//nothing has been moved yet, so there is nothing to restore
			return MigrationResult.FAILURE;
		} else {
			//moving base database to installation
			LOGGER.log(Level.INFO, "Moving backup database {0} to installation", pgsqlOldBackupLocation);
			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving backup database to installation");
			// pgsql_old from a major upgrade is a complete install including its data directory,
			// so the whole tree replaces the db home.
			boolean moveFromBackup = MigrationUtil.moveDirectoryWithRetry(pgsqlOldBackupLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
			MigrationResult returnVal;
			if (moveFromBackup) {
				LOGGER.log(Level.INFO, "PostgreSQL downgraded from {0} to {1}", new Object[]{migrationConfig.getOldVersion(), migrationConfig.getNewVersion()});
				// The init script is run only when a data directory came back with the restored
				// install.
				if (Paths.get(migrationConfig.getDbHome().getPath(), "data").toFile().exists()) {
					LOGGER.info("Executing initPgsql script to change data directory permission");
					migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Resetting Permissions");
					MigrationUtil.executeInitPgsqlScript(migrationConfig.getServerHome(), migrationConfig.getDbHome().getAbsolutePath(), null, null);
				} else {
					LOGGER.info("Skipping initPgsql as data directory doesn't exists");
				}
				returnVal = MigrationResult.SUCCESS;
				// The parked newer install is discarded only after the old one is in place.
				LOGGER.log(Level.INFO, "Deleting {0}", backupOrigDBLocation.getAbsolutePath());
				try {
					DeleteUtil.delete(backupOrigDBLocation.toPath());
				} catch (UncheckedIOException e) {
					//a failed deletion is only logged
					LOGGER.log(Level.SEVERE, "Unable to delete old pgsql[{0}] directory.", backupOrigDBLocation.getAbsolutePath());
				}
			} else {
				LOGGER.log(Level.SEVERE, "PostgreSQL downgrade failed. The action can''t be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");
				migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, "PostgreSQL downgrade failed. The action can''t be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");
				//move old folder from backup to installation
				LOGGER.log(Level.INFO, "Restoring backup {0} to installation", backupOrigDBLocation);
				// Puts the parked newer install back in the db home so the server keeps a working
				// tree. This move's result is not checked.
				MigrationUtil.moveDirectoryWithRetry(backupOrigDBLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
				returnVal = MigrationResult.FAILURE;
			}
			// fetchSuperUserCredentials saves database_params.conf here before rewriting the
			// password. Putting it back undoes that change whether or not the move succeeded. The
			// destination comes from the server.home system property, defaulting to the working
			// directory.
			File backupDBParams = Paths.get(migrationConfig.getBackupLocation(), "pg_migrate", "database_params.conf").toFile();
			if (backupDBParams.exists()) {
				LOGGER.info("Restoring database_params.conf from backup");
				FileUtils.copyFile(backupDBParams, Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile());
			}
			return returnVal;
		}
	}

	protected MigrationResult doMinorDowngrade(MigrationConfig migrationConfig) throws Exception {
		File pgsqlOldBackupLocation = new File(migrationConfig.getBackupLocation() + File.separator + "pgsql_old");
		long currentTimeMillis = System.currentTimeMillis();
		// Same time-stamped parking as the major path. The same timestamp also names the displaced
		// data directory below, so both belong to one run.
		File backupOrigDBLocation = Paths.get(migrationConfig.getDbHome().getParent(), "pgsql_" + currentTimeMillis).toFile();
		LOGGER.log(Level.INFO, "Moving database to backup {0}", backupOrigDBLocation);
		migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving database to backup");
		boolean moveToBackup = MigrationUtil.moveDirectoryWithRetry(migrationConfig.getDbHome(), backupOrigDBLocation, migrationConfig.getMoveDirectoryRetries());
		if (!moveToBackup) {
			LOGGER.log(Level.SEVERE, "Moving database to backup failed.");
			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, "Moving database to backup failed.");
			//nothing has been moved yet, so there is nothing to restore
			return MigrationResult.FAILURE;
		} else {
			//moving base database to installation
			LOGGER.log(Level.INFO, "Moving backup database {0} to installation", pgsqlOldBackupLocation);
			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving backup database to installation");
			// After a minor upgrade pgsql_old holds everything except data, so the restored
			// install has no data directory of its own. The newest data is taken from the parked
			// tree below.
			boolean moveFromBackup = MigrationUtil.moveDirectoryWithRetry(pgsqlOldBackupLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
			if (moveFromBackup) {
				Path confFilePath = Paths.get(migrationConfig.getServerHome(), "conf", "Persistence", "persistence-configurations.xml");
				ConfigurationParser cp = new ConfigurationParser(confFilePath.toString());
				// StartDBServer is read from persistence-configurations.xml. When it is false, or
				// the adapter is not postgres, the data directory is left inside the parked tree
				// and the swap alone is reported as success.
				boolean startDBServer = Boolean.parseBoolean(cp.getConfigurationValue("StartDBServer"));
				String databaseType = migrationConfig.getSrcDbAdapter().getDBType();
				if (!startDBServer || !databaseType.equalsIgnoreCase("postgres")) {
					LOGGER.log(Level.INFO, "PostgreSQL data directory move ignored for non-postgres setup.");
					return MigrationResult.SUCCESS;
				}
				//rename the data directory of the restored installation, if any, before moving the latest data directory in
				if (Paths.get(migrationConfig.getDbHome().getPath(), "data").toFile().exists()) {
					// An existing data directory is kept under data_<timestamp> rather than
					// deleted, so nothing is lost if the next move fails.
					File oldData = Paths.get(migrationConfig.getDbHome().getPath(), "data").toFile();
					File newData = Paths.get(migrationConfig.getDbHome().getPath(), "data_" + currentTimeMillis).toFile();
					LOGGER.log(Level.INFO, "Renaming data directory in {0} to {1}", new Object[]{oldData, newData});
					// On failure nothing is reverted: the restored binaries stay with whatever
					// data directory they had, as the error message says.
					boolean renameDataInOld = MigrationUtil.moveDirectoryWithRetry(oldData, newData, migrationConfig.getMoveDirectoryRetries());
					if (!renameDataInOld) {
						LOGGER.log(Level.SEVERE, "Renaming data directory failed. Leaving with old data directory instead of latest.");
						migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, "Renaming data directory failed. Leaving with old data directory instead of latest.");
						return MigrationResult.FAILURE;
					}
				}
				LOGGER.log(Level.INFO, "Moving data directory from {0} to {1}", new Object[]{migrationConfig.getNewVersion(), migrationConfig.getOldVersion()});
				migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Resetting Permissions");
				// The data directory the newer version was using is moved from the parked tree
				// into the restored install, so changes made after the upgrade survive the
				// downgrade.
				boolean moveDataFromLatest = MigrationUtil.moveDirectoryWithRetry(Paths.get(backupOrigDBLocation.getPath(), "data").toFile(), Paths.get(migrationConfig.getDbHome().getPath(), "data").toFile(), migrationConfig.getMoveDirectoryRetries());
				if (!moveDataFromLatest) {
					LOGGER.severe("Unable to move data directory. The action can't be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");
					migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, "Postgres DB migration revert failed. \nThe action can't be completed because the data-directory or a file in it is open in another program. \nClose the folder or file and try again.");
					return MigrationResult.FAILURE;
				}
				LOGGER.log(Level.INFO, "Deleting {0}", backupOrigDBLocation.getPath());
				// The parked tree is deleted only after its data directory has been moved out.
				DeleteUtil.delete(backupOrigDBLocation.toPath());
				LOGGER.log(Level.INFO, "PostgreSQL downgraded from {0} to {1}", new Object[]{migrationConfig.getOldVersion(), migrationConfig.getNewVersion()});
			}
		}
		return MigrationResult.SUCCESS;
	}

	@Override
	public void cleanup() {
	}

	/**
	 * Runs one full attempt at a major upgrade. It initialises and prepares the new server, starts
	 * the old server on the next free port and runs doMajorUpgrade with an optional sanity test.
	 * Both servers are stopped in finally. MigrationFailureException propagates to upgrade for
	 * fallback, while other exceptions become FAILURE.
	 */
	private MigrationResult invokeMajorUpgrade(MigrationConfig upgradeConfig, Properties srcDbParams, Properties destDbParams, boolean isFallback) throws Exception {
		upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating with " + (isFallback ? "fallback" : "primary") + " migration handler");
		MigrationResult migrationResult = MigrationResult.FAILURE;
		DBAdapter srcDbAdapter = upgradeConfig.getSrcDbAdapter();
		// Both flags track which servers this attempt started, so finally stops only those.
		DBAdapter destDbAdapter = null;
		File scriptDir = null;
		boolean oldDBStarted = false;
		boolean newDBStarted = false;
		try {
			// Sensitive values are masked before the destination params are logged.
			LOGGER.log(Level.INFO, "Destination DB Params :: {0}", MigrationUtil.maskSensitiveProperties(destDbParams));
			// initialize with new DB parameters
			destDbAdapter = PersistenceInitializer.createDBAdapter(destDbParams);

			destDbAdapter.initialize(destDbParams);

			LOGGER.log(Level.INFO, "Going to proceed with bundled data directory");
			upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Going to proceed with bundled data directory");
			// The old pg_hba.conf decides the authentication algorithm that the new data directory
			// is initialised with, so clients keep authenticating the same way.
			List<Properties> existingRecords = MigrationUtil.getExistingConfFileRecords(new File(upgradeConfig.getBackupLocation() + File.separator + "pgsql_old"));
			LOGGER.log(Level.INFO, "HBA Records in old pg_hba.conf  :: {0}", existingRecords);
			String oldAlgorithm = MigrationUtil.getAlgorithm(existingRecords);
			// Only the primary attempt may reuse the bundled data directory. A fallback runs after
			// upgrade deleted that directory, so it always initialises a new one.
			if (!isFallback && upgradeConfig.isReuseDataDir()) {
				List<Properties> newRecords = MigrationUtil.getExistingConfFileRecords(upgradeConfig.getDbHome());
				LOGGER.log(Level.INFO, "HBA Records in new pg_hba.conf  :: {0}", newRecords);
				String newAlgorithm = MigrationUtil.getAlgorithm(newRecords);
				// When the bundled directory's algorithm differs from the old one, the superuser
				// password is passed to the init script so credentials are re-created under the
				// old algorithm. When they match it gets null.
				boolean isAlgorithmDifferent = !oldAlgorithm.equals(newAlgorithm);
				if (isAlgorithmDifferent) {
					LOGGER.log(Level.SEVERE, "Both data directory algorithms are different");
				}
				upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Initializing data directory");
				MigrationUtil.executeInitPgsqlScript(upgradeConfig.getServerHome(), upgradeConfig.getDbHome().getAbsolutePath(), isAlgorithmDifferent ? destDbParams.getProperty("superuser_pass") : null, oldAlgorithm);
				LOGGER.log(Level.INFO, "PostgreSQL Database System Identifier :: {0}",
						PostgresConfUtil.getSystemIdentifier(upgradeConfig.getDbHome()));
			} else {
				LOGGER.log(Level.INFO, "Going to proceed initializing new data directory");
				upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Initializing data directory");
				// A fresh data directory always receives the superuser password and the old
				// algorithm.
				MigrationUtil.executeInitPgsqlScript(upgradeConfig.getServerHome(), upgradeConfig.getDbHome().getAbsolutePath(), destDbParams.getProperty("superuser_pass"), oldAlgorithm);
			}

			LOGGER.info("Going to start new DB server");
			// Copied into an effectively final variable so the handler lambdas below can use it.
			DBAdapter finalDestDbAdapter = destDbAdapter;
			// Set before preparation so that finally shuts the new server down even if preparation
			// throws.
			newDBStarted = destDbAdapter.startDB(destDbParams.getProperty("url"), "temp", null);

			prepareNewDBForMigration(upgradeConfig, destDbAdapter, destDbParams);

			// Created after prepareNewDBForMigration because that method can rewrite the
			// destination url when SSL is disabled.
			DataSource destDataSource = PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), destDbParams).getDataSource();
			upgradeConfig.getNewDBHandlers().forEach(newDbHandler -> newDbHandler.preHandle(finalDestDbAdapter, destDataSource));

			upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Destination Database");
			// Both servers run at once, so the old one moves to the next free port. Example: Port
			// 5432 with 5433 free turns ".../localhost:5432/app" into ".../localhost:5433/app".
			// replaceAll edits every match of the port digits in the URL.
			int port = Integer.parseInt(String.valueOf(srcDbParams.get("Port")));
			int newport = MigrationUtil.getNextAvailablePort(port);
			LOGGER.log(Level.INFO, "New Port for starting old DB :: {0}", newport);
			String newURL = srcDbParams.getProperty("url").replaceAll("" + port, "" + newport);
			srcDbParams.setProperty("url", newURL);
			srcDbParams.setProperty("Port", newport + "");
			// The temporary URL and port are also written into the config's own source params,
			// which the per-attempt clone does not change.
			upgradeConfig.getSrcDbParams().setProperty("new_url", newURL);
			upgradeConfig.getSrcDbParams().setProperty("new_port", newport + "");
			LOGGER.info("Going to initialize Old DB server");
			upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Initializing Old DB Server for Migration");
			// Started from the db.home set in upgrade, which points at the pgsql_old backup.
			MigrationUtil.startDB(srcDbAdapter, srcDbParams.getProperty("db.home"), newURL);
			// Set right after startDB returns so finally stops the old server from here on.
			oldDBStarted = true;

			// Built from the rewritten params, so it connects to the old server on the temporary
			// port.
			DataSource srcDataSource = PersistenceInitializer.createDataSourcePlugIn(DefaultDataSourcePlugIn.class.getName(), srcDbParams).getDataSource();

			// Old-database pre-handlers run only on the primary attempt, while post-handlers below
			// run on every attempt that reaches them.
			if (!isFallback) {
				upgradeConfig.getOldDBHandlers().forEach(oldDBhandler -> oldDBhandler.preHandle(srcDbAdapter, srcDataSource));
			}

			// Records the tables to copy and to skip on the status before doMajorUpgrade runs.
			assessTablesForMigration(upgradeConfig, srcDataSource, srcDbAdapter);
			upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Old DB Server for Migration");
			// The script directory is created only if absent and is later moved into the logs
			// folder by copyUpgradeLogs in finally.
			scriptDir = new File(upgradeConfig.getBackupLocation() + File.separator + "_pgupgrade");
			if (!scriptDir.exists()) {
				LOGGER.log(Level.INFO, "Creating script directory :: {0}, status :: {1}", new Object[]{scriptDir, scriptDir.mkdirs()});
			}
			MigrationUtil.changeOwnershipOfFile(scriptDir.getAbsolutePath(), "postgres", "postgres", true); // pg_dump writes here as postgres when root
			// Mode 700 keeps the directory private to its owner.
			MigrationUtil.changePermissionOfFile(scriptDir.getAbsolutePath(), "700");

			// Only the primary attempt adjusts the old server. Its temporary conf stays in
			// pgsql_old until upgrade's cleanup, so fallback attempts start the old server with
			// the same settings.
			if (!isFallback) {
				prepareOldDBForMigration(upgradeConfig, srcDbAdapter, srcDbParams, srcDataSource);
			}

			migrationResult = doMajorUpgrade(upgradeConfig);

			PostgreSQLSanity postgreSQLSanity = upgradeConfig.getSanityTester();
			// Sanity testing is optional. When it fails, MigrationFailureException lets upgrade
			// fall back to the next handler.
			if (upgradeConfig.testSanity()) {
				LOGGER.log(Level.INFO, "Going to test sanity of migrated tables");
				MigrationStatus.getStatus().setState(MigrationState.VERIFYING);
				upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Testing sanity of migrated tables");
				if (!postgreSQLSanity.testSanity(srcDbParams, destDbParams)) {
					throw new MigrationFailureException("PostgreSQL upgrade sanity failed.");
				}
			}

			upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Auditing");
			// Run against the new database so its DBCredentialsAudit row for postgres matches the
			// superuser password actually in use.
			updateAuditEntry(destDbAdapter, destDataSource, destDbParams.getProperty("superuser_pass"));
			upgradeConfig.getOldDBHandlers().forEach(oldDBHandler -> oldDBHandler.postHandle(srcDbAdapter, srcDataSource));
			upgradeConfig.getNewDBHandlers().forEach(newDBHandler -> newDBHandler.postHandle(finalDestDbAdapter, destDataSource));
		} catch (MigrationFailureException ex) {
			// Rethrown untouched so upgrade can tell a fallback-eligible failure from the generic
			// ones handled below.
			throw ex;
		} catch (Exception e) {
			// Any other failure becomes a FAILURE result with the reason recorded. upgrade stops
			// trying further handlers after any returned result.
			LOGGER.log(Level.SEVERE, "Problem during upgrade.", e);
			MigrationStatus.getStatus().setFailureReason(e);
			return MigrationResult.FAILURE;
		} finally {
			if (oldDBStarted) {
				LOGGER.info("Going to stop old postgres");
				try {
					// Stopped with the rewritten db.home and temporary url, which is where this
					// attempt started it.
					MigrationUtil.stopDB(srcDbAdapter, srcDbParams.getProperty("db.home"), srcDbParams.getProperty("url"));
				} catch (IOException ioe) {
					// An IOException from stopping the old server fails the attempt unless the
					// config says to ignore the old server's shutdown state. An exception thrown
					// from finally replaces any pending result.
					if (!upgradeConfig.isIgnoreOldDBShutdownState()) {
						throw ioe;
					}
					LOGGER.log(Level.WARNING, "The old database has not been stopped. Ignoring the old db shutdown state");
				}
			}
			if (newDBStarted) {
				LOGGER.info("Going to stop new postgres");
				// The new server is shut down using the destination url, which may have been
				// rewritten with SSL disabled.
				destDbAdapter.shutDownDB(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"));
			}
			// Runs after every attempt, so the logs of each failed attempt are kept. scriptDir is
			// still null when the failure came before it was assigned.
			copyUpgradeLogs(upgradeConfig.getServerHome(), scriptDir, upgradeConfig.getBackupLocation() + File.separator + "pgsql_old", upgradeConfig.getDbHome().getAbsolutePath());
		}
		return migrationResult;
	}

	/**
	 * Lists the tables in each schema to migrate, the public schema always included, and removes
	 * the tables the skip list names. Tables outside public are qualified as schema.table, and
	 * matching is case-insensitive.
	 */
	private void assessTablesForMigration(MigrationConfig upgradeConfig, DataSource srcDataSource, DBAdapter srcDbAdapter) throws SQLException {
		SkipTableHandler skipTableHandler = upgradeConfig.getSkipTableHandler();
		upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Assessing Tables for Migration");
		List<String> tablesToMigrate = new ArrayList<>();
		SchemaProvider schemaProvider = upgradeConfig.getSchemaProvider();
		// The connection is closed when assessment ends, and SQLException propagates to
		// invokeMajorUpgrade, which turns it into a FAILURE result.
		try (Connection connection = srcDataSource.getConnection()) {
			Set<String> schemasToMigrate = schemaProvider.getSchemasToMigrate(connection);
			schemasToMigrate.add("public"); //default schema is always migrated
			for (String schema : schemasToMigrate) {
				List<String> tables = srcDbAdapter.getTables(connection, schema);
				if (!schema.equalsIgnoreCase("public")) {
					tables = tables.stream().map(tblName -> schema + "." + tblName).collect(Collectors.toList());
				}
				tablesToMigrate.addAll(tables);
			}
			// A SkipTableHandler, when configured, replaces the static skip list from the config,
			// and a null list counts as empty.
			List<String> skipTables = (skipTableHandler != null) ? skipTableHandler.getTablesToSkipData(connection) : upgradeConfig.getTablesToSkipData();
			if (skipTables == null) {
				skipTables = Collections.emptyList();
			}
			if (!skipTables.isEmpty()) {
				LOGGER.log(Level.INFO, "Tables to be skipped during upgrade :: {0} :: {1}", new Object[]{skipTables.size(), skipTables});
				// The lowercase copy and the original list are kept index-aligned: each match
				// removes the same index from both, so the skipped name keeps the case the
				// database reported.
				List<String> tablesToMigrateInLowerCase = tablesToMigrate.stream().map(name -> name.toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
				List<String> skipTablesInLowerCase = skipTables.stream().map(name -> name.toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
				List<String> skipTablesInDBCase = new ArrayList<>(skipTables.size());
				// Example: tables [Foo, s1.Bar] with skip list [foo, missing] leaves tables
				// [s1.Bar] and skip [Foo]. Names that match no table are dropped silently.
				for (String table : skipTablesInLowerCase) {
					int idx = tablesToMigrateInLowerCase.indexOf(table);
					if (idx != -1) {
						tablesToMigrateInLowerCase.remove(idx);
						skipTablesInDBCase.add(tablesToMigrate.remove(idx));
					}
				}
				// Both lists are stored on the status as unmodifiable views.
				MigrationStatus.getStatus().setTables(Collections.unmodifiableList(tablesToMigrate));
				MigrationStatus.getStatus().setSkipTables(Collections.unmodifiableList(skipTablesInDBCase));
			} else {
				// With nothing to skip, the skip tables on the status are not set here.
				MigrationStatus.getStatus().setTables(Collections.unmodifiableList(tablesToMigrate));
			}
		}
	}

	/**
	 * Returns the postgres superuser password: the provider's password by default, or the stored
	 * password when the app connects as postgres itself. The chosen value is then passed through
	 * the postgres DB password provider.
	 */
	private String fetchSuperUserCredentials(MigrationConfig upgradeConfig, Properties srcDbParams) throws Exception {
		upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Fetching super user credentials");
		String userName = srcDbParams.getProperty("username");
		String superUserPassword = upgradeConfig.getPasswordProvider().getPassword(upgradeConfig, "postgres");
		// A missing provider password fails migration before anything else is done with
		// credentials.
		if (superUserPassword == null) {
			throw new MigrationFailureException("Super user password cannot be null");
		}
		// When the app connects as postgres, the stored password wins if one exists. If none does,
		// the provider's password is written into the database params.
		if (userName.equals("postgres")) {
			String superUserPasswordFromParams = srcDbParams.getProperty("password");
			if (superUserPasswordFromParams == null || superUserPasswordFromParams.isEmpty()) {
				// database_params.conf is copied into backup/pg_migrate before the update, and
				// doMajorDowngrade restores it from there.
				File backupDbParamsFile = Paths.get(upgradeConfig.getBackupLocation(), "pg_migrate", "database_params.conf").toFile();
				LOGGER.info("Creating backup of database_params.conf before updating new set password");
				FileUtils.copyFile(Paths.get(upgradeConfig.getServerHome(), "conf", "database_params.conf").toFile(), backupDbParamsFile);
				if (!PersistenceUtil.updatePasswordInDBConf(superUserPassword)) {
					throw new Exception("Unable to Update Password in database paramss");
				}
			} else {
				superUserPassword = superUserPasswordFromParams;
			}
		}
		// Whichever password was chosen is passed through the postgres password provider, and that
		// result is what every later step uses.
		superUserPassword = PersistenceUtil.getDBPasswordProvider("postgres").getPassword(superUserPassword);
		return superUserPassword;
	}

	/**
	 * Following operations are performed in new database
	 * <ul>
	 *     <li>Validates new database username and password, this is only done if data directory is reused</li>
	 *     <li>SetupPostgresDB is called for installing required extensions in template1 database</li>
	 *     <li>pgadmin extension is created in template1 database for PostgreSQL 10 and above</li>
	 *     <li>CreateDBUser is called for creating destination database user</li>
	 *     <li>Destination database is created</li>
	 *     <li>DBAdapter.prepareDatabase() is called on the destination database</li>
	 *     <li>A temporary conf is written and the new database is restarted with it</li>
	 * </ul>
	 *
	 * @param upgradeConfig contains the entire configuration information
	 * @param destDbAdapter dest database adapter
	 * @param destDbParams  dest database params
	 * @throws Exception if any failure occurs
	 */
	private void prepareNewDBForMigration(MigrationConfig upgradeConfig, DBAdapter destDbAdapter, Properties destDbParams) throws Exception {
		// Password validation and change happen only when the bundled data directory is reused,
		// since a freshly initialised one already got the superuser password.
		if (upgradeConfig.isReuseDataDir()) {
			LOGGER.info("Preparing Destination Database");
			upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Destination Database");
			MigrationUtil.validateAndChangePassword(destDbParams, upgradeConfig);
		}
		String url = destDbParams.getProperty("url");
		// The database name in the URL is replaced by template1, because extensions and users are
		// set up there before the app database exists. Example: ".../localhost:5432/appdb" with
		// DBName appdb becomes ".../localhost:5432/template1".
		url = url.replaceAll(destDbAdapter.getDBProps().getProperty("DBName"), "template1");
		// The user-creator class can be chosen through the dbusercreator property, and
		// CreatePostgresDBUser is used when it is absent.
		String dbUserCreatorClassName = destDbParams.getProperty("dbusercreator");
		if (dbUserCreatorClassName == null) {
			dbUserCreatorClassName = CreatePostgresDBUser.class.getName();
		}
		LOGGER.log(Level.INFO, "Setting up Destination Database");
		upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Setting up Destination Database");
		// Loaded through the context class loader so the class visible to the running application
		// is the one instantiated.
		SetupPostgresDB setupPostgresDB = (SetupPostgresDB) Thread.currentThread().getContextClassLoader().loadClass(SetupPostgresDB.class.getName()).newInstance();
		setupPostgresDB.createExtensions(destDbAdapter, url, "postgres", destDbParams.getProperty("superuser_pass"));

		// pgadmin extension is created in the schema of the citext extension
		try (Connection connection = DriverManager.getConnection(url, "postgres", destDbParams.getProperty("superuser_pass"))) {
			try (Statement statement = connection.createStatement()) {
				PGVersion newVersion = upgradeConfig.getNewVersion();
				// The pgadmin extension is attempted only from major version 10 upward, and older
				// targets skip it.
				if (newVersion.getMajor() < 10) {
					LOGGER.log(Level.INFO, "Skipping pgadmin extension creation - requires PostgreSQL 10+, current version: {0}", newVersion.getMajor());
				} else {
					boolean pgadminExists = isPgadminExists(statement);

					if (!pgadminExists) {
						String schema = getExtensionSchema(connection, "citext");
						// Without citext's schema there is nowhere to put the pgadmin extension,
						// so this fails with MigrationFailureException, which lets upgrade fall
						// back.
						if (schema == null) {
							LOGGER.log(Level.WARNING, "Could not create pgadmin extension in template1 database. citext extension schema not found.");
							throw new MigrationFailureException("Could not create pgadmin extension in template1 database. citext extension schema not found.");
						}
						LOGGER.log(Level.INFO, "Creating pgadmin extension in schema: {0}", schema);
						// The schema name comes from the catalog and is double-quoted, so
						// mixed-case or unusual schema names are used exactly.
						String createExtnSQL = "CREATE EXTENSION IF NOT EXISTS \"pgadmin\" SCHEMA \"" + schema + "\"";
						statement.execute(createExtnSQL);
						LOGGER.log(Level.INFO, "Successfully created pgadmin extension");
					} else {
						LOGGER.log(Level.INFO, "pgadmin extension already exists, skipping creation");
					}
				}
			}
		} catch (SQLException e) {
			// SQL errors are converted to MigrationFailureException, so a failure here is eligible
			// for fallback rather than ending migration.
			LOGGER.log(Level.SEVERE, "Exception occurred while trying to create pgadmin extension if it does not exists", e);
			throw new MigrationFailureException("Exception occurred while trying to create pgadmin extension if it does not exists", e);
		}

		LOGGER.log(Level.INFO, "Creating DB User in Destination Database");
		upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Creating DB User in Destination Database");
		// The app user is created through template1 as postgres, using the username and password
		// from the destination params.
		CreateDBUser createDBUser = (CreateDBUser) Thread.currentThread().getContextClassLoader().loadClass(dbUserCreatorClassName).newInstance();
		createDBUser.createUser(destDbAdapter, url, "postgres", destDbParams.getProperty("superuser_pass"), destDbParams.getProperty("username"), destDbParams.getProperty("password"), "default");
		// The version check connects as the new app user, which also shows the created credentials
		// work.
		try (Connection connection = DriverManager.getConnection(url, destDbParams.getProperty("username"), destDbParams.getProperty("password"))) {
			destDbAdapter.validateVersion(connection);
		}
		// The app database is created on the original URL, and preparation then runs on a
		// connection to that database.
		destDbAdapter.createDB(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"));
		try (Connection connection = DriverManager.getConnection(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"))) {
			destDbAdapter.prepareDatabase(connection);
		}

		// Written under the server home's pgsql/ext_conf, the same path cleanupNewDBAfterMigration
		// deletes.
		Path tempConfig = Paths.get(upgradeConfig.getServerHome(), "pgsql", "ext_conf", "zzzzzzzTempConfig.conf");
		try {
			List<String> tempConf = new ArrayList<>();
			// Replication and archiving are turned off for the new server while data is loaded.
			tempConf.add("max_wal_senders = 0");
			tempConf.add("wal_level = minimal");
			tempConf.add("archive_mode = off");
			// ssl is disabled in new db for further processing
			if (upgradeConfig.isSSLDisabled()) {
				// The rewritten URL is stored back into the shared destination params, so the data
				// source, sanity test and shutdown all connect without SSL.
				tempConf.add("ssl = off");
				String destUrl = destDbParams.getProperty("url");
				destUrl = MigrationUtil.disableSSLInJDBCUrl(destUrl);
				destDbParams.put("url", destUrl);
				LOGGER.log(Level.INFO, "Disabling ssl in destination jdbc url");
			}

			// Files.write creates or truncates the file, so a file left by an earlier attempt is
			// simply overwritten.
			Files.write(tempConfig, tempConf, StandardCharsets.UTF_8);

			//stop server and apply temp conf
			MigrationUtil.stopDB(destDbAdapter, upgradeConfig.getDbHome().getAbsolutePath(), destDbParams.getProperty("url"));

			// Ownership and mode of ext_conf are reset between stop and start so the restarted
			// server can read the new conf file.
			LOGGER.log(Level.INFO, "Resetting ownership and permissions of ext_conf in new db");
			MigrationUtil.changeOwnershipOfFile(upgradeConfig.getDbHome() + File.separator + "ext_conf", "postgres", "postgres", true);
			MigrationUtil.changePermissionOfFile(upgradeConfig.getDbHome() + File.separator + "ext_conf", "700", true);

			// The restart is what makes the temporary settings take effect.
			MigrationUtil.startDB(destDbAdapter, upgradeConfig.getDbHome().getAbsolutePath(), destDbParams.getProperty("url"));
		} catch (Exception e) {
			// Logged and rethrown unchanged, so the caller's handling of the exception type still
			// applies.
			LOGGER.log(Level.SEVERE, "Exception occurred while preparing new database");
			throw e;
		}

	}

	/**
	 * Validate the below config in the old db
	 * <ul>
	 *     <li>max_locks_per_transaction</li>
	 *     <li>ssl</li>
	 * </ul>
	 *
	 *
	 * @param migrationConfig contains the entire configuration information
	 * @param dbAdapter       old db adapter
	 * @param dbParams        old db params
	 * @param dataSource      data-source
	 * @throws SQLException when any sql failure occurs
	 */
	private void prepareOldDBForMigration(MigrationConfig migrationConfig, DBAdapter dbAdapter, Properties dbParams, DataSource dataSource) throws SQLException, IOException {
		// Collects settings for a temporary conf in the old install's ext_conf. The old server is
		// restarted only if that directory exists.
		List<String> tempConf = new ArrayList<>();
		// The url rewrite lands in the per-attempt clone of the source params, so the sanity test
		// and stopDB use the non-SSL URL.
		if (migrationConfig.isSSLDisabled()) {
			tempConf.add("ssl = off");
			String srcUrl = dbParams.getProperty("url");
			srcUrl = MigrationUtil.disableSSLInJDBCUrl(srcUrl);
			LOGGER.log(Level.INFO, "Disabling ssl in source jdbc url");
			dbParams.put("url", srcUrl);
		}
		Path extConfPath = Paths.get(migrationConfig.getBackupLocation(), "pgsql_old", "ext_conf");
		// Without ext_conf in the old install the method returns here: the URL rewrite above still
		// applies, but no conf is written and the server is not restarted.
		if (!Files.exists(extConfPath)) {
			return;
		}
		LOGGER.log(Level.INFO, "ext_conf directory already exists in old db :: {0}", extConfPath);
		// The tables and sequences give the lock demand, and max_connections times
		// max_locks_per_transaction gives the lock table's capacity.
		String totalTables = "SELECT COUNT(*) FROM information_schema.tables WHERE table_type = 'BASE TABLE'";
		String totalSequences = "SELECT COUNT(*) FROM information_schema.sequences";
		String totalConnections = "SHOW MAX_CONNECTIONS";
		String totalLocks = "SHOW MAX_LOCKS_PER_TRANSACTION";
		int tableCount = 0;
		int sequencesCount = 0;
		int connectionCount = 0;
		int locksCount = 0;
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			try (ResultSet rs = statement.executeQuery(totalTables)) {
				if (rs.next()) {
					tableCount = rs.getInt(1);
				}
			}
			try (ResultSet rs = statement.executeQuery(totalSequences)) {
				if (rs.next()) {
					sequencesCount = rs.getInt(1);
				}
			}
			try (ResultSet rs = statement.executeQuery(totalConnections)) {
				if (rs.next()) {
					connectionCount = rs.getInt(1);
				}
			}
			try (ResultSet rs = statement.executeQuery(totalLocks)) {
				if (rs.next()) {
					locksCount = rs.getInt(1);
				}
			}
			LOGGER.log(Level.INFO, "Total Tables along with system tables :: {0}, Total Sequences :: {1}, Total Connections :: {2}, Total Locks :: {3}",
					new Object[]{tableCount, sequencesCount, connectionCount, locksCount});
			// Example: 2000 tables and 500 sequences need (2000+500)*4 = 10000 locks; 100
			// connections at 64 locks give 6400, which is not enough, so the setting becomes
			// 10000/100 + 10 = 110. The exact arithmetic throws ArithmeticException on overflow,
			// which is not caught below.
			int minimumRequiredLocks = Math.multiplyExact(Math.addExact(tableCount, sequencesCount), 4);
			int existingLocks = Math.multiplyExact(connectionCount, locksCount);
			// Only a strictly greater capacity counts as sufficient; an equal value still raises
			// the setting.
			if (existingLocks > minimumRequiredLocks) {
				LOGGER.log(Level.INFO, "Existing MAX_LOCKS_PER_TRANSACTION :: {0} :: is sufficient for migration", locksCount);
			} else {
				int requiredMaxLocks = Math.addExact(Math.floorDiv(minimumRequiredLocks, connectionCount), 10);
				LOGGER.log(Level.INFO, "Updating MAX_LOCKS_PER_TRANSACTION from {0} to {1}", new Object[]{locksCount, requiredMaxLocks});
				tempConf.add("max_locks_per_transaction = " + requiredMaxLocks);
			}

			// The conf is written even when it holds no lines, and the restart below always runs.
			Path tempConfig = Paths.get(migrationConfig.getBackupLocation(), "pgsql_old", "ext_conf", "zzzzzzzTempConfig.conf");
			// createFile throws FileAlreadyExistsException if the file is left over. Only the
			// primary attempt reaches this, and upgrade deletes the file after the loop.
			Files.createFile(tempConfig);

			Files.write(tempConfig, tempConf, StandardCharsets.UTF_8);
			//stop server and apply temp conf
			LOGGER.log(Level.INFO, "Restarting old DB server");
			// Stopped and started from pgsql_old with the current url, so the old server comes
			// back on the temporary port with the new settings.
			MigrationUtil.stopDB(dbAdapter, migrationConfig.getBackupLocation() + File.separator + "pgsql_old", dbParams.getProperty("url"));
			LOGGER.log(Level.INFO, "Resetting ownership and permissions of ext_conf in old db");
			MigrationUtil.changeOwnershipOfFile(migrationConfig.getBackupLocation() + File.separator + "pgsql_old" + File.separator + "ext_conf", "postgres", "postgres", true);
			MigrationUtil.changePermissionOfFile(migrationConfig.getBackupLocation() + File.separator + "pgsql_old" + File.separator + "ext_conf", "700", true);
			MigrationUtil.startDB(dbAdapter, migrationConfig.getBackupLocation() + File.separator + "pgsql_old", dbParams.getProperty("url"));
		} catch (SQLException | IOException e) {
			// Both failure types are logged and rethrown to invokeMajorUpgrade, which converts
			// them to a FAILURE result.
			LOGGER.log(Level.SEVERE, "Exception occurred while validating old database configurations", e);
			throw e;
		}
	}

	/**
	 * Removes temporary conf file from old db if it exists
	 *
	 * @param migrationConfig contains the entire configuration information
	 * @throws IOException when any io failure occurs
	 */
	private void cleanupOldDBAfterMigration(MigrationConfig migrationConfig) throws IOException {
		// Deletes the file that prepareOldDBForMigration creates, and does nothing if it was never
		// written.
		Path tempConfig = Paths.get(migrationConfig.getBackupLocation(), "pgsql_old", "ext_conf", "zzzzzzzTempConfig.conf");
		LOGGER.log(Level.INFO, "Going to delete temp config file in old db :: {0} :: if exists", tempConfig);
		Files.deleteIfExists(tempConfig);
	}

	/**
	 * Removes temporary conf file from new db if it exists
	 *
	 * @param migrationConfig contains the entire configuration information
	 * @throws IOException when any io failure occurs
	 */
	private void cleanupNewDBAfterMigration(MigrationConfig migrationConfig) throws IOException {
		// Uses the server home's pgsql/ext_conf, matching where prepareNewDBForMigration wrote the
		// file.
		Path tempConfig = Paths.get(migrationConfig.getServerHome(), "pgsql", "ext_conf", "zzzzzzzTempConfig.conf");
		LOGGER.log(Level.INFO, "Going to delete temp config file in new db :: {0} :: if exists", tempConfig);
		Files.deleteIfExists(tempConfig);
	}

	/**
	 * Compares password from audit entry with actual password for postgres user.
	 * If both password don't match, password in audit entry is overwritten with actual password.
	 *
	 * @param destDBAdapter    new db adapter
	 * @param destDataSource   new db data-source
	 * @param superUserPassword password of postgres user
	 * @throws SQLException when any db operation fails
	 */
	private void updateAuditEntry(DBAdapter destDBAdapter, DataSource destDataSource, String superUserPassword) throws SQLException {
		// A missing postgres row yields null, which never equals the password, so the UPDATE below
		// runs and changes no rows.
		String passwordInDB = getEntryFromAuditTable(destDBAdapter, destDataSource);
		if (superUserPassword.equals(passwordInDB)) {
			LOGGER.log(Level.INFO, "Audit entry integrity verified.");
		} else {
			// Single quotes are doubled before embedding, so a password a'b becomes the literal
			// 'a''b' inside the generated encryption expression.
			String passwordColString = destDBAdapter.getSQLGenerator().getDBSpecificEncryptionString(getPasswordColumnForAuditTable(), "'" + superUserPassword.replace("'", "''") + "'");
			// The time is embedded through Timestamp.toString, giving yyyy-mm-dd
			// hh:mm:ss.fffffffff in the JVM's default time zone.
			String updateSQL = "UPDATE " + destDBAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") + " SET " + destDBAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD") + " = " + passwordColString + " , LAST_MODIFIED_TIME = '" + new Timestamp(System.currentTimeMillis()) + "' WHERE " + destDBAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " = 'postgres'";
			try (Connection connection = destDataSource.getConnection(); Statement statement = connection.createStatement()) {
				statement.executeUpdate(updateSQL);
				LOGGER.log(Level.WARNING, "Changed password with actual password as current password in audit table does not match with actual password of postgres user.");
			}
		}
	}

	/**
	 * Builds column metadata with the SCHAR data type so the SQL generator emits encryption and
	 * decryption expressions for it. Reads and writes of the audit password use this same
	 * definition, so they stay compatible.
	 */
	private Column getPasswordColumnForAuditTable() {
		Column passwordColumn = new Column("DBCredentialsAudit", "PASSWORD");
		ColumnDefinition passwordColDef = new ColumnDefinition();
		passwordColDef.setColumnName("PASSWORD");
		passwordColDef.setDataType("SCHAR");
		passwordColumn.setDefinition(passwordColDef);
		return passwordColumn;
	}

	/**
	 * Retrieves password entry of postgres user from DBCredentialsAudit table
	 *
	 * @param dbAdapter      database adapter
	 * @param destDataSource new db data-source
	 * @return password of postgres user
	 * @throws SQLException when any db operation fails
	 */
	private String getEntryFromAuditTable(DBAdapter dbAdapter, DataSource destDataSource) throws SQLException {
		// Decryption is done in SQL, so the returned string is the plain password the caller
		// compares against.
		String decryptColSQL = dbAdapter.getSQLGenerator().getDBSpecificDecryptionString(getPasswordColumnForAuditTable(), dbAdapter.getSQLGenerator().getDBSpecificColumnName("PASSWORD"));
		String selectSQL = "SELECT " + decryptColSQL + " FROM " + dbAdapter.getSQLGenerator().getDBSpecificTableName("DBCredentialsAudit") + " WHERE " + dbAdapter.getSQLGenerator().getDBSpecificColumnName("USERNAME") + " = 'postgres'";
		try (Connection connection = destDataSource.getConnection(); Statement statement = connection.createStatement()) {
			try (ResultSet rs = statement.executeQuery(selectSQL)) {
				// Only the first matching row is read, and null is returned when postgres has no
				// audit row.
				if (rs.next()) {
					return rs.getString(1);
				}
			}
		}
		return null;
	}

	/**
	 * Moves _pgupgrade from scriptDir and copies pg_log from oldPgHome and newPgHome to a logs backup folder
	 * <ul>
	 *     <li>_pgupgrade</li>
	 *     <li>pg_log from oldPgHome as pg_log_old</li>
	 *     <li>pg_log from newPgHome as pg_log_new</li>
	 * </ul>
	 *
	 * @param serverHome server home
	 * @param scriptDir  directory containing upgrade logs
	 * @param oldPgHome  old PostgreSQL home
	 * @param newPgHome  new PostgreSQL home
	 */
	protected void copyUpgradeLogs(String serverHome, File scriptDir, String oldPgHome, String newPgHome) {
		// The folder name ends in a 14-digit local timestamp down to the second, so separate
		// attempts normally get separate folders.
		String suffix = new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
		File logsBackupFolder = Paths.get(serverHome, "logs", "pgupgradelogs_" + suffix).toFile();
		if (!logsBackupFolder.exists()) {
			LOGGER.log(Level.INFO, "Creating logs directory {0}, status {1}", new Object[]{logsBackupFolder, logsBackupFolder.mkdirs()});
		}
		try {

			// The whole script directory moves out of the backup location. Its status is logged,
			// and a failed move does not stop the pg_log copies.
			boolean status = FileUtils.moveDirectoryWithRetry(scriptDir, Paths.get(logsBackupFolder.getPath(), "_pgupgrade").toFile());

			LOGGER.log(Level.INFO, "Moved logs from {0} to {1} :: [{2}]", new Object[]{scriptDir, logsBackupFolder, status});

			// pg_log is copied, not moved, from the old install, and only if it exists.
			File oldPgLogs = Paths.get(oldPgHome, "data", "pg_log").toFile();
			if (oldPgLogs.exists()) {
				LOGGER.log(Level.INFO, "Copying pg_logs from old PostgreSQL {0} to pg_log_old", oldPgHome);
				FileUtils.copyDirectory(oldPgLogs, new File(logsBackupFolder, "pg_log_old"));
			}
			File newPgLogs = Paths.get(newPgHome, "data", "pg_log").toFile();
			if (newPgLogs.exists()) {
				LOGGER.log(Level.INFO, "Copying pg_logs from new PostgreSQL {0} to pg_log_new", newPgHome);
				FileUtils.copyDirectory(newPgLogs, new File(logsBackupFolder, "pg_log_new"));
			}
		} catch (Exception e) {
			// Any failure while collecting logs is logged and swallowed so that it cannot change
			// the migration result.
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Gets the schema name where the specified extension is installed
	 *
	 * @param connection    database connection
	 * @param extensionName name of the extension
	 * @return schema name or null if extension not found
	 */
	private String getExtensionSchema(Connection connection, String extensionName) {
		String schema = null;
		// Joins pg_extension to pg_namespace to turn the extension's namespace OID into a schema
		// name.
		String getSchemaSQL = "SELECT pg_namespace.nspname FROM pg_extension " +
			"INNER JOIN pg_namespace ON pg_extension.extnamespace = pg_namespace.oid " +
			"WHERE pg_extension.extname = ?";

		// The extension name is bound as a parameter rather than concatenated.
		try (PreparedStatement preparedStatement = connection.prepareStatement(getSchemaSQL)) {
			preparedStatement.setString(1, extensionName);
			try (ResultSet schemaRs = preparedStatement.executeQuery()) {
				if (schemaRs.next()) {
					schema = schemaRs.getString(1);
				}
			}
		} catch (SQLException e) {
			// An SQL error is logged and yields null, which the caller treats the same as the
			// extension not being installed.
			LOGGER.log(Level.WARNING, "Error while fetching extension schema for " + extensionName, e);
		}

		return schema;
	}

	/**
	 * Checks whether the pgadmin extension exists in the current database
	 *
	 * @param statement database statement
	 * @return true if pgadmin extension exists, false otherwise
	 */
	private static boolean isPgadminExists(Statement statement) throws SQLException {
		// Any row means the extension is installed in the database the statement is connected to.
		String pgadminExistsQuery = "SELECT 1 FROM pg_extension WHERE extname = 'pgadmin'";
		boolean pgadminExists = false;
		// Only the ResultSet is closed; the statement belongs to the caller and is reused after
		// this check.
		try (ResultSet rs = statement.executeQuery(pgadminExistsQuery)) {
			pgadminExists = rs.next();
		}
		return pgadminExists;
	}

}
