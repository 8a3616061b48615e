package com.lannelio.fplan.api.downloader

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.api.app.model.LanneLioResult.Failure
import com.lannelio.fplan.api.app.model.LanneLioResult.Success
import com.lannelio.fplan.network.offlinePlanInfoRequest.OfflinePlanInfoModel
import com.lannelio.fplan.network.offlinePlanInfoRequest.OfflinePlanInfoRequest
import com.lannelio.fplan.network.offlinePlanZipRequest.OfflinePlanZipModel
import com.lannelio.fplan.network.offlinePlanZipRequest.OfflinePlanZipRequest
import com.lannelio.fplan.network.persistence.OfflinePlanDataModel
import com.lannelio.fplan.network.persistence.OfflinePlanRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public class LanneLioPlanDownloader internal constructor(
    private val offlinePlanRepository: OfflinePlanRepository
) {
    /**
     * Downloads a plan.
     *
     * @param expoKey the ExpoKey of the plan to download
     */
    public fun downloadPlan(expoKey: String, completion: (LanneLioResult<LanneLioDownloadedPlanInfo>) -> Unit) {
        // Each call starts a new scope that nothing cancels; completion always runs on the main
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            completion(downloadPlan(expoKey))
        }
    }

    /**
     * Downloads a plan.
     *
     * @param expoKey the ExpoKey of the plan to download
     */
    public suspend fun downloadPlan(expoKey: String): LanneLioResult<LanneLioDownloadedPlanInfo> {
        return withContext(Dispatchers.IO) {
            // Whitespace-only input trims to empty and fails as InvalidExpoKey before any request
            // is made.
            val key = expoKey.trim().lowercase()
            if (key.isEmpty()) {
                return@withContext LanneLioResult.failure(
                    LanneLioError.InvalidExpoKey
                )
            }

            val planInfoRes = OfflinePlanInfoRequest.performRequest(key)
            // A failed info request is returned unchanged; past this check the result can only be
            // Success.
            if (planInfoRes is Failure) return@withContext planInfoRes
            planInfoRes as Success<*>

            val planInfo = planInfoRes.value as OfflinePlanInfoModel
            val planInfoForDownloading = planInfo.lanneLioDownloadedPlanInfo

            // if the plan has been already downloaded we return this information
            if (offlinePlanRepository.getLoadedPlansInfo().contains(planInfoForDownloading)) {
                return@withContext LanneLioResult.success(
                    planInfoForDownloading
                )
            }

            val planDataRes = OfflinePlanZipRequest.performRequest(planInfo.fileUrl)
            if (planDataRes is Failure) return@withContext planDataRes
            planDataRes as Success<*>

            val planData = planDataRes.value as OfflinePlanZipModel
            // Data is saved only after both requests succeed, so a failed zip download stores
            // nothing.
            offlinePlanRepository.saveOfflinePlanData(
                OfflinePlanDataModel(
                    planData,
                    planInfo
                )
            )

            return@withContext LanneLioResult.success(
                planInfoForDownloading
            )
        }
    }

    public fun downloadPlanFromZip(filePath: String, completion: (LanneLioResult<LanneLioDownloadedPlanInfo>) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            completion(downloadPlanFromZip(filePath))
        }
    }

    public suspend fun downloadPlanFromZip(filePath: String): LanneLioResult<LanneLioDownloadedPlanInfo> {
        return withContext(Dispatchers.IO) {
            try {
                LanneLioResult.success(
                    offlinePlanRepository.saveZipPlanData(filePath)
                )
            } catch (err: Throwable) {
                // Every Throwable from saving the zip is caught and reported as
                // DownloadingPlanError instead of being thrown.
                LanneLioResult.failure(LanneLioError.DownloadingPlanError(err))
            }
        }
    }

    /**
     * Returns information about all downloaded plans (or only about the requested Expo - by expoKey).
     *
     * @param expoKey optional filter by the ExpoKey
     */
    public fun getDownloadedPlansInfo(expoKey: String? = null, completion: (List<LanneLioDownloadedPlanInfo>) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            completion(getDownloadedPlansInfo(expoKey))
        }
    }

    /**
     * Returns information about all downloaded plans (or only about the requested Expo - by expoKey).
     *
     * @param expoKey optional filter by the ExpoKey
     */
    public suspend fun getDownloadedPlansInfo(expoKey: String? = null): List<LanneLioDownloadedPlanInfo> {
        return withContext(Dispatchers.IO) {
            val plans = offlinePlanRepository.getLoadedPlansInfo().sorted()
            if (expoKey != null) {
                // The filter ignores case but does not trim, unlike downloadPlan.
                return@withContext plans.filter { it.expoKey.equals(expoKey, ignoreCase = true) }
            }
            plans
        }
    }

    /**
     * Removes old versions of downloaded plans (or of the requested Expo - by expoKey), keeping only the newest for every plan.
     *
     * @param expoKey an optional filter by the ExpoKey
     */
    public suspend fun removeOldVersionsOfDownloadedPlans(expoKey: String? = null) {
        // Only this read switches to Dispatchers.IO; the deletions below run in the caller's
        // coroutine context.
        val plansInfo = getDownloadedPlansInfo(expoKey)
        // Keys that differ only in case share one group. Within each group the entry that sorts
        // last is kept and every earlier one is deleted, so a group of one deletes nothing.
        val groupedPlansInfo = plansInfo.groupBy { it.expoKey.lowercase() }
        groupedPlansInfo.values.forEach { planInfoGroup ->
            planInfoGroup
                .sorted()
                .dropLast(1)
                .forEach { oldPlanVersion ->
                    offlinePlanRepository.deleteLoadedPlan(oldPlanVersion)
                }
        }
    }

    /**
     * Removes a downloaded plan.
     *
     * @param planInfo the info of the plan to remove
     */
    public suspend fun removeDownloadedPlan(planInfo: LanneLioDownloadedPlanInfo) {
        offlinePlanRepository.deleteLoadedPlan(planInfo)
    }

    /**
     * Removes all downloaded plans.
     */
    public suspend fun removeAllDownloadedPlans() {
        offlinePlanRepository.deleteAllPlans()
    }
}
