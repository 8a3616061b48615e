/*
 * The arguments run new first, previous second, the reverse of OnLanguageWillChangeListener.
 */
package com.quadarix.core;



/**
 * Told after the content language has changed; the previous language is null the first time.
 */
public interface OnLanguageDidChangeListener
{
    void onLanguageDidChange( String newLanguage, String previousLanguage );
}
