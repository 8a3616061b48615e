/*
 * Declares the callbacks a plan presenter uses to report user actions and map state back to the
 * host app. Nine of the eleven callbacks have no body and must be implemented; console messages
 * and window errors default to doing nothing.
 */
package com.lannelio.fplan.api.app

import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.model.LanneLioBookmark
import com.lannelio.fplan.jsInteraction.model.LanneLioBoothClickEvent
import com.lannelio.fplan.jsInteraction.model.LanneLioCategory
import com.lannelio.fplan.jsInteraction.model.LanneLioConsoleMessage
import com.lannelio.fplan.jsInteraction.model.LanneLioCustomButtonEvent
import com.lannelio.fplan.jsInteraction.model.LanneLioDetails
import com.lannelio.fplan.jsInteraction.model.LanneLioDirection
import com.lannelio.fplan.jsInteraction.model.LanneLioFloor
import com.lannelio.fplan.jsInteraction.model.LanneLioVisitedClickEvent
import com.lannelio.fplan.jsInteraction.model.LanneLioWindowError

/**
 * Every event arrives wrapped in LanneLioResult, together with the plan link it came from, so one
 * listener shared by several presenters can tell their events apart.
 */
interface ILanneLioPlanMessageListener {
    fun categoryDidClick(category: LanneLioResult<LanneLioCategory>, from: LanneLioLinkType)

    /**
     * The payload type is nullable, so a result can carry no details at all, and implementations
     * must handle that case.
     */
    fun detailsDidClick(details: LanneLioResult<LanneLioDetails?>, from: LanneLioLinkType)

    fun currentFloorDidChange(floor: LanneLioResult<LanneLioFloor>, from: LanneLioLinkType)

    fun currentPositionDidChange(position: LanneLioResult<LanneLioPosition>, from: LanneLioLinkType)

    fun boothDidClick(boothEvent: LanneLioResult<LanneLioBoothClickEvent>, from: LanneLioLinkType)

    fun visitedDidClick(visitedEvent: LanneLioResult<LanneLioVisitedClickEvent>, from: LanneLioLinkType)

    fun bookmarkDidClick(bookmark: LanneLioResult<LanneLioBookmark>, from: LanneLioLinkType)

    /**
     * Like details, the direction payload is nullable, so a built route can arrive without a
     * direction object.
     */
    fun directionDidBuild(direction: LanneLioResult<LanneLioDirection?>, from: LanneLioLinkType)

    fun exhibitorCustomButtonDidClick(buttonEvent: LanneLioResult<LanneLioCustomButtonEvent>, from: LanneLioLinkType)

    /**
     * Hosts that don't care about console output can leave this one out, because it has a body.
     */
    fun consoleMessageDidReceive(message: LanneLioResult<LanneLioConsoleMessage>, from: LanneLioLinkType) {
        // Empty by default
    }

    /**
     * The same applies here: overriding is needed only to react to window errors.
     */
    fun windowErrorDidReceive(error: LanneLioResult<LanneLioWindowError>, from: LanneLioLinkType) {
        // Empty by default
    }

}
