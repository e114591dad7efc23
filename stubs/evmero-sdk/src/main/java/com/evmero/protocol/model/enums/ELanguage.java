// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.enums;

/**
 * Watch language. The app names no constant: it stores the name and reads it back with valueOf.
 * All of these are placeholders and need not match the real SDK's names.
 */
public enum ELanguage {
    CHINESE,
    CHINESE_TRADITIONAL,
    ENGLISH,
    JAPANESE,
    KOREAN,
    GERMAN,
    FRENCH,
    SPANISH,
    ITALIAN,
    PORTUGUESE,
    RUSSIAN,
    ARABIC
}
