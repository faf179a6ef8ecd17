/*
 * Switches the torch of the first camera that reports a flash unit on or off, and maps the outcome
 * to a CameraState.
 */
package se.lanteno.dynapp.camera

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build

class FlashTorch : CameraOwner {
    override fun getState(context: Context, on: Boolean): CameraOwner.CameraState {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        for (id in cameraManager.cameraIdList) {
            val characteristics = cameraManager.getCameraCharacteristics(id)
            val available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
            // FLASH_INFO_AVAILABLE can be null, so the null check comes first. The first camera
            // with a flash decides the result, and later cameras are not tried even when setting
            // its torch fails.
            if (available != null && available) {
                // CameraManager.setTorchMode exists only from API 23 (M), so older devices always
                // get ERROR here.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        cameraManager.setTorchMode(id, on)
                        if (on) CameraOwner.CameraState.ON else CameraOwner.CameraState.OFF
                    } catch (e: CameraAccessException) {
                        CameraOwner.CameraState.ERROR
                    }
                } else
                    CameraOwner.CameraState.ERROR
            }
        }

        // Reached when no camera reports a flash, including when the id list is empty.
        return CameraOwner.CameraState.ERROR
    }
}
