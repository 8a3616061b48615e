/*
 * Pairs a downloaded plan archive's bytes with its info model as one immutable value.
 */
package com.lannelio.fplan.network.persistence

import com.lannelio.fplan.network.offlinePlanInfoRequest.OfflinePlanInfoModel
import com.lannelio.fplan.network.offlinePlanZipRequest.OfflinePlanZipModel

data class OfflinePlanDataModel(
    val planZip: OfflinePlanZipModel,
    val planInfo: OfflinePlanInfoModel
)
