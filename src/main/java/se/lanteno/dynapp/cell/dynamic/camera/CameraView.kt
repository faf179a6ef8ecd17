/*
 * A FrameLayout that shows a CameraX preview on a TextureView. When configured with input type
 * "barcode", it also feeds frames to a Play services barcode detector and publishes filtered hits
 * as scene events. The constructor inflates the layout and sizes the preview to the screen.
 * configure stores the input type and name, checks or requests permissions through Dexter, and
 * posts startCamera, which binds the preview and an optional analysis use case to the hosting
 * AppCompatActivity's lifecycle. Detected values pass through the BarcodeFilter set by setConfig,
 * and each distinct value is posted once as "event:view/<name>/value". Attaching acquires
 * CameraLock, and detaching releases it, unbinds CameraX and releases the detector.
 */
package se.lanteno.dynapp.cell.dynamic.camera

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Matrix
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraX
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageAnalysisConfig
import androidx.camera.core.Preview
import androidx.camera.core.PreviewConfig
import androidx.core.content.ContextCompat
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import org.json.JSONObject
import se.lanteno.dynapp.BarcodeFilter
import se.lanteno.dynapp.LocalizationManager
import se.lanteno.dynapp.UiHelper
import se.lanteno.dynapp.camera.CameraLock
import se.lanteno.dynapp.camera.CameraOwner
import se.lanteno.dynapp.event.Event
import se.lanteno.dynapp.event.EventBus2
import se.lanteno.dynapp.event.Scope
import se.lanteno.dynapp.resources.IdRes
import se.lanteno.dynapp.resources.LayoutRes

/**
 * Camera preview that can scan barcodes and publish their values as view events.
 */
open class CameraView : FrameLayout, CameraOwner {

    /**
     * Both permissions must be granted before the camera starts, and Dexter asks for them
     * together.
     */
    private val permissions: List<String> = listOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    )

    private lateinit var cameraTextureView: TextureView
    /**
     * Set only by startCamera, so getState throws if it is called before the camera has started.
     */
    private var previewCase: Preview? = null
    private lateinit var detector: BarcodeDetector
    /**
     * Both this and name are lateinit, so configure must run before startCamera or before any
     * barcode is handled.
     */
    private lateinit var inputtype: String
    private lateinit var name: String
    /**
     * These defaults are replaced in the constructor by the screen size.
     */
    private var previewHeight = 720
    private var previewWidth = 1280
    /**
     * An empty config gives a filter with no patterns, which accepts every barcode until setConfig
     * is called.
     */
    private var barcodeFilter = BarcodeFilter(JSONObject())
    /**
     * Values already published by this view. Nothing clears the list, so a barcode scanned again
     * is not posted again.
     */
    private val detectedValues = ArrayList<String>()

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(LayoutRes.cameraView, this, true)
        val screenSize = UiHelper.getScreenSize(context)
        // The !! throws if the inflated layout lacks the preview id.
        cameraTextureView = this.findViewById<TextureView>(IdRes.cameraPreview)!!
        val textureViewParams = cameraTextureView.getLayoutParams()
        // Preview dimensions are swapped when not in portrait
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            textureViewParams.height = screenSize.y
            textureViewParams.width = screenSize.x
            previewHeight = screenSize.y
            previewWidth = screenSize.x
        } else {
            textureViewParams.height = screenSize.y
            textureViewParams.width = screenSize.x
            // The swap keeps the target resolution in portrait order. A 2340x1080 landscape screen
            // gives previewWidth 1080 and previewHeight 2340, the same as the portrait case.
            previewHeight = screenSize.x
            previewWidth = screenSize.y
        }
        cameraTextureView.setLayoutParams(textureViewParams)
        // Adjust preview image transform when layout changes
        cameraTextureView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Every layout change recenters the texture and reapplies the rotation for the
                // current display.
                applyTextureTransform()
            }
        })
    }

    fun setConfig(config: JSONObject) {
        // Only the filter is replaced. Values published earlier stay in detectedValues and are not
        // checked again.
        barcodeFilter = BarcodeFilter(config)
    }

    override fun getState(context: Context, scanMode: Boolean): CameraOwner.CameraState {
        // The torch follows scanMode, so the ON state lights it and OFF turns it off.
        previewCase!!.enableTorch(scanMode)
        return if (scanMode) CameraOwner.CameraState.ON else CameraOwner.CameraState.OFF
    }

    fun configure(inputtype: String, name: String) {
        this.inputtype = inputtype
        this.name = name

        if (hasPermissions()) {
            // The start is posted so that it runs later on the UI thread. Below API 21 nothing
            // starts.
            this.post(object : Runnable {
                override fun run() {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        startCamera()
                    }
                }
            })
        } else {
            // Permissions not granted, request them.
            Dexter.withContext(context)
                    .withPermissions(permissions)
                    .withListener(object : MultiplePermissionsListener {
                        override fun onPermissionRationaleShouldBeShown(requests: MutableList<PermissionRequest>?, token: PermissionToken?) {
                            // The request continues without showing any rationale.
                            token?.continuePermissionRequest()
                        }

                        override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                            // If any permission is denied, nothing happens, and only a new call to
                            // configure tries again.
                            if (report!!.areAllPermissionsGranted()) {
                                this@CameraView.post(object : Runnable {
                                    override fun run() {
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                            startCamera()
                                        }
                                    }
                                })
                            }
                        }
                    }).check()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        CameraLock.INSTANCE.acquire(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The lock taken on attach is released whether or not startCamera() created a preview.
        CameraLock.INSTANCE.release(this)
        // unbindAll removes every CameraX use case in the process, not only this view's.
        CameraX.unbindAll()
        // The detector exists only if createBarcodeAnalyzer ran, hence the check.
        if (::detector.isInitialized) {
            detector.release()
        }
    }

    private fun hasPermissions(): Boolean {
        for (permission in permissions) {
            // A value of 0 is PackageManager.PERMISSION_GRANTED, so any other result counts as
            // missing.
            if (ContextCompat.checkSelfPermission(context, permission) != 0) {
                // At least one permission is missing.
                return false
            }
        }
        return true
    }

    private fun handleDetectedBarcode(barcode: Barcode) {
        val value = barcode.rawValue
        // Duplicates are skipped before filtering. A value the filter rejects is checked again on
        // each detection.
        if (!detectedValues.contains(value)) {
            if (barcodeFilter.matches(value)) {
                detectedValues.add(value)
                // The event is posted to the main looper, so EventBus2 receives it on the UI
                // thread whatever thread delivered the detection.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        val topic = "event:view/$name/value"
                        val event = Event(Scope.SCENE, topic, value, true)
                        EventBus2.post(context, event)
                    }
                })
            }
        }
    }

    private fun createBarcodeAnalyzer(): ImageAnalysis? {
        val visionFeatureBuilder = BarcodeDetector.Builder(context)
        visionFeatureBuilder.setBarcodeFormats(0)
        // A detector from an earlier start is released before it is replaced.
        if (::detector.isInitialized) {
            detector.release()
        }
        detector = visionFeatureBuilder.build()

        if (!detector.isOperational) {
            // Registering a null receiver returns the current sticky broadcast, so a non-null
            // result means the low-storage state is active.
            val hasLowStorage = context.registerReceiver(null, IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) != null
            if (hasLowStorage) {
                val builder = AlertDialog.Builder(context)
                builder.setMessage(LocalizationManager.getInstance().getMessage("dynapp.default.barcode.visionapi.lowstorage"))
                val dialog = builder.create()
                dialog.show()
            } else {
                val builder = AlertDialog.Builder(context)
                builder.setMessage(LocalizationManager.getInstance().getMessage("dynapp.default.barcode.visionapi.notoperational"))
                val dialog = builder.create()
                dialog.show()
            }
            // After the dialog no analyzer is produced, and startCamera() binds only the
            // preview.
            return null
        }
        // Forward every detected barcode
        detector.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {
            }

            override fun receiveDetections(detections: Detector.Detections<Barcode>?) {
                var i = 0
                while (i < detections!!.detectedItems.size()) {
                    // detectedItems is a SparseArray, so it is walked by index with valueAt.
                    val celect = detections.detectedItems.valueAt(i)
                    handleDetectedBarcode(celect)
                    i++
                }
            }
        })

        val analysis = ImageAnalysisConfig.Builder().apply {
            // ACQUIRE_LATEST_IMAGE drops older frames when analysis falls behind.
            setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE)
        }.build()
        val ara = ImageAnalysis(analysis)
        // Frames are analyzed on AsyncTask's shared thread pool.
        ara.setAnalyzer(AsyncTask.THREAD_POOL_EXECUTOR, YuvFrameAnalyzer(detector))
        return ara
    }

    private fun startCamera() {
        // Binding needs the activity as lifecycle owner. In any other context startCamera does
        // nothing and previewCase stays null.
        if (context is AppCompatActivity) {
            val viewFinderConfig = PreviewConfig.Builder().apply {
                setTargetResolution(Size(previewWidth, previewHeight))
            }.build()
            previewCase = Preview(viewFinderConfig)
            // Show the preview output on the texture view
            previewCase!!.setOnPreviewOutputUpdateListener(object : Preview.OnPreviewOutputUpdateListener {
                override fun onUpdated(it: Preview.PreviewOutput) {
                    val parent = cameraTextureView.parent as ViewGroup
                    // Reattaching at index 0 places the texture view behind the parent's other
                    // children before the new surface texture is set.
                    parent.removeView(cameraTextureView)
                    parent.addView(cameraTextureView, 0)
                    // Update the SurfaceTexture.
                    cameraTextureView.setSurfaceTexture(it.surfaceTexture)
                    applyTextureTransform()
                }
            })

            if (inputtype == "barcode") {
                // Unbinding first leaves only this view's use cases bound.
                CameraX.unbindAll()
                val analyzerUseCase = createBarcodeAnalyzer()
                if (analyzerUseCase != null) {
                    CameraX.bindToLifecycle(context as AppCompatActivity, previewCase, analyzerUseCase)
                } else {
                    CameraX.bindToLifecycle(context as AppCompatActivity, previewCase)
                }
            } else {
                CameraX.unbindAll()
                CameraX.bindToLifecycle(context as AppCompatActivity, previewCase)
            }
        }
    }

    private fun applyTextureTransform() {
        // A detached view has no display, and the rotation below depends on it.
        if (cameraTextureView.display == null) {
            // Can not transform surface. Display is no longer available.
            return
        }
        // This centers an oversize texture inside this view. A texture height of 2340 in a view
        // 2000 high gives y = -170.
        cameraTextureView.y = -((cameraTextureView.height - height) / 2).toFloat()
        cameraTextureView.x = -((cameraTextureView.width - width) / 2).toFloat()
        val matrix = Matrix()
        val viewWidth = cameraTextureView.width
        val viewHeight = cameraTextureView.height
        val midX = viewWidth / 2f
        val midY = viewHeight / 2f
        val rotateCode: Int

        val display = cameraTextureView.display
        val rotationCode = display.rotation

        when (rotationCode) {
            Surface.ROTATION_0 -> rotateCode = 0
            Surface.ROTATION_90 -> rotateCode = 90
            Surface.ROTATION_180 -> rotateCode = 180
            Surface.ROTATION_270 -> rotateCode = 270

            else -> return
        }

        // The preview is counter-rotated about its center, so ROTATION_90 gives -90 degrees around
        // (midX, midY).
        matrix.postRotate(-rotateCode.toFloat(), midX, midY)
        cameraTextureView.setTransform(matrix)
    }

}
