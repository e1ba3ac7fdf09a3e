package com.larvalabs.photowall.modules.localization;

/**
 * <code>LocaleInfo</code> interface, implemented by each localization config
 */
public interface LocaleInfo {
}
