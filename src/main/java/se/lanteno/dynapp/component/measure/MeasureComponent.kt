/*
 * An action component, registered under "measure", that launches ARMeasureActivity when the device
 * is capable and passes the measured length back as an event. handleAction parses the request into
 * config, checks Android N or later, ARCore capability and OpenGL ES 3.0, then launches the
 * activity through ActivityResultHelper with request code 31496. onResult rounds the returned
 * centimetres and posts an application-scope event on the main thread, with a topic built from the
 * request id kept in config.
 */
package se.lanteno.dynapp.component.measure

import timber.log.Timber;

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.google.ar.core.ArCoreApk
import se.lanteno.dynapp.Action
import se.lanteno.dynapp.component.AbstractComponent
import se.lanteno.dynapp.component.ActionComponent
import se.lanteno.dynapp.component.ComponentFactory
import se.lanteno.dynapp.component.ComponentStateException
import se.lanteno.dynapp.event.Event
import se.lanteno.dynapp.event.EventBus2
import se.lanteno.dynapp.event.Scope
import se.lanteno.dynapp.view.form.result.ActivityResultHelper

class MeasureComponent(context: Context) : AbstractComponent(context), ActivityResultHelper.ResultCallback {

    /**
     * Overwritten by each action, so a result is reported under the id of the most recent request.
     */
    private var config: MeasureRequest? = null

    /**
     * Only the "device not capable" ARCore state is rejected; any other availability state passes
     * this check.
     */
    private fun checkArSupport(): Boolean {
        if (ArCoreApk.getInstance().checkAvailability(appContext) ==
            ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE) {
            Timber.w("this component requires AR core")
            return false
        }

        val openGlVersionString = (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .deviceConfigurationInfo
            .glEsVersion
        // The GL ES version string is parsed as a number, so "3.2" passes and "2.0" fails.
        if (openGlVersionString.toDouble() < 3.0) {
            Timber.e("Sceneform requires OpenGL ES 3.0 or later")
            return false
        }

        return true
    }

    private fun sendEvent(string: String) {
        // A request id of abc gives the topic "event:measure/abc/value".
        val event = Event(Scope.APPLICATION, "event:measure/${config!!.requestId}/value", string, true)
        EventBus2.post(appContext, event)
    }

    override fun handleAction(context: Context?, action: Action?): Boolean {
        try {
            config = MeasureRequest.parse(action!!.parameter)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (checkArSupport()) {
                    Intent(context, ARMeasureActivity::class.java).also {
                        // The context must be a FragmentActivity for this cast to succeed.
                        ActivityResultHelper.launch(context as FragmentActivity, it, 31496, this)
                    }
                }
            }
        } catch (e: ComponentStateException) {
            Timber.e("Could not parse request: %s", action?.parameter)
        }

        // Returns false on every path, including when nothing was launched.
        return false
    }

    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 31496 && resultCode == Activity.RESULT_OK) {
            // A missing extra yields 0.0; "%.0f" rounds, so 123.6 cm is sent as "124".
            data?.getDoubleExtra("DynappAR.measure.length", 0.0)?.let {
                Handler(Looper.getMainLooper()).post {
                    sendEvent(String.format("%.0f", it))
                }
            }
        }
    }

    class MeasureComponentFactory : ComponentFactory<ActionComponent> {
        /**
         * The name under which this factory makes the component available.
         */
        override fun name(): String = "measure"

        override fun create(context: Context): ActionComponent {
            return MeasureComponent(context)
        }
    }
}
