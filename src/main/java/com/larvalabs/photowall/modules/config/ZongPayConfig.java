package com.larvalabs.photowall.modules.config;

/**
 * Zong Payment config
 */
public interface ZongPayConfig {
}
