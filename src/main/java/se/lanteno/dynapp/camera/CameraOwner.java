/*
 * Contract for a camera user that reports its state as ON, OFF or ERROR.
 */
package se.lanteno.dynapp.camera;

import android.content.Context;

public interface CameraOwner {

  enum CameraState {
    ON,
    OFF,
    ERROR
  }

  CameraState getState(Context context, boolean intent);
}
