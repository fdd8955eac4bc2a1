package com.selvario.kou.adam;

/** Where a playlist manager stands; managers keep its name() in their preferences. */
public enum PlaylistStatus {
   /**
    * Saved by name(), so renaming a constant leaves values already stored unmatched.
    */
   UNKNOWN,
   LOADING,
   FRESH,
   STALE,
   NOT_FOUND,
   ERROR_LOADING,
   CANCELLED_LOADING,
   EXPANDING,
   EXPANDED,
   ERROR_EXPANDING,
   CANCELLED_EXPANDING,
   SAVING,
   SAVED,
   ERROR_SAVING
}
