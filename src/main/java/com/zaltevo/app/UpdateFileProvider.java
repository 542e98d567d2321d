/*
 * Subclasses FileProvider unchanged, inheriting all of its behaviour.
 */
package com.zaltevo.app;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {
}
