/*
 * Checked exception a PhotoSource update may throw when authentication fails.
 */
package com.larvalabs.photowall.photoservice;

public class AuthException extends Exception {
}
