/*
 * Persists the ids of received messages already written locally, as one boolean key per id in a
 * private preference file. The message parsers mark ids through add. isStored reads them, remove
 * deletes a batch in a single apply, and getIds returns a copy of all keys that callers may
 * change.
 */
package com.galtevio.ott;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

class StoredReceivedMessages {
  private static final String PREF_NAME = "ott_stored_received_messages";

  static void add(Context context, String id) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    editor.putBoolean(id, true);
    editor.apply();
  }

  static void remove(Context context, Collection<String> ids) {
    SharedPreferences.Editor editor = getPrefs(context).edit();
    for (String id : ids) {
      editor.remove(id);
    }
    editor.apply();
  }

  static boolean isStored(Context context, String id) {
    return getPrefs(context).getBoolean(id, false);
  }

  static Set<String> getIds(Context context) {
    return new HashSet<String>(getPrefs(context).getAll().keySet());
  }

  private static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
  }
}
