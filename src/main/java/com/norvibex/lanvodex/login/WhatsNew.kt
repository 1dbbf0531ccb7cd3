/*
 * Shows a full-screen bottom sheet that pages through a fixed list of feature slides, each with a
 * title, description, image and one action button, above a row of dot indicators. onCreate themes
 * and inflates the activity, expands the sheet and builds three slides whose buttons either hide
 * the sheet or open a web page. setupSlides hands the slides to a ViewPager2 through a
 * FragmentStateAdapter and, when there are two or more, draws the dots and listens for page
 * changes to recolor them. Hiding the sheet, from the close button, a tap on the root container or
 * a slide button, reaches bottomSheetCallback, which finishes the activity.
 */
package com.norvibex.lanvodex.login

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.norvibex.lanvodex.R
import com.norvibex.lanvodex.Settings.ThemeUtils
import com.norvibex.lanvodex.System.LanvodexApplication
import com.norvibex.lanvodex.Utils.ActivityUtils
import com.norvibex.lanvodex.LanvodexActivity
import com.norvibex.lanvodex.databinding.ActivityWhatsNewBinding
import com.norvibex.lanvodex.databinding.FragmentWhatsNewSlidesBinding
import com.norvibex.lanvodex.uibaseclasses.LanvodexFragment
import org.json.JSONObject

class WhatsNew : LanvodexActivity() {

    private lateinit var _binding: ActivityWhatsNewBinding

    /**
     * Every close path only sets STATE_HIDDEN on the sheet, and this callback turns that state
     * into finish().
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                finish()
            }
        }
    }

    /**
     * Registered only when there are at least two slides, so the dot row it recolors always
     * exists.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            updatePageIndicators(_binding.pagerIndicator, position)
        }
    }

    /**
     * Each page is a new fragment built from the SlideInfo at that position, but only its resource
     * IDs reach the fragment; WhatsNewSlideFragment rebuilds the button action itself.
     */
    class WhatsNewPagerAdapter(
        private val slides: List<SlideInfo>,
        fragmentActivity: FragmentActivity,
    ) : FragmentStateAdapter(fragmentActivity) {

        /**
         * buttonAction lives only in this object and never goes into fragment arguments.
         */
        data class SlideInfo(
            @StringRes val title: Int,
            @StringRes val description: Int,
            @DrawableRes val image: Int,
            @StringRes val buttonText: Int,
            val buttonAction: () -> Unit
        )

        override fun getItemCount(): Int = slides.size

        override fun createFragment(position: Int): Fragment =
            WhatsNewSlideFragment.newInstance(slides[position])
    }

    private fun getIndicatorColorActive(): Int = ContextCompat.getColor(this, R.color.lanvodex_grey)
    private fun getIndicatorColorInActive(): Int = ContextCompat.getColor(this, R.color.lanvodex_light_grey)

    /**
     * dp values are converted on each call with the current display density, so 8 dp at a density
     * of 2.0 gives 16 px.
     */
    private fun getIndicatorSize(): Int = dpToPx(8)
    private fun getIndicatorMargin(): Int = dpToPx(4)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initTheme runs before the binding is inflated, so the views are created after the theme
        // is switched.
        initTheme()
        _binding = ActivityWhatsNewBinding.inflate(layoutInflater)
        _binding.lifecycleOwner = this
        setContentView(_binding.root)

        // Stretches the window over the whole screen so the root container, whose tap closes the
        // sheet, covers the area around the sheet.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        addPaddingForSystemGestureInsetsBottom(_binding.whatsNewBottomSheet)

        // savedInstanceState is null only on first creation, so the view event is not sent again
        // after a restore such as a rotation.
        if (savedInstanceState == null) {
            trackWhatsNewDisplayed()
        }

        // isHideable must be true for the STATE_HIDDEN that closeAction sets to be accepted.
        val behavior = BottomSheetBehavior.from(_binding.whatsNewBottomSheet).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            addBottomSheetCallback(bottomSheetCallback)
            isHideable = true
        }

        // Shared by the close button, the background tap and both 'got it' slides; it only hides
        // the sheet, and finishing happens in bottomSheetCallback.
        val closeAction = {
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }

        _binding.closeBtn.setOnClickListener { closeAction() }
        _binding.rootContainer.setOnClickListener { closeAction() }

        setupSlides(
            listOf(
                WhatsNewPagerAdapter.SlideInfo(
                    R.string.whats_new_translation_title,
                    R.string.whats_new_translation_desc,
                    R.drawable.translation_image_light,
                    R.string.whats_new_got_it,
                    closeAction
                ),
                WhatsNewPagerAdapter.SlideInfo(
                    R.string.whats_new_summarize_title,
                    R.string.whats_new_summarize_desc,
                    R.drawable.whats_new_summarize_icon,
                    R.string.whats_new_learn_more
                ) { openLearnMoreUrl() },
                WhatsNewPagerAdapter.SlideInfo(
                    R.string.whats_new_bulk_search_title,
                    R.string.whats_new_bulk_search_desc,
                    R.drawable.ic_search,
                    R.string.whats_new_got_it,
                    closeAction
                ),
            )
        )
    }

    private fun setupSlides(slides: List<WhatsNewPagerAdapter.SlideInfo>) {
        val pagerAdapter = WhatsNewPagerAdapter(slides, this)
        // A limit of 3 pages on each side keeps every slide of the current three-slide list
        // created while any one is shown.
        _binding.pager.offscreenPageLimit = 3
        _binding.pager.adapter = pagerAdapter
        // With zero or one slide no dots are drawn and no page callback is registered, so
        // updatePageIndicators never runs over an empty row.
        if (pagerAdapter.itemCount > 1) {
            _binding.pagerIndicator.visibility = View.VISIBLE
            makeIndicators(_binding.pagerIndicator, pagerAdapter.itemCount)
            _binding.pager.registerOnPageChangeCallback(pageChangeCallback)
        } else {
            _binding.pagerIndicator.visibility = View.GONE
        }
    }

    /**
     * Adds one dot per page in page order; each is an 8 dp oval with 4 dp margins on every side,
     * so neighbouring dots sit 8 dp apart, and all start in the inactive color.
     */
    private fun makeIndicators(layout: LinearLayout, count: Int) {
        for (i in 0 until count) {
            val indicator =
                View(this).apply {
                    layoutParams =
                        LinearLayout.LayoutParams(getIndicatorSize(), getIndicatorSize()).apply {
                            setMargins(
                                getIndicatorMargin(),
                                getIndicatorMargin(),
                                getIndicatorMargin(),
                                getIndicatorMargin()
                            )
                            gravity = Gravity.CENTER_VERTICAL
                        }
                    // The background is a GradientDrawable so updatePageIndicators can cast it
                    // back and recolor it with setColor.
                    background =
                        GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM,
                                intArrayOf(getIndicatorColorInActive())
                            )
                            .apply { shape = GradientDrawable.OVAL }
                }
            layout.addView(indicator)
        }
    }

    private fun dpToPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics)
            .toInt()

    /**
     * Child index equals page position because makeIndicators adds dots in order; with three dots
     * and position 1, the middle dot gets the active grey and the other two light grey.
     */
    private fun updatePageIndicators(container: LinearLayout, currentPosition: Int) {
        container.children.forEachIndexed { index, view ->
            val drawable = view.background as GradientDrawable
            drawable.setColor(
                if (index == currentPosition) getIndicatorColorActive()
                else getIndicatorColorInActive()
            )
        }
    }

    private fun initTheme() {
        // resolveAttribute writes the style that whatsNewStyle points to into lanvodexAttrValue,
        // whose resourceId is then applied as the activity theme.
        theme.resolveAttribute(R.attr.whatsNewStyle, lanvodexAttrValue, true)
        ActivityUtils.setActivityTheme(this, lanvodexAttrValue.resourceId)
    }

    private fun trackWhatsNewDisplayed() {
        LanvodexApplication.getInstance()
            .trackMixPanelEvent(
                "/whats_new/view",
                JSONObject().putOpt("app_version", "5.3.12.23230")
            )
    }

    /**
     * Public so the slide fragment can bind it as a method reference when it rebuilds the summary
     * slide's action.
     */
    fun openLearnMoreUrl() {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://support.app.example/articles/ai-message-summaries")
            )
        )
    }

    /**
     * A lambda can't be put in a Bundle, so newInstance stores only the four resource IDs and
     * onCreate rebuilds the action from them.
     */
    class WhatsNewSlideFragment : LanvodexFragment() {
        companion object {
            private const val ARG_TITLE = "title"
            private const val ARG_DESC = "description"
            private const val ARG_IMAGE = "image"
            private const val ARG_BUTTON_TEXT = "button_text"

            fun newInstance(slideInfo: WhatsNewPagerAdapter.SlideInfo): WhatsNewSlideFragment =
                WhatsNewSlideFragment().apply {
                    arguments =
                        Bundle().apply {
                            putInt(ARG_TITLE, slideInfo.title)
                            putInt(ARG_DESC, slideInfo.description)
                            putInt(ARG_IMAGE, slideInfo.image)
                            putInt(ARG_BUTTON_TEXT, slideInfo.buttonText)
                        }
                }
        }

        private lateinit var _binding: FragmentWhatsNewSlidesBinding
        private lateinit var slideInfo: WhatsNewPagerAdapter.SlideInfo

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            arguments?.let {
                val title = it.getInt(ARG_TITLE)
                // If the host activity is not a WhatsNew, the button gets an empty action that
                // does nothing.
                val whatsNew = activity as? WhatsNew
                // The button action isn't stored in the arguments, so it is rebuilt from the slide title
                val buttonAction: () -> Unit =
                    if (whatsNew != null) {
                        // The summary title maps to openLearnMoreUrl; every other title hides the
                        // sheet like closeAction, finding it again by view ID since the activity's
                        // lambda can't be reached here.
                        if (title == R.string.whats_new_summarize_title) {
                            whatsNew::openLearnMoreUrl
                        } else {
                            {
                                BottomSheetBehavior.from(
                                    whatsNew.findViewById<View>(R.id.whats_new_bottom_sheet)!!
                                ).state = BottomSheetBehavior.STATE_HIDDEN
                            }
                        }
                    } else {
                        {}
                    }
                // Rebuilt from the arguments each time the fragment is created, so a restored
                // fragment gets the same IDs and a fresh action.
                slideInfo =
                    WhatsNewPagerAdapter.SlideInfo(
                        title,
                        it.getInt(ARG_DESC),
                        it.getInt(ARG_IMAGE),
                        it.getInt(ARG_BUTTON_TEXT),
                        buttonAction
                    )
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
        ): View {
            _binding = FragmentWhatsNewSlidesBinding.inflate(inflater, container, false)
            return _binding.root
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The translation slide picks its image from the current theme each time its view is
            // created and ignores the stored image ID; other slides use the stored one.
            val slideImage =
                if (slideInfo.title == R.string.whats_new_translation_title) {
                    if (ThemeUtils.isDarkThemeSelected()) R.drawable.translation_image_dark
                    else R.drawable.translation_image_light
                } else {
                    slideInfo.image
                }
            _binding.wniImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), slideImage))
            _binding.setTitle(getString(slideInfo.title))
            _binding.setDescription(getString(slideInfo.description))
            _binding.setActionBtnText(getString(slideInfo.buttonText))
            // The listener calls through slideInfo, so it runs the action rebuilt in onCreate, not
            // the one first passed to the adapter.
            _binding.setActionBtnClickListener { slideInfo.buttonAction() }
        }
    }
}
