package com.larvalabs.photowall.modules.config;

/**
 * Zong Payment config
 */
public class ZongPayMerchantProdConfig implements ZongPayConfig {
}
