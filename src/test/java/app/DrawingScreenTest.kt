/*
 * Drives the drawing screen through MainActivity, as the launcher or another app's intent would,
 * and checks the rendered pixels and view state. Each test reaches the screen through a lazily
 * launched binding, sends whole strokes as down, move and up touch events, and reads single pixels
 * from a fresh bitmap render. Tool panels move only after idle advances the main looper.
 */
package app

import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.databinding.DrawingBinding
import app.drawing.DrawingFragment
import app.viewmodel.DrawingViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream
import java.time.Duration

// The jobs, through MainActivity; pixels are read under native graphics (robolectric.properties).
@RunWith(RobolectricTestRunner::class)
class DrawingScreenTest {

    /**
     * The tool panel's translationY while hidden: 56 dp in pixels, e.g. 56 × 2 = 112 at density 2.
     */
    private val hidden = 56 * Resources.getSystem().displayMetrics.density

    // Starts the activity that the manifest gives the intent, as the system does.
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.draw.vj")): DrawingBinding {
        // Resolving first proves the manifest routes the intent to MainActivity, not just that the
        // class can start.
        val activityInfo = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
        assertEquals(MainActivity::class.java.name, activityInfo.name)
        // setup() runs the activity through create, start and resume, so the fragment and its
        // binding exist on return.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return (activity.supportFragmentManager.fragments.single() as DrawingFragment).drawingBinding
    }

    /**
     * Lazy, so tests that use it get a plain launcher start, and the image test can launch its own
     * activity first.
     */
    private val binding by lazy { launch() }

    /**
     * Runs main-looper tasks due within the next second, letting delayed panel movement finish
     * before its translationY is read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * DrawView adds a point on both move and up, so the result is a straight segment from (x0, y0)
     * to (x1, y1).
     */
    private fun stroke(x0: Float, y0: Float, x1: Float, y1: Float) {
        binding.drawView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0))
        binding.drawView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0))
        binding.drawView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0))
    }

    /**
     * Draws the view with its background into an empty ARGB bitmap, so erased areas show the
     * background colour.
     */
    private fun pixel(view: View, x: Int, y: Int): Int =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(x, y)

    @Test
    fun launcherShowsTheScreenWithTheActivityViewModel() {
        assertSame(ViewModelProvider(binding.root.context as MainActivity).get(DrawingViewModel::class.java), binding.viewModel)
        assertTrue(binding.drawView.isShown)
    }

    @Test
    fun anImageHandedToTheAppBecomesTheBackground() {
        // A 4×3 PNG, so the width of 4 identifies this image as the background.
        val file = File.createTempFile("image", ".png")
        file.outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        var closed = false
        // The stream records its close, so the test can check the image stream is closed after
        // decoding.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(Uri.fromFile(file), object : FileInputStream(file) { override fun close() { closed = true } })
        val withImage = launch(Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(file), "image/png"))
        assertEquals(4, (withImage.drawView.background as BitmapDrawable).bitmap.width)
        assertTrue(closed)
        // The launcher start, which carries no image, keeps a plain white background.
        assertEquals(Color.WHITE, (binding.drawView.background as ColorDrawable).color)
    }

    @Test
    fun strokesKeepTheColourTheyBeganWith() {
        stroke(50f, 200f, 250f, 200f)
        binding.drawView.setColor(Color.RED)
        stroke(150f, 100f, 150f, 150f)
        // The horizontal black stroke at y = 200 and the later vertical red one at x = 150 don't
        // cross at these points.
        assertEquals(Color.BLACK, pixel(binding.drawView, 100, 200))
        assertEquals(Color.RED, pixel(binding.drawView, 150, 120))
    }

    @Test
    fun eraserRemovesStrokesAndKeepsTheBackground() {
        stroke(50f, 200f, 250f, 200f)
        binding.toggleButton.performClick()
        assertTrue(binding.toggleButton.isSelected)
        // The vertical eraser stroke crosses the black line at (150, 200); white there means only
        // the stroke layer was cleared.
        stroke(150f, 100f, 150f, 300f)
        assertEquals(Color.WHITE, pixel(binding.drawView, 150, 200))
        assertEquals(Color.BLACK, pixel(binding.drawView, 100, 200))

        binding.toggleButton.performClick()
        assertFalse(binding.drawView.isToggled())
    }

    @Test
    fun longPressClearsAndKeepsTheEraserState() {
        stroke(50f, 200f, 250f, 200f)
        binding.toggleButton.performClick()
        // The long click must report itself as handled.
        assertTrue(binding.toggleButton.performLongClick())
        assertEquals(Color.WHITE, pixel(binding.drawView, 100, 200))
        assertTrue(binding.toggleButton.isSelected)
    }

    @Test
    fun undoAndRedo() {
        // Undo and redo on an empty history must do nothing.
        binding.primaryActionButton.performClick()
        binding.secondaryActionButton.performClick()
        binding.widthButton.performClick()
        stroke(50f, 200f, 250f, 200f)
        binding.primaryActionButton.performClick()
        idle()
        assertEquals(Color.WHITE, pixel(binding.drawView, 100, 200))
        // The width panel opened above is expected to be hidden again after the undo click.
        assertEquals(hidden, binding.drawTools.translationY)
        binding.secondaryActionButton.performClick()
        assertEquals(Color.BLACK, pixel(binding.drawView, 100, 200))

        // A new stroke drops what could be put back.
        binding.primaryActionButton.performClick()
        stroke(150f, 100f, 150f, 150f)
        // Redo now finds nothing, so the undone black stroke stays gone.
        binding.secondaryActionButton.performClick()
        assertEquals(Color.WHITE, pixel(binding.drawView, 100, 200))
    }

    @Test
    fun widthToolSetsTheStrokeWidth() {
        assertEquals(hidden, binding.drawTools.translationY)
        binding.widthButton.performClick()
        idle()
        assertEquals(0f, binding.drawTools.translationY)

        binding.widthSeekBar.progress = 40
        stroke(50f, 200f, 250f, 200f)
        // Black 15 pixels below the line's centre means progress 40 gave a stroke more than 30
        // pixels wide.
        assertEquals(Color.BLACK, pixel(binding.drawView, 150, 215))
        assertEquals(Color.BLACK, pixel(binding.widthCircle, 48, 28))

        binding.widthButton.performClick()
        idle()
        assertEquals(hidden, binding.drawTools.translationY)
    }

    @Test
    fun opacityToolSwapsInAndSetsTheAlpha() {
        binding.widthButton.performClick()
        idle()
        binding.opacityButton.performClick()
        idle()
        assertEquals(0f, binding.drawTools.translationY)
        assertEquals(View.VISIBLE, binding.opacitySeekBar.visibility)

        binding.opacitySeekBar.progress = 128
        stroke(50f, 200f, 250f, 200f)
        // Black at alpha 128 over white gives a red channel of about 255 × (1 − 128/255) = 127.
        assertEquals(127f, Color.red(pixel(binding.drawView, 150, 200)).toFloat(), 2f)
        // The preview is drawn on a transparent bitmap, so its pixel alpha is the paint's alpha.
        assertEquals(128f, Color.alpha(pixel(binding.opacityCircle, 28, 28)).toFloat(), 1f)
    }

    @Test
    fun paletteSetsTheColourAndEnlargesTheLastSwatch() {
        val palette = binding.drawColorPalette
        binding.colorButton.performClick()
        idle()
        assertEquals(View.VISIBLE, palette.root.visibility)

        palette.imageColorRed.performClick()
        palette.imageColorBlue.performClick()
        // Only the last swatch picked stays enlarged; the earlier one returns to scale 1.
        assertEquals(1.0f, palette.imageColorRed.scaleX)
        assertEquals(1.5f, palette.imageColorBlue.scaleY)

        stroke(50f, 200f, 250f, 200f)
        assertEquals(Color.BLUE, pixel(binding.drawView, 150, 200))
        binding.opacityButton.performClick()
        idle()
        // Both previews follow the palette colour.
        assertEquals(Color.BLUE, pixel(binding.opacityCircle, 28, 28))
        assertEquals(Color.BLUE, pixel(binding.widthCircle, 28, 28))
    }

    @Test
    fun backButtonLeavesTheScreen() {
        binding.backButton.performClick()
        assertTrue((binding.root.context as MainActivity).isFinishing)
    }

}
