/*
 * Holds the solution's active language in a lazily created singleton, together with a pending
 * language that is kept while a language can't be applied yet. Every change goes through
 * changeLanguage. When no solution is set or data is synchronizing, it queues the value until
 * QuadaRix is ready. Otherwise it checks the value against the solution's available languages,
 * stores it lowercased and calls the will-change and then the did-change listeners. setSolution
 * and reapplyLanguage turn a pending language into a selected one once a solution exists, falling
 * back to the solution's default language and then to English.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// Single source of truth for a solutions support for languages
class LanguageManager {

    /**
     * Set after the first construction and left set by destroy.
     */
    private static boolean initialized = false;

    private String selectedLanguage = null;

    /**
     * A requested language that hasn't been applied yet; getCurrentLanguage reports it while no
     * language is selected.
     */
    private String pendingLanguage = null;

    private MPSolution solution = null;

    private static LanguageManager instance;

    private final List<OnLanguageDidChangeListener> languageChangeListeners = new ArrayList<>();
    private final List<OnLanguageWillChangeListener> languageWillChangeListeners = new ArrayList<>();

    /**
     * True while a ready listener registered by changeLanguage is waiting to apply
     * pendingLanguage.
     */
    private boolean languageChangeQueued = false;

    private static final String LOG_TAG = "g1";

    /**
     * Picks the initial language: a pending language supported by the solution, else the solution's
     * default language, else a pending language or the device language. Falls back to English.
     */
    private LanguageManager() {
        String language = null;

        // When the constructor runs, solution and pendingLanguage still hold their null initial
        // values, so the device locale's language is taken and kept as pending. The setLanguage
        // call below then queues it, because no solution is set.
        if( solution != null ) {
            if (hasPendingLanguage() && solution.hasLanguage(pendingLanguage)) {
                language = pendingLanguage;
            }

            if (language == null) {
                language = solution.getDefaultLanguage();
            }

            pendingLanguage = null;
        } else if( hasPendingLanguage() ) {
            language = pendingLanguage;
        } else {
            language = Locale.getDefault().getLanguage();
            pendingLanguage = language;
        }

        if (language == null) {
            pendingLanguage = getFallbackLanguage();
        }
        else {
            setLanguage(language);
        }
    }

    private void notifyLanguageDidChange(String newLanguage, String previousLanguage) {
        // Listeners run over a copy, so a listener that registers another during its callback
        // doesn't disturb the loop.
        List<OnLanguageDidChangeListener> cpy = new ArrayList<>(this.languageChangeListeners);
        for (OnLanguageDidChangeListener listener : cpy ) {
            if (listener != null) {
                listener.onLanguageDidChange(newLanguage, previousLanguage);
            }
        }
    }

    private boolean changeLanguage(String oldLanguage, String newLanguage) {
        // The comparison ignores case, so changing from "da" to "DA" is a no-op that reports
        // success.
        if (oldLanguage != null && oldLanguage.equalsIgnoreCase(newLanguage)) {
            // The new language is the same as the current language, no need to set it again
            return true;
        }

        if (!canApplyLanguage()) {
            pendingLanguage = newLanguage;
            MPDebugLog.LogI(LOG_TAG, "Queing a language change: " + newLanguage);
            if(!languageChangeQueued) {
                languageChangeQueued = true;
                // Only one ready listener is registered for a queued language change at a time
                QuadaRix.addOnQuadaRixReadyListener(error -> {

                    // Only a ready callback without an error applies the queued language. It reads
                    // pendingLanguage at that moment, so the last value queued wins.
                    if( error == null) {

                        if(languageChangeQueued) {
                            languageChangeQueued = false;
                            // The latest pending language, none when it was applied meanwhile.
                            if(pendingLanguage != null) {
                                setLanguage(pendingLanguage);
                            }
                        }

                        languageChangeQueued = false;
                    }

                });
            }
            return false;
        }

        // A pending language is reported as the old language and the new language becomes pending
        String previousPendingLanguage = pendingLanguage;
        // Example: with "de" pending and nothing selected, a change to "fr" is reported to
        // listeners as going from "de" to "fr".
        if (previousPendingLanguage != null && oldLanguage == null) {
            pendingLanguage = newLanguage;
            oldLanguage = previousPendingLanguage;
        }

        // Stored in lowercase with the root locale, so "DA" is selected as "da" whatever the
        // device locale is.
        String finalSelectedLanguage = newLanguage.toLowerCase(Locale.ROOT);

        if (isLanguageAvailable(finalSelectedLanguage)) {
            notifyLanguageWillChange(oldLanguage, finalSelectedLanguage);
            selectedLanguage = finalSelectedLanguage;
            pendingLanguage = null;
            notifyLanguageDidChange(finalSelectedLanguage, oldLanguage);
            return true;
        } else {
            // An unavailable language leaves the selection unchanged and calls no listener;
            // pendingLanguage may still hold the value set by the step above.
            MPDebugLog.LogW(LOG_TAG,"Language wasn't changed due to invalid language");
            return false;
        }
    }

    static String getFallbackLanguage() {
        return "en";
    }

    // Returns the singleton instance, creating it on first use.
    static LanguageManager getInstance() {

        if (instance == null) {
            instance = new LanguageManager();

            initialized = true;
        }

        return instance;
    }

    private boolean hasPendingLanguage() {
        return pendingLanguage != null;
    }

    static boolean isInitialized() {
        return initialized;
    }

    void reapplyLanguage() {
        if( pendingLanguage == null )
            return;

        // A pending language is used only when a solution exists and lists it; otherwise the
        // solution's default language is used, else English, and setLanguage may queue either one
        // again.
        boolean hasPendingLanguage = ( solution != null ) ? isLanguageAvailable(pendingLanguage) : false;

        if (hasPendingLanguage) {
            setLanguage(pendingLanguage);
        }
        else if (solution != null && solution.getDefaultLanguage() != null) {
            setLanguage(solution.getDefaultLanguage());
        }
        else {
            setLanguage("en");
        }
    }

    List<String> getAvailableLanguages() {
        List<String> languages = null;

        if(getSolution() == null) {
            MPDebugLog.LogW(
                    LOG_TAG,
                    "Solution has not been set on the MPLanguageManager - No available languages");
            return null;
        }

        if(getSolution().getAvailableLanguages() != null) {
            languages = (List)ColorUtil.copyList(getSolution().getAvailableLanguages());
        }

        return languages;
    }

    String getCurrentLanguage() {
        // Lookup order is selected, then pending, then the fallback "en", so the result is never
        // null.
        if(selectedLanguage != null) {
            return selectedLanguage;
        } else if (pendingLanguage != null) {
            return pendingLanguage;
        } else {
            return getFallbackLanguage();
        }

    }

    String getDefaultLanguage() {
        if(getSolution() == null) {
            MPDebugLog.LogW(
                    LOG_TAG,
                    "Solution has not been set on the MPLanguageManager - No default language");
            return null;
        }
        return getSolution().getDefaultLanguage();
    }

    String getPendingLanguageChange() {
        return pendingLanguage;
    }

    MPSolution getSolution() {
        return solution;
    }

    /**
     * The solution must be non-null, because its default language is read right away.
     */
    void setSolution(MPSolution solution) {
        this.solution = solution;
        String solutionDefaultLanguage = solution.getDefaultLanguage();
        // If no language has been set before the solution has been set, which will be the case at initialization.
        if (solutionDefaultLanguage != null && selectedLanguage == null && pendingLanguage == null) {
            changeLanguage(null, solutionDefaultLanguage);
            return;
        }
        // If no language is selected yet, check for and apply a pending language.
        if (selectedLanguage == null && pendingLanguage != null) {
            reapplyLanguage();
        }
    }

    boolean setLanguage(String language) {

        // The selected language serves as the old language; it stays null until a first change
        // succeeds.
        return changeLanguage(selectedLanguage, language);
    }

    private boolean canApplyLanguage() {
        MPDebugLog.LogI(LOG_TAG,"Is Synchronizing : "+QuadaRix.isSynchronizing()+" Has solution: "+(this.solution != null));
        return !QuadaRix.isSynchronizing() && this.solution != null;
    }

    private void notifyLanguageWillChange(String oldLanguage, String newLanguage) {
        List<OnLanguageWillChangeListener> cpy = new ArrayList<>(this.languageWillChangeListeners);
        for (OnLanguageWillChangeListener listener : cpy) {
            if (listener != null) {
                listener.onLanguageWillChange(oldLanguage, newLanguage);
            }
        }
    }

    void addOnLanguageWillChangeListener(OnLanguageWillChangeListener listener) {
        // A listener that is already registered is not added again, so each one is called once per
        // change.
        if (!languageWillChangeListeners.contains(listener)) {
            languageWillChangeListeners.add(listener);
        }
    }

    void addOnLanguageDidChangeListener(OnLanguageDidChangeListener listener) {
        if (!languageChangeListeners.contains(listener)) {
            languageChangeListeners.add(listener);
        }
    }

    private boolean isLanguageAvailable(String language) {

        // Strings shorter than two characters, such as "" or "e", are rejected before the solution
        // is consulted.
        if( language.length() < 2 ) {
            MPDebugLog.LogW(LOG_TAG, "Language format not valid");
            return false;
        }

        // Without a solution or a language list, every language counts as unavailable.
        if (solution != null) {
            List<String> languages = solution.getAvailableLanguages();

            if (languages != null) {

                for (String l : languages) {

                    if (language.equalsIgnoreCase(l)) {
                        return true;
                    }
                }

                MPDebugLog.LogW(LOG_TAG, "Language not available for solution");
            }
        }

        return false;
    }

    static void destroy() {

       // Only the instance is dropped: the next getInstance builds a new one, while isInitialized
       // keeps returning true.
       instance = null;
    }
}
