package com.selvario.kou.adam;

/** How the audio screens hand tracks to the player. */
public enum PlayerType {
   /**
    * The only value, so every screen hands its tracks over the same way.
    */
   STREAM
}
