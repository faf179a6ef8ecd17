/*
 * Tracks which single CameraOwner holds the camera, in a static field shared by all callers.
 * acquire succeeds only while nobody holds it, and release clears it only for the current holder.
 * getState forwards to the holder, or, with no holder, to a fresh owner on API 21 and above.
 */
package se.lanteno.dynapp.camera;

import android.content.Context;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

public final class CameraLock {
  static public final CameraLock INSTANCE = new CameraLock();
  private static CameraOwner owner;

  private CameraLock() {
  }


  public final void release(CameraOwner cameraOwner) {
    Intrinsics.checkNotNullParameter(cameraOwner, "cameraOwner");
    // A caller that is not the current holder leaves the lock unchanged.
    if (owner == cameraOwner) {
      owner = (CameraOwner) null;
    }
  }


  public final boolean acquire(CameraOwner cameraOwner) {
    Intrinsics.checkNotNullParameter(cameraOwner, "cameraOwner");
    // Returns false without change whenever any owner holds the lock, including the same owner
    // calling again.
    if (owner == null) {
      owner = cameraOwner;
      return true;
    } else {
      return false;
    }
  }


  /**
   * Asks the current owner for the state. With no owner, a new FlashTorch (the camera2 owner) is queried.
   */
  public final CameraOwner.CameraState getState(Context context, boolean intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    CameraOwner current = owner;
    if (current != null) {
      Intrinsics.checkNotNull(current);
      return current.getState(context, intent);
    }
    FlashTorch camera2Owner = new FlashTorch();
    if (Build.VERSION.SDK_INT >= 21) {
      return camera2Owner.getState(context, intent);
    } else {
      return CameraOwner.CameraState.ERROR;
    }
  }
}
