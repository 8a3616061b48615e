/*
 * The arguments run current language first, then the new one.
 */
package com.quadarix.core;



/**
 * Told before the content language changes.
 */
public interface OnLanguageWillChangeListener
{
    void onLanguageWillChange( String currentLanguage, String newLanguage );
}
