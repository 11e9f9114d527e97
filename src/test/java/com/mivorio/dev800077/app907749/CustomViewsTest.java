/*
 * Robolectric checks of the app's custom views: the row icon tint follows the activated state, the
 * SlidingPanel hides itself when its slide animation ends, the recycler drops its adapter once
 * detached, AspectRatioImageView sizes itself from the image ratio within limits set by an
 * ancestor, and Glide picks up the manifest's module. Views are either inflated against AppTheme
 * through inflate() or built directly from a Robolectric attribute set. The measuring helpers
 * return sizes as "WxH" strings so that expected sizes read as single values.
 */
package com.mivorio.dev800077.app907749;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private View inflate(int layout) {
        // The theme is set first so that theme attributes used in the layouts resolve during
        // inflation.
        app.setTheme(R.style.AppTheme);
        return LayoutInflater.from(app).inflate(layout, null);
    }

    @Test
    public void rowIconTintFollowsActivated() {
        ImageView icon = inflate(R.layout.audio_list_row_audio574448).findViewById(R.id.row_icon);
        // The expected tint is a SRC_IN filter in the row_icon color; activation is expected to
        // swap it for row_icon_current and back again.
        PorterDuffColorFilter normal = new PorterDuffColorFilter(app.getColor(R.color.row_icon), PorterDuff.Mode.SRC_IN);
        assertEquals(normal, icon.getColorFilter());
        icon.setActivated(true);
        assertEquals(new PorterDuffColorFilter(app.getColor(R.color.row_icon_current), PorterDuff.Mode.SRC_IN),
                icon.getColorFilter());
        icon.setActivated(false);
        assertEquals(normal, icon.getColorFilter());
    }

    @Test
    public void slidingPanelAnimationTakesDurationAndHidesPanelAtEnd() {
        // The main layout is checked to use SlidingPanel; the timing is then tested on a separate
        // panel whose duration attribute is 1200 ms.
        assertTrue(inflate(R.layout.audio_main).findViewById(R.id.contentAdLayout) instanceof SlidingPanel);
        SlidingPanel panel = new SlidingPanel(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "1200").build());
        // The private slideAnimation field is read by reflection so the animation can be stepped
        // by hand without a running view.
        Animation animation = ReflectionHelpers.getField(panel, "slideAnimation");
        // Starting at 0 makes 1199 ms the last moment before the end: the panel stays visible
        // there and becomes GONE only at 1200.
        animation.setStartTime(0);
        animation.getTransformation(1199, new Transformation());
        assertEquals(View.VISIBLE, panel.getVisibility());
        animation.getTransformation(1200, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void recyclerDropsAdapterWhenDetached() {
        // The activity is set up so that the recycler is attached to a window; removing it from
        // its parent then detaches it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(inflate(R.layout.audio_main));
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return null;
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return 0;
            }
        });
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    /** A 200x100 image with 10 px padding, measured in exact specs; the ancestor is 400 px wide. */
    private String measure(String limitedBy, String widthRatio, int width, int height) {
        // parentId names the ancestor whose size can cap this view's size.
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.limitedBy, limitedBy).addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentId, "@id/scrollview").build());
        GradientDrawable image = new GradientDrawable();
        image.setSize(200, 100);
        view.setImageDrawable(image);
        view.setPadding(10, 10, 10, 10);
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(R.id.scrollview);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent);
        parent.addView(view);
        // The image view is measured as its own root, so its parents never re-measure it with
        // other specs.
        return measure(view, view, width, height);
    }

    private static String measure(View root, View view, int width, int height) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void aspectRatioImageViewKeepsImageRatio() {
        // Limited by width: the content is 320-20 = 300 wide, a 2:1 image makes it 150 tall, and
        // with padding the view is 170 tall.
        assertEquals("320x170", measure("width", "1.0", 320, 120));
        // Limited by height: 300 of content height gives 600 of width, plus padding 620.
        assertEquals("620x320", measure("height", "1.0", 320, 320));
        // With both limits, the width-led 170 would overflow the 120 height, so height leads: 100
        // of content gives 200 wide, 220 with padding.
        assertEquals("220x120", measure("width|height", "1.0", 320, 120));
        // half the ancestor's 400 px, less padding, caps the width at 180; its height (0) sets no cap
        assertEquals("200x110", measure("width|height", "0.5", 320, 320));
        // the track info header: at most a quarter of its scroll view's 200 px, so its 200x50 image stays
        View info = inflate(R.layout.audio_track_info);
        // Adding the view with 480x200 gives it layout params, which the header's cap uses as its
        // scroll view's size.
        new FrameLayout(app).addView(info, 480, 200);
        // The header is the first child of the title's parent.
        View header = ((ViewGroup) info.findViewById(R.id.title_text).getParent()).getChildAt(0);
        assertEquals("200x50", measure(info, header, 480, 200));
        // no ancestor has the id: the walk ends at the window's root and sets no cap
        AspectRatioImageView orphan = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.limitedBy, "width").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentId, "@id/scrollview").build());
        GradientDrawable image = new GradientDrawable();
        image.setSize(200, 100);
        orphan.setImageDrawable(image);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(orphan);
        // Without padding, the full 320 width gives a 2:1 height of 160, and with no ancestor
        // found nothing caps it.
        assertEquals("320x160", measure(orphan, orphan, 320, 120));
    }

    @Test
    public void glideUsesModuleFromManifest() {
        // getDecodeFormat is called by reflection; the test expects the ARGB_8888 preference it
        // takes as set by the manifest's module.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(Glide.get(app), "getDecodeFormat"));
    }
}
