/*
 * Integer codes for the solution's lifecycle, with a name lookup for logs and a test that
 * separates the four setup states (0 to 3) from the active ones (4 to 7).
 */
package com.quadarix.core;

abstract class SolutionState {

    static String getStateName(int state) {

        // Outside developer mode, every state, known or not, maps to the empty string; in
        // developer mode an unlisted value such as 8 also gives the empty string.
        if ( !MPDebugLog.isDeveloperMode() ) {
            return "";
        }

        String stateName = "";

        switch(state) {
            case STATE_NOT_INITIALIZED:
                stateName = "STATE_NOT_INITIALIZED";
                break;
            case STATE_DATA_NOT_SYNCHRONIZED:
                stateName = "STATE_DATA_NOT_SYNCHRONIZED";
                break;
            case STATE_DATA_SYNCHRONIZING:
                stateName = "STATE_DATA_SYNCHRONIZING";
                break;
            case STATE_DATA_SYNC_FAILED:
                stateName = "STATE_DATA_SYNC_FAILED";
                break;
            case STATE_MAP:
                stateName = "STATE_MAP";
                break;
            case STATE_NAVIGATION:
                stateName = "STATE_NAVIGATION";
                break;
            case STATE_SEARCH:
                stateName = "STATE_SEARCH";
                break;
            case STATE_RENDER_ROUTE:
                stateName = "STATE_RENDER_ROUTE";
                break;
        }

        return stateName;
    }

    static boolean isActiveState(int solutionState) {
        // Defined by exclusion, so any value other than 0 to 3 counts as active, including values
        // outside the constants such as -1 or 8.
        return solutionState != SolutionState.STATE_NOT_INITIALIZED &&
                solutionState != SolutionState.STATE_DATA_NOT_SYNCHRONIZED &&
                solutionState != SolutionState.STATE_DATA_SYNCHRONIZING &&
                solutionState != SolutionState.STATE_DATA_SYNC_FAILED;
    }

    static final int STATE_NOT_INITIALIZED = 0;
    static final int STATE_DATA_NOT_SYNCHRONIZED = 1;
    static final int STATE_DATA_SYNCHRONIZING = 2;
    static final int STATE_DATA_SYNC_FAILED = 3;
    static final int STATE_MAP = 4;
    static final int STATE_NAVIGATION = 5;
    static final int STATE_SEARCH = 6;
    static final int STATE_RENDER_ROUTE = 7;

}
