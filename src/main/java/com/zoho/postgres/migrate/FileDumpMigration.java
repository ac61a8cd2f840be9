/*
 * Migrates a PostgreSQL database by running its schema, data and post-data sections in order, with
 * the data section done as per-table COPY transfers staged through local files. FileDumpMigration
 * hands its parent the handler's class name, and PGFileMigrationHandler.handleMigration does the
 * work. It first calls dumpRolesAndPrivileges, then creates schema in batches, moves table data in
 * parallel DataMigrator tasks, and applies constraints and indexes in batches. It ends with
 * dumpPostDataPrivileges. Table lists are read from the status object that
 * MigrationStatus.getStatus() returns.
 */
package com.zoho.postgres.migrate;

import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;
import com.zoho.postgres.process.ParallelProcessExecutor;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public class FileDumpMigration extends DumpMigration {

	private static final Logger LOGGER = Logger.getLogger(FileDumpMigration.class.getName());

	@Override
	protected String getDataMigrationClass(MigrationConfig migrationConfig) {
		return PGFileMigrationHandler.class.getName();
	}

	protected static class PGFileMigrationHandler extends PG14MigrationHandler {

		@Override
		public boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {

			dumpRolesAndPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
			// Skip tables go into the schema and post-data batches, but only sortedTableList is
			// passed to the data section, so skip tables get structure and no rows.
			List<String> sortedTableList = MigrationStatus.getStatus().getTables();
			List<String> sortedSkipTableList = MigrationStatus.getStatus().getSkipTables();
			List<String> totalTableList = new ArrayList<>();
			totalTableList.addAll(sortedTableList);
			totalTableList.addAll(sortedSkipTableList);

			LOGGER.log(Level.INFO, "Skip Tables :: {0}", sortedSkipTableList);
			// Batch count for progress messages, for example 250 tables gives ceil(2.5) = 3
			// batches of 100, 100 and 50.
			int totalBatch = (int) Math.ceil(totalTableList.size() / 100D);
			int runningBatch = 1;
			List<String> tableListBatch = new ArrayList<>(100);

			for (int i = 0; i < totalTableList.size(); i++) {
				String tableName = totalTableList.get(i);
				tableListBatch.add(tableName);

				// A batch is sent when it reaches 100 tables or at the last table, so a final
				// partial batch is not lost; an empty list never enters the loop, and no schema
				// section runs.
				if (tableListBatch.size() % 100 == 0 || (i + 1) == totalTableList.size()) {
					migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema ({0}/{1})", runningBatch, totalBatch);
					migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, tableListBatch, null, true, null);
					tableListBatch.clear();
					runningBatch++;
				}
			}
			migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data");
			// The whole data list goes in one call, and the override below handles the DATA
			// section itself instead of delegating to the parent.
			migrateSection(migrationConfig, scriptDir, Section.DATA, srcDbParams, destDbParams, sortedTableList, null, true, null);
			tableListBatch.clear();
			// totalTableList has not changed, so this gives the same count as before, and the
			// post-data loop mirrors the schema batching.
			totalBatch = (int) Math.ceil(totalTableList.size() / 100D);
			runningBatch = 1;
			for (int i = 0; i < totalTableList.size(); i++) {
				String tableName = totalTableList.get(i);
				tableListBatch.add(tableName);

				if (tableListBatch.size() % 100 == 0 || (i + 1) == totalTableList.size()) {
					migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes ({0}/{1})", runningBatch, totalBatch);
					migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, tableListBatch, null, true, null);
					tableListBatch.clear();
					runningBatch++;
				}
			}
			dumpPostDataPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
			return true;
		}

		@Override
		protected void migrateSection(MigrationConfig migrationConfig, File scriptDir, Section section, Properties srcDbParams, Properties destDbParams, List<String> sortedTableList, List<String> excludeTableList, boolean excludeCatalog, String database) throws Exception {
			// Only the DATA section is replaced; every other section falls through to the parent
			// implementation.
			if (section == Section.DATA) {
				// Removes any leftover section script named after the DATA section from the script
				// directory before the transfer starts.
				Path dataFile = Paths.get(scriptDir.getAbsolutePath(), section + ".sql");
				if (dataFile.toFile().exists()) {
					DeleteUtil.delete(dataFile);
				}
				if (sortedTableList == null) {
					throw new IllegalStateException("Table list cannot be null");
				}
				ParallelProcessExecutor executorPool = new ParallelProcessExecutor(10);
				try {
					for (String table : sortedTableList) {
						// Each table gets its own task and its own staging file named
						// "<table>.txt" in the script directory, so parallel tasks never share a
						// file.
						executorPool.submitTaskForWorker(new DataMigrator(srcDbParams, destDbParams, table, scriptDir.getAbsolutePath() + File.separator + table + ".txt"));
					}
					executorPool.waitForTaskCompletion();
				} catch (Exception e) {
					// On any failure the pool is waited down before the wrapped exception is
					// thrown, and the finally block closes it on both paths.
					executorPool.waitForWorkerPoolShutdown();
					throw new MigrationFailureException("Migration failed", e);
				} finally {
					executorPool.close();
				}
			} else {
				super.migrateSection(migrationConfig, scriptDir, section, srcDbParams, destDbParams, sortedTableList, excludeTableList, excludeCatalog, database);
			}
		}

	}

	/**
	 * Copies one table's rows from source to destination on its own pair of connections, staging
	 * them in a UTF-8 text file.
	 */
	static class DataMigrator implements Callable<Boolean> {
		Properties srcDbParams;
		Properties destDbParams;
		String tableName;
		String fileLocation;

		public DataMigrator(Properties srcDbParams, Properties destDbParams, String tableName, String fileLocation) {
			this.srcDbParams = srcDbParams;
			this.destDbParams = destDbParams;
			this.tableName = tableName;
			this.fileLocation = fileLocation;
		}

		@Override
		public Boolean call() throws Exception {
			Path dataFile = new File(fileLocation).toPath();
			// Doubles embedded quotes, then splits at each dot, for example public.orders becomes
			// "public"."orders"; a name with several dots is split at every one.
			String quotedTableName = "\"" + tableName.replace("\"", "\"\"").replace(".", "\".\"") + "\""; // schema.table
			try (
				Connection sourceConnection = DriverManager.getConnection(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password"));
				Connection destConnection = DriverManager.getConnection(destDbParams.getProperty("url"), destDbParams.getProperty("username"), destDbParams.getProperty("password"))) {
				CopyManager sourceCopyManager = new CopyManager((BaseConnection) sourceConnection);
				CopyManager destCopyManager = new CopyManager((BaseConnection) destConnection);
				LOGGER.log(Level.INFO, "Migrating {0}", tableName);
				// Table data is copied out to a temporary file and then copied into the destination
				try (OutputStreamWriter fWriter = new OutputStreamWriter(Files.newOutputStream(dataFile), StandardCharsets.UTF_8)) {
					sourceCopyManager.copyOut("COPY " + quotedTableName + " TO STDOUT;", fWriter);
				}
				try (InputStreamReader freader = new InputStreamReader(Files.newInputStream(dataFile), StandardCharsets.UTF_8)) {
					destCopyManager.copyIn("COPY " + quotedTableName + " FROM STDIN;", freader);
				}
				LOGGER.log(Level.INFO, "Migrated {0}", tableName);
				DeleteUtil.delete(dataFile);
				return true;
			} finally {
				// Deletes the staging file when a connection or COPY fails, since the delete at
				// the end of the try block is only reached on success.
				if (dataFile.toFile().exists()) {
					DeleteUtil.delete(dataFile);
				}
			}
		}
	}
}
