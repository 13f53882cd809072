/*
 * Runs a drawing screen that can start from an image picked by URI. onCreate reads the optional
 * URI from the arguments and decodes it into a Drawable; onCreateView inflates the data-bound
 * layout, puts that Drawable behind the draw view and then wires every control, so each setup
 * method needs drawingBinding to be assigned first. A tools panel slides between a shown offset of
 * 0 dp and a hidden offset of 56 dp. The width, opacity and color buttons choose which seek bar or
 * palette shows inside it, and the toggle and action buttons pass straight to the draw view and
 * hide the panel. Seek bars and swatches send their values both to the draw view and to the
 * preview circles.
 */
package app.drawing

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.draw.vj.R
import app.databinding.DrawingBinding
import app.viewmodel.DrawingViewModel

class DrawingFragment : Fragment() {

    /**
     * Assigned in onCreateView; any listener setup or background step that runs before that
     * assignment throws because the property is lateinit.
     */
    lateinit var drawingBinding: DrawingBinding
    var imageUri: Uri? = null
    /**
     * Stays null when no URI argument was given, in which case the draw view keeps its layout
     * background.
     */
    var background: Drawable? = null
    /**
     * Assigned in onCreate, which runs before onCreateView hands it to the binding.
     */
    lateinit var drawingViewModel: DrawingViewModel

    companion object {

        /**
         * Key that newInstance writes the URI string under and onCreate reads back.
         */
        val ARG_IMAGE_URI = "image_uri"

        /**
         * Create a new instance of the DrawingFragment.
         */
        fun newInstance(imageUri: String): DrawingFragment {
            // Putting the URI in arguments instead of a constructor lets the fragment manager
            // restore it when the fragment is recreated.
            return DrawingFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_IMAGE_URI, imageUri)
                }
            }
        }

    }

    fun setupDrawToolListeners() {

        // The opacity preview keeps this fixed radius, because only the width seek bar changes a
        // circle radius.
        drawingBinding.opacityCircle.setCircleRadius(100f)


        // Flips the draw view's mode, shows the button as selected to match, and tucks the panel
        // away.
        drawingBinding.toggleButton.setOnClickListener {

            drawingBinding.drawView.toggle()
            drawingBinding.toggleButton.isSelected = drawingBinding.drawView.isToggled()

            slideDrawTools(drawingBinding.drawTools, false)

        }

        // Returning true consumes the long press, so the plain click listener does not also fire.
        drawingBinding.toggleButton.setOnLongClickListener {

            drawingBinding.drawView.handleToggleLongClick()

            slideDrawTools(drawingBinding.drawTools, false)

            true

        }

        drawingBinding.widthButton.setOnClickListener {

            // If the panel is hidden it slides up; if it is already up and showing this same tool,
            // it slides down; if it is up with another tool, it stays and only its contents
            // switch. With a density of 2.0 the hidden offset is 112 px. A panel caught
            // mid-animation matches neither exact value, so it keeps moving where it was headed.
            if (drawingBinding.drawTools.translationY == dpToPx(56)) {
                slideDrawTools(drawingBinding.drawTools, true)
            } else if (drawingBinding.drawTools.translationY == dpToPx(0) && drawingBinding.widthSeekBar.visibility == View.VISIBLE) {
                slideDrawTools(drawingBinding.drawTools, false)
            }

            // Contents switch whichever branch ran above, so exactly one of the three tool groups
            // is visible afterwards.
            drawingBinding.widthCircle.visibility = View.VISIBLE
            drawingBinding.opacityCircle.visibility = View.GONE
            drawingBinding.widthSeekBar.visibility = View.VISIBLE
            drawingBinding.opacitySeekBar.visibility = View.GONE
            drawingBinding.drawColorPalette.root.visibility = View.GONE

        }

        drawingBinding.opacityButton.setOnClickListener {

            // Same show, hide or switch rule as the width button, keyed on the opacity seek bar
            // being visible.
            if (drawingBinding.drawTools.translationY == dpToPx(56)) {
                slideDrawTools(drawingBinding.drawTools, true)
            } else if (drawingBinding.drawTools.translationY == dpToPx(0) && drawingBinding.opacitySeekBar.visibility == View.VISIBLE) {
                slideDrawTools(drawingBinding.drawTools, false)
            }

            drawingBinding.widthCircle.visibility = View.GONE
            drawingBinding.opacityCircle.visibility = View.VISIBLE
            drawingBinding.widthSeekBar.visibility = View.GONE
            drawingBinding.opacitySeekBar.visibility = View.VISIBLE
            drawingBinding.drawColorPalette.root.visibility = View.GONE

        }

        drawingBinding.colorButton.setOnClickListener {

            // Same rule again, keyed on the color palette being visible.
            if (drawingBinding.drawTools.translationY == dpToPx(56)) {
                slideDrawTools(drawingBinding.drawTools, true)
            } else if (drawingBinding.drawTools.translationY == dpToPx(0) && drawingBinding.drawColorPalette.root.visibility == View.VISIBLE) {
                slideDrawTools(drawingBinding.drawTools, false)
            }

            drawingBinding.widthCircle.visibility = View.GONE
            drawingBinding.opacityCircle.visibility = View.GONE
            drawingBinding.widthSeekBar.visibility = View.GONE
            drawingBinding.opacitySeekBar.visibility = View.GONE
            drawingBinding.drawColorPalette.root.visibility = View.VISIBLE

        }

        // Both action buttons run their draw view action and then hide the panel, like the toggle
        // button.
        drawingBinding.primaryActionButton.setOnClickListener {

            drawingBinding.drawView.primaryAction()

            slideDrawTools(drawingBinding.drawTools, false)

        }

        drawingBinding.secondaryActionButton.setOnClickListener {

            drawingBinding.drawView.secondaryAction()

            slideDrawTools(drawingBinding.drawTools, false)

        }

    }

    /**
     * Passes the raw progress value on unchanged, so the seek bar's range is the alpha range the
     * draw view and the preview receive.
     */
    fun setupAlphaSeekBar() {

        drawingBinding.opacitySeekBar.setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar,
                                           progress: Int,
                                           fromUser: Boolean) {

                // The fromUser flag is ignored, so a change made in code also updates the brush
                // and the preview.
                drawingBinding.drawView.setAlpha(progress)

                drawingBinding.opacityCircle.setAlpha(progress)

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            } // Do Nothing

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            } // Do Nothing

        })

    }

    /**
     * Progress becomes both the stroke width and the preview radius; progress 20 gives a 20f
     * stroke and a 20f circle.
     */
    fun setupStrokeSeekBar() {

        drawingBinding.widthSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar,
                                           progress: Int,
                                           fromUser: Boolean) {

                drawingBinding.drawView.setStrokeWidth(progress.toFloat())

                drawingBinding.widthCircle.setCircleRadius(progress.toFloat())

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            } // Do Nothing

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            } // Do Nothing

        })

    }

    /**
     * Every swatch follows the same steps: resolve its color resource with no theme, apply it to
     * the brush and both preview circles, then enlarge that swatch.
     */
    fun setupColorPaletteListeners() {

        drawingBinding.drawColorPalette.imageColorBlack.setOnClickListener {

            val selectedColor = ResourcesCompat.getColor(resources, R.color.color_black, null)

            drawingBinding.drawView.setColor(selectedColor)

            drawingBinding.opacityCircle.setColor(selectedColor)

            drawingBinding.widthCircle.setColor(selectedColor)

            highlightColorView(drawingBinding.drawColorPalette.imageColorBlack)

        }

        drawingBinding.drawColorPalette.imageColorRed.setOnClickListener {

            val selectedColor = ResourcesCompat.getColor(resources, R.color.color_red, null)

            drawingBinding.drawView.setColor(selectedColor)

            drawingBinding.opacityCircle.setColor(selectedColor)

            drawingBinding.widthCircle.setColor(selectedColor)

            highlightColorView(drawingBinding.drawColorPalette.imageColorRed)

        }

        drawingBinding.drawColorPalette.imageColorYellow.setOnClickListener {

            val selectedColor = ResourcesCompat.getColor(resources, R.color.color_yellow, null)

            drawingBinding.drawView.setColor(selectedColor)

            drawingBinding.opacityCircle.setColor(selectedColor)

            drawingBinding.widthCircle.setColor(selectedColor)

            highlightColorView(drawingBinding.drawColorPalette.imageColorYellow)

        }

        drawingBinding.drawColorPalette.imageColorGreen.setOnClickListener {

            val selectedColor = ResourcesCompat.getColor(resources, R.color.color_green, null)

            drawingBinding.drawView.setColor(selectedColor)

            drawingBinding.opacityCircle.setColor(selectedColor)

            drawingBinding.widthCircle.setColor(selectedColor)

            highlightColorView(drawingBinding.drawColorPalette.imageColorGreen)

        }

        drawingBinding.drawColorPalette.imageColorBlue.setOnClickListener {

            val selectedColor = ResourcesCompat.getColor(resources, R.color.color_blue, null)

            drawingBinding.drawView.setColor(selectedColor)

            drawingBinding.opacityCircle.setColor(selectedColor)

            drawingBinding.widthCircle.setColor(selectedColor)

            highlightColorView(drawingBinding.drawColorPalette.imageColorBlue)

        }

        drawingBinding.drawColorPalette.imageColorPink.setOnClickListener {

            val selectedColor = ResourcesCompat.getColor(resources, R.color.color_pink, null)

            drawingBinding.drawView.setColor(selectedColor)

            drawingBinding.opacityCircle.setColor(selectedColor)

            drawingBinding.widthCircle.setColor(selectedColor)

            highlightColorView(drawingBinding.drawColorPalette.imageColorPink)

        }

        drawingBinding.drawColorPalette.imageColorBrown.setOnClickListener {

            val selectedColor = ResourcesCompat.getColor(resources, R.color.color_brown, null)

            drawingBinding.drawView.setColor(selectedColor)

            drawingBinding.opacityCircle.setColor(selectedColor)

            drawingBinding.widthCircle.setColor(selectedColor)

            highlightColorView(drawingBinding.drawColorPalette.imageColorBrown)

        }

    }

    /**
     * Resets all seven swatches to normal size before enlarging the chosen one, so at most one
     * palette swatch is ever enlarged. A view outside the palette is still enlarged, and every
     * swatch is left at normal size.
     */
    fun highlightColorView(colorView: View) {

        drawingBinding.drawColorPalette.imageColorBlack.scaleX = 1.0f

        drawingBinding.drawColorPalette.imageColorBlack.scaleY = 1.0f

        drawingBinding.drawColorPalette.imageColorRed.scaleX = 1.0f

        drawingBinding.drawColorPalette.imageColorRed.scaleY = 1.0f

        drawingBinding.drawColorPalette.imageColorYellow.scaleX = 1.0f

        drawingBinding.drawColorPalette.imageColorYellow.scaleY = 1.0f

        drawingBinding.drawColorPalette.imageColorGreen.scaleX = 1.0f

        drawingBinding.drawColorPalette.imageColorGreen.scaleY = 1.0f

        drawingBinding.drawColorPalette.imageColorBlue.scaleX = 1.0f

        drawingBinding.drawColorPalette.imageColorBlue.scaleY = 1.0f

        drawingBinding.drawColorPalette.imageColorPink.scaleX = 1.0f

        drawingBinding.drawColorPalette.imageColorPink.scaleY = 1.0f

        drawingBinding.drawColorPalette.imageColorBrown.scaleX = 1.0f

        drawingBinding.drawColorPalette.imageColorBrown.scaleY = 1.0f



        // A factor of 1.5 makes a 40 px swatch appear 60 px without changing the layout.
        colorView.scaleX = 1.5f

        colorView.scaleY = 1.5f

    }

    // Slides the tools panel up into view when show is true, otherwise down out of view
    fun slideDrawTools(view: View, show: Boolean) {

        if (show)
            // Starting a new translationY animation replaces any one still running, so rapid taps
            // end at the last requested offset.
            view.animate().translationY(dpToPx(0))
        else
            view.animate().translationY(dpToPx(56))

    }

    /**
     * Uses the system display density rather than the fragment's context; 56 dp at density 2.75
     * gives 154 px.
     */
    fun dpToPx(dp: Int): Float {
        return dp * Resources.getSystem().displayMetrics.density
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // ViewModel scoped to the hosting activity.
        drawingViewModel = ViewModelProvider(requireActivity()).get(DrawingViewModel::class.java)

        // The safe call covers fragments created without arguments, which makes the later
        // requireArguments call safe.
        if (arguments?.getString(ARG_IMAGE_URI) != null) {

            imageUri = Uri.parse(requireArguments().getString(ARG_IMAGE_URI))

            // The stream is opened and decoded here rather than in onCreateView, so a recreated
            // view reuses the same Drawable.
            val inputStream = requireActivity().contentResolver.openInputStream(imageUri!!) // Open input stream

            // use closes the stream once decoding finishes, even if createFromStream throws.
            background = inputStream.use { Drawable.createFromStream(it, imageUri.toString()) } // Create a drawable background

        }

    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        drawingBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_drawing, container, false)

        drawingBinding.setViewModel(drawingViewModel)

        // Lets LiveData bound in the layout refresh the views while this fragment is active.
        drawingBinding.setLifecycleOwner(this)

        drawingBinding.backButton.setOnClickListener {
            // Sends the back button through the activity, so the activity's own back handling
            // decides what happens.
            requireActivity().onBackPressed()
        }

        // Skipped when no image was given, which leaves the background defined by the layout.
        if (background != null) {
            drawingBinding.drawView.setBackground(background) // Set background
        }

        // Setup listeners
        setupDrawToolListeners()
        // Each setup call reads drawingBinding, so they must stay after the inflate above.
        setupColorPaletteListeners()
        setupAlphaSeekBar()
        setupStrokeSeekBar()

        return drawingBinding.root

    }

}
