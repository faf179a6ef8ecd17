/*
 * An AR measuring screen. The user aims a fixed sight view at a detected plane and taps add, first
 * to place one anchored red sphere and then a second, and a thin cylinder joins the two. Once a
 * second point exists, each scene frame recomputes the straight-line distance between the two
 * anchor poses, shows it in metres, and moves the label to the screen projection of the segment's
 * midpoint. Remove undoes the newest point, and done returns the last distance in centimetres as
 * the activity result. Button states are recomputed after each point change.
 */
package se.lanteno.dynapp.component.measure

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.ar.core.Anchor
import com.google.ar.core.Plane
import com.google.ar.core.HitResult
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.rendering.ShapeFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import se.lanteno.dynapp.LocalizationManager
import se.lanteno.dynapp.resources.IdRes
import se.lanteno.dynapp.resources.LayoutRes
import kotlin.math.sqrt

class ARMeasureActivity : AppCompatActivity() {
    lateinit var doneButton: Button
    lateinit var removeButton: Button
    lateinit var arFragment: ARMeasureFragment
    lateinit var lengthText: TextView
    lateinit var sight: ImageView
    lateinit var helpTextView: TextView
    /**
     * Anchored node for the first marker, null until a hit is accepted; it is also the parent of
     * lineNode.
     */
    private var firstPoint: AnchorNode? = null
    /**
     * Non-null only while firstPoint is non-null, because it is set only when a first point exists
     * and clearLastPoint removes it before the first point.
     */
    var secondPoint: AnchorNode? = null
    /**
     * Last distance in metres written by updateLabel and read by the done button.
     */
    var measuredLength: Double? = null
    /**
     * Assigned asynchronously once the material future completes, so it stays null until then.
     */
    var markerRenderable: Renderable? = null
    private var lineNode: Node? = null
    var lineMaterial: Material? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(LayoutRes.arMeasure)

        // The layout must host an ARMeasureFragment under this id, or the cast throws.
        arFragment =
            supportFragmentManager.findFragmentById(IdRes.fragment) as ARMeasureFragment
        initViews()

        sight = findViewById<ImageView>(IdRes.sight)!!
        val arSceneView = arFragment.arSceneView

        // The sphere has a 0.007 radius in scene metres and sits at its node's origin; the same
        // red material is kept for the measuring line.
        MaterialFactory.makeOpaqueWithColor(this, Color(android.graphics.Color.RED)).thenAccept { material ->
            markerRenderable = with(ShapeFactory.makeSphere(.007f, Vector3(0f, 0f, 0f), material)) {
                lineMaterial = material
                this
            }
        }

        arSceneView.cameraStreamRenderPriority = Renderable.RENDER_PRIORITY_FIRST
        // Runs every frame, but only with a second point, since computeDistance and updateLabel
        // dereference both points.
        arSceneView.scene.addOnUpdateListener {
            if (secondPoint != null) {
                updateLabel(arSceneView)
            }
        }
    }

    /**
     * The marker sits on a child node of the AnchorNode, so it follows the anchor as ARCore
     * refines the pose.
     */
    private fun createFirstAnchor(hitResult: HitResult, arSceneView: ArSceneView) {
        val anchor: Anchor = hitResult.createAnchor()
        firstPoint = AnchorNode(anchor).also { node ->
            node.setParent(arSceneView.scene)
            Node().also { point ->
                point.setRenderable(markerRenderable)
                node.addChild(point)
            }
        }
    }

    /**
     * lifecycleScope cancels the pending hide if the activity is destroyed within the 5 seconds.
     */
    private fun displayHelpText() {
        helpTextView.visibility = View.VISIBLE
        lifecycleScope.launch {
            delay(5000)
            helpTextView.visibility = View.GONE
        }
    }

    /**
     * Euclidean distance between the anchor poses, in metres; for example (0,0,0) and (0.3,0,0.4)
     * give sqrt(0.09+0.16)=0.5.
     */
    private fun computeDistance(): Double {
        val f = firstPoint!!.anchor!!.pose
        val s = secondPoint!!.anchor!!.pose
        val dx = f.tx() - s.tx()
        val dy = f.ty() - s.ty()
        val dz = f.tz() - s.tz()
        return sqrt((dx * dx + dy * dy + dz * dz).toDouble())
    }

    private fun initViews() {
        // Cancel finishes without setResult, so the caller receives the default RESULT_CANCELED.
        findViewById<Button>(IdRes.cancel)!!.also { cancel ->
            cancel.setOnClickListener {
                finish()
            }
            cancel.text = LocalizationManager.getInstance().getMessage("dynapp.default.button.cancel")
            cancel.setBackgroundColor(android.graphics.Color.WHITE)
            cancel.setTextColor(android.graphics.Color.BLACK)
        }
        removeButton = findViewById<Button>(IdRes.remove)!!.also { clear ->
            clear.setOnClickListener {
                // Removes only the newest point; see clearLastPoint.
                clearLastPoint()
                updateButtons()
            }
            clear.text = LocalizationManager.getInstance().getMessage("dynapp.default.button.delete")
            clear.setBackgroundColor(android.graphics.Color.WHITE)
        }
        doneButton = findViewById<Button>(IdRes.done)!!.also { done ->
            done.setOnClickListener {
                // With no measured length the screen still closes, but no result is set; 0.5 m is
                // returned as 50.0.
                measuredLength?.let { length ->
                    Intent().also {
                        // Metres to centimetres
                        it.putExtra("DynappAR.measure.length", length * 100)
                        setResult(RESULT_OK, it)
                    }
                }
                finish()
            }
            done.text = LocalizationManager.getInstance().getMessage("dynapp.default.button.title.done")
            done.setBackgroundColor(android.graphics.Color.WHITE)
        }

        findViewById<Button>(IdRes.add)!!.also {
            it.setOnClickListener {
                addPointAtSight()
            }
            it.text = LocalizationManager.getInstance().getMessage("dynapp.default.button.add")
            it.setBackgroundColor(android.graphics.Color.WHITE)
            it.setTextColor(android.graphics.Color.BLACK)
        }

        lengthText = findViewById<TextView>(IdRes.length)!!.also {
            it.setBackgroundColor(android.graphics.Color.RED)
            it.setTextColor(android.graphics.Color.WHITE)
        }

        helpTextView = findViewById<TextView>(IdRes.helptext)!!

        // No points exist yet, so both remove and done start disabled.
        updateButtons()
    }

    /**
     * Hit-tests at the sight view's pivot, expressed in the coordinates of the sight's parent.
     */
    private fun addPointAtSight() {
        val arSceneView = arFragment.arSceneView
        // arFrame is null before the first frame arrives, and the tap is then ignored.
        arSceneView.arFrame?.let { frame ->
            val x = sight.pivotX + sight.x
            val y = sight.pivotY + sight.y
            val results = frame.hitTest(x, y)
            // Help appears only when nothing is hit at all; hits that land outside every plane
            // polygon are ignored silently.
            if (results.isEmpty()) {
                displayHelpText()
            }
            for (result in results) {
                val trackable = result.trackable
                // Only the first hit that lies inside a detected plane's polygon is used; ARCore
                // orders hits by distance from the camera.
                if (trackable is Plane && trackable.isPoseInPolygon(result.hitPose)) {
                    if (firstPoint == null) {
                        createFirstAnchor(result, arSceneView)
                    } else {
                        // Any tap after the second point moves the second point instead of adding
                        // a third.
                        setSecondPoint(result, arSceneView)
                    }
                    updateButtons()
                    break
                }
            }
        }
    }

    /**
     * Undoes in reverse order: the second point together with its line and label, otherwise the
     * first point.
     */
    private fun clearLastPoint() {
        if (secondPoint != null) {
            secondPoint!!.anchor?.detach()
            secondPoint!!.setParent(null)
            secondPoint = null
            // lineNode is always set here, because setSecondPoint always ends in
            // updateMeasureLine.
            lineNode!!.setParent(null)
            lineNode = null
            lengthText.visibility = View.GONE
        } else if (firstPoint != null) {
            firstPoint!!.anchor?.detach()
            firstPoint!!.setParent(null)
            firstPoint = null
            lineNode = null
        }
    }

    /**
     * Remove is enabled once any point exists; done needs both points.
     */
    private fun updateButtons() {
        if (firstPoint == null && secondPoint == null) {
            removeButton.isEnabled = false
            removeButton.setTextColor(android.graphics.Color.LTGRAY)
        } else {
            removeButton.isEnabled = true
            removeButton.setTextColor(android.graphics.Color.BLACK)
        }
        if (secondPoint != null) {
            doneButton.isEnabled = true
            doneButton.setTextColor(android.graphics.Color.BLACK)
        } else {
            doneButton.isEnabled = false
            doneButton.setTextColor(android.graphics.Color.LTGRAY)
        }
    }

    /**
     * Rebuilds the cylinder on each call, so its length matches the current distance between the
     * two points.
     */
    private fun updateMeasureLine() {
        val point1 = firstPoint!!.worldPosition
        val point2 = secondPoint!!.worldPosition
        // The vector from the second point to the first; the cylinder is symmetric, so the
        // reversed direction gives the same line.
        val difference = Vector3.subtract(point1, point2)
        if (lineNode == null) {
            lineNode = Node()
            firstPoint!!.addChild(lineNode)
        }

        // Set the line's length
        lineNode!!.setRenderable(ShapeFactory.makeCylinder(.002f, difference.length(), Vector3(0f, 0f, 0f), lineMaterial))

        // Set the line's worldPosition to be between the two points so that it is centered.
        lineNode!!.worldPosition = Vector3.add(firstPoint!!.worldPosition, secondPoint!!.worldPosition).scaled(.5f)

        // Rotate the vertical cylinder to face the second point.
        val direction = difference.normalized()
        // The cylinder is built along local Y. Rotating that axis onto direction turns it toward
        // the other point.
        val rotationFromAxisYToDirection = Quaternion.rotationBetweenVectors(Vector3.up(), direction)
        // World rotation is set after the world position, so it ignores the rotation of the parent
        // anchor.
        lineNode!!.worldRotation = rotationFromAxisYToDirection
    }

    /**
     * The first call creates the node; later calls swap in the new anchor on the same node, so the
     * marker and the line follow it.
     */
    private fun setSecondPoint(hitResult: HitResult, arSceneView: ArSceneView) {
        val anchor: Anchor = hitResult.createAnchor()
        if (secondPoint === null) {
            secondPoint = AnchorNode(anchor).also { node ->
                node.setParent(arSceneView.scene)
                Node().also { point ->
                    point.setRenderable(markerRenderable)
                    node.addChild(point)
                }
            }
            lengthText.visibility = View.VISIBLE
        } else {
            // The old anchor is detached so that ARCore stops tracking it.
            secondPoint!!.anchor?.detach()
            secondPoint!!.anchor = anchor
        }
        // The label is not updated here; the per-frame listener refreshes it.
        updateMeasureLine()
    }

    /**
     * Recomputed every frame because ARCore can refine anchor poses. String.format uses the
     * default locale, so 0.5 may appear as "0.50 m" or "0,50 m".
     */
    private fun updateLabel(arSceneView: ArSceneView) {
        measuredLength = computeDistance()
        lengthText.text = String.format("%.2f m", measuredLength)
        val point1: Vector3 = checkNotNull(firstPoint).worldPosition
        val point2: Vector3 = checkNotNull(secondPoint).worldPosition
        val label = Vector3.add(point1, point2).scaled(0.5f)
        val camera = arSceneView.scene.camera
        val screen = camera.worldToScreenPoint(label)
        // Subtracting the pivot centres the label on the projected midpoint, not its top-left
        // corner.
        lengthText.x = screen.x - lengthText.pivotX
        lengthText.y = screen.y - lengthText.pivotY
    }
}
