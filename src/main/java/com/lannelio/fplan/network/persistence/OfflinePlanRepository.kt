package com.lannelio.fplan.network.persistence

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.downloader.LanneLioDownloadedPlanInfo
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A repository for managing offline FPlan content stored locally on the device.
 *
 * This class handles saving, extracting, loading, and deleting offline plan data
 * within the app's cache directory. It supports `.zip` files containing FPlan HTML assets,
 * and provides a clean separation of responsibilities for file I/O and plan metadata parsing.
 *
 * File structure: cacheDir/lanneLioPlan/archives/<expoKey>_<version>/index.html
 */
internal class OfflinePlanRepository(
    private val cacheDir: File,
) {

    /**
     * Saves, extracts, and prepares local FPlan content from the given [offlinePlanData].
     *
     * The plan ZIP is written to a temporary file, decompressed into the archives directory,
     * and then the temporary file is deleted.
     *
     * @param offlinePlanData Contains the ZIP bytes and associated plan metadata.
     */
    suspend fun saveOfflinePlanData(offlinePlanData: OfflinePlanDataModel) = withContext(Dispatchers.IO) {
        val model = offlinePlanData.planInfo
        val tempDir = getOrCreateCacheDirectory(SubDirectory.Temp.folder)

        val tempFile = File(tempDir, model.fileName)

        try {
            tempFile.outputStream().use { stream ->
                stream.write(offlinePlanData.planZip.data)
            }

            unzipFile(zipFile = tempFile, lanneLioDownloadedPlanInfo = model.lanneLioDownloadedPlanInfo)
        } finally {
            // Runs even when unzipping throws, so a failed save leaves no temp ZIP behind.
            tempFile.delete()
        }
    }

    /**
     * Validates and unpacks a ZIP archive on a local file path.
     *
     * The archive is only extracted if the plan it names is not already available.
     *
     * @param zipPath Absolute path of the ZIP archive on disk.
     * @return The [LanneLioDownloadedPlanInfo] derived from the archive name.
     */
    suspend fun saveZipPlanData(zipPath: String): LanneLioDownloadedPlanInfo = withContext(Dispatchers.IO) {
        val file = File(zipPath)
        // "abc_12.zip" splits at the last "_" into ["abc", "12"], so "my_expo_3.zip" gives
        // ["my_expo", "3"].
        val parts = file.name.removeSuffix(".zip").let { listOf(it.substringBeforeLast(PLAN_NAME_SEPARATOR), it.substringAfterLast(PLAN_NAME_SEPARATOR, "")) }
        val expoKey = parts.getOrNull(0)
            ?: throw IllegalStateException(LanneLioError.InvalidZipFilePath(zipPath).toString())
        // A missing or non-numeric version becomes 0, so "abc.zip" is stored as "abc_0".
        val version = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val lanneLioDownloadedPlanInfo = LanneLioDownloadedPlanInfo(
            expoKey = expoKey,
            version = version,
        )
        // Only the directory name is checked, so an existing folder is reused even if its contents
        // are incomplete.
        if (lanneLioDownloadedPlanInfo !in getLoadedPlansInfo()) {
            unzipFile(zipFile = file, lanneLioDownloadedPlanInfo = lanneLioDownloadedPlanInfo)
        }
        // Throws when the archive holds no index.html at the plan root after any stripping.
        getLoadedPlanPathToFile(lanneLioDownloadedPlanInfo)
            ?: error("index.$FILE_EXTENSION not found after unzip for $lanneLioDownloadedPlanInfo")
        lanneLioDownloadedPlanInfo
    }

    /**
     * Returns the list of locally available FPlan versions.
     */
    suspend fun getLoadedPlansInfo(): List<LanneLioDownloadedPlanInfo> = withContext(Dispatchers.IO) {
        val archivesDir = getOrCreateCacheDirectory(subDir = SubDirectory.Archives.folder)
        val models = mutableListOf<LanneLioDownloadedPlanInfo>()
        archivesDir.listFiles()?.forEach { file ->
            val parts = file.name.let { listOf(it.substringBeforeLast(PLAN_NAME_SEPARATOR), it.substringAfterLast(PLAN_NAME_SEPARATOR, "")) }
            val expoKey = parts.getOrNull(0)
            val version = parts.getOrNull(1)?.toIntOrNull()
            if (expoKey != null && version != null) {
                models.add(
                    LanneLioDownloadedPlanInfo(
                        expoKey = expoKey,
                        version = version,
                    )
                )
            } else {
                file.deleteRecursively()
            }
        }
        models
    }

    /**
     * Returns the executable HTML file for the specified plan.
     *
     * @param planInfo Platform-specific local plan metadata
     * @return The [File] pointing to index.html, or null if it does not exist.
     */
    suspend fun getLoadedPlanPathToFile(planInfo: LanneLioDownloadedPlanInfo): File? = withContext(Dispatchers.IO) {
        val parentDir = getOrCreateCacheDirectory(subDir = SubDirectory.Archives.folder)
        // Must match the "<key>_<version>" naming used by unzipFile.
        val archiveDir = parentDir.resolve("${planInfo.expoKey}${PLAN_NAME_SEPARATOR}${planInfo.version}")
        val index = archiveDir.resolve("$EXECUTABLE_FILE_NAME.$FILE_EXTENSION")
        index.takeIf { it.exists() }
    }

    /**
     * Deletes a specific extracted plan directory.
     *
     * @param planInfo The metadata of the plan to delete.
     * @return True if deletion was successful or target didn't exist.
     */
    suspend fun deleteLoadedPlan(planInfo: LanneLioDownloadedPlanInfo): Boolean = withContext(Dispatchers.IO) {
        val parentDir = getOrCreateCacheDirectory(subDir = SubDirectory.Archives.folder)
        val archiveDir = parentDir.resolve("${planInfo.expoKey}${PLAN_NAME_SEPARATOR}${planInfo.version}")
        // Returns true when the directory was already absent.
        archiveDir.deleteRecursively()
    }

    /**
     * Deletes all stored plan data.
     *
     * @return true if deletion was successful or target didn't exist.
     */
    suspend fun deleteAllPlans(): Boolean = withContext(Dispatchers.IO) {
        // Removes temp as well as archives.
        val parentDir = cacheDir.resolve(EXPO_FOLDER_NAME)
        parentDir.deleteRecursively()
    }

    /**
     * Creates the directory as a side effect, even for read-only queries.
     */
    private fun getOrCreateCacheDirectory(subDir: String): File {
        val expoDir = cacheDir.resolve(EXPO_FOLDER_NAME)
        val archivesDir = expoDir.resolve(subDir)
        if (!archivesDir.exists()) {
            archivesDir.mkdirs()
        }
        return archivesDir
    }

    private fun unzipFile(zipFile: File, lanneLioDownloadedPlanInfo: LanneLioDownloadedPlanInfo) {
        val unzipLocation = getOrCreateCacheDirectory(subDir = SubDirectory.Archives.folder)
        val destinationDir = unzipLocation.resolve("${lanneLioDownloadedPlanInfo.expoKey}${PLAN_NAME_SEPARATOR}${lanneLioDownloadedPlanInfo.version}")
        // Existing files with the same relative path are overwritten, not merged.
        destinationDir.mkdirs()

        ZipFile(zipFile).use { zip ->
            // Determine if the archive has a single top-level directory to strip
            val topLevelDirs = zip.entries().asSequence()
                .filterNot { it.isDirectory }
                .map { it.name.removePrefix("/").substringBefore("/", "") }
                .filter { it.isNotEmpty() }
                .toSet()
            // Stripping applies only when every nested file shares one top-level folder and
            // index.html is not already at the root.
            // Root-level files map to "" and are ignored, so "plan/index.html" plus "readme.txt"
            // still strips "plan/".
            val shouldStripFirstComponent = topLevelDirs.size == 1 &&
                zip.entries().asSequence().none { it.name.removePrefix("/") == "$EXECUTABLE_FILE_NAME.$FILE_EXTENSION" }

            val buffer = ByteArray(64 * 1024)
            zip.entries().asSequence().forEach { entry ->
                if (entry.isDirectory) return@forEach
                val entryPath = entry.name.removePrefix("/")
                // Files with no "/" keep their own name, because substringAfter falls back to the
                // whole path.
                val relativePath = if (shouldStripFirstComponent) entryPath.substringAfter("/", entryPath) else entryPath
                val outputFile = File(destinationDir, relativePath)
                // Resolving the canonical path rejects entries such as "../x" that would land
                // outside the plan directory. The appended separator keeps a sibling like "abc_1x"
                // from passing as a prefix of "abc_1". A rejected entry throws after earlier
                // entries were already written.
                require(outputFile.canonicalFile.path.startsWith(destinationDir.canonicalPath + File.separator)) {
                    "Unsafe zip entry: ${entry.name}"
                }
                outputFile.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(outputFile).use { out ->
                        while (true) {
                            val count = input.read(buffer)
                            // read returns -1 at end of entry.
                            if (count <= 0) break
                            out.write(buffer, 0, count)
                        }
                    }
                }
            }
        }
    }

    internal companion object {
        internal enum class SubDirectory(val folder: String) {
            Archives("archives"),
            Temp("temp"),
        }
        private const val PLAN_NAME_SEPARATOR = "_"
        private const val EXECUTABLE_FILE_NAME = "index"
        private const val EXPO_FOLDER_NAME = "lanneLioPlan"
        private const val FILE_EXTENSION = "html"
    }
}
