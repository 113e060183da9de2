package com.wellatix.lagu.anak.TK;

import android.content.ContentProvider;

/**
 * Base class for content providers backed by SQLite.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

  /**
   * Each thread sees its own value; a thread that never set it reads null, not false.
   */
  private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
