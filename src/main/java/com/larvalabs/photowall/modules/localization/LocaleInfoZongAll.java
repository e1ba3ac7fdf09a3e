package com.larvalabs.photowall.modules.localization;

/**
 * <code>LocaleInfoZongAll</code> localization config
 */
public class LocaleInfoZongAll implements LocaleInfo{
}
