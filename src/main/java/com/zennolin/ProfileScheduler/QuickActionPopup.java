/*
 * Builds and shows an action popup tied to an anchor view. The constructor inflates the layout and
 * the slide animation, and addAction appends one row per entry to the tracks container. show(View)
 * measures the content, centres it on the anchor above or below it, points one of the two arrows
 * at the anchor and picks the window animation. Each row carries its index in an
 * ActionClickListener2, which reports through the listener field.
 */
package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class QuickActionPopup extends BasePopup {

    /**
     * Mode codes read by applyAnimationStyle; the constructor sets ANIM_MODE_AUTOMATIC.
     */
    private final int ANIM_MODE_LEFT = 1;
    private final int ANIM_MODE_CENTER = 3;
    private final int ANIM_MODE_RIGHT = 2;
    private final int ANIM_MODE_AUTOMATIC = 4;

    private LayoutInflater inflater;
    private ViewGroup tracks;
    private ImageView arrowDown, arrowUp;
    private Animation slideAnimation;

    private int animationMode;
    /**
     * Number of rows added so far; it doubles as the next row's action id and its insertion index
     * in tracks.
     */
    private int itemCount;
    private boolean animateOnShow;

    public QuickActionPopup(Context context) {
        super(context);
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.rail);
        slideAnimation.setInterpolator(new RailInterpolator(this));

        loadLayout(R.layout.quickaction);
        animationMode = ANIM_MODE_AUTOMATIC;
        animateOnShow = true;

        itemCount = 0;
    }

    /**
     * Replaces the content view and rebinds tracks and both arrows from the new layout, so any
     * layout passed here needs views with the ids tracks, arrow_down and arrow_up.
     */
    public void loadLayout(int reslayout)
    {
        contentView = (ViewGroup) inflater.inflate(reslayout, null);

        tracks = contentView.findViewById(R.id.tracks);
        arrowDown = contentView.findViewById(R.id.arrow_down);
        arrowUp = contentView.findViewById(R.id.arrow_up);

        setContentView(contentView);

    }

    public void addAction(AppEntry item) {
        String title = item.getName();
        Drawable icon = item.getIcon();
        View container = inflater.inflate(R.layout.action_item, null);
        ImageView img = container.findViewById(R.id.iv_icon);
        // SRC_IN tints the icon with the accent colour and keeps only its alpha shape.
        int color = context.getResources().getColor(R.color.colorAccent);
        img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        TextView text = container.findViewById(R.id.tv_title);

        if (icon != null) {
            img.setImageDrawable(icon);
        } else {
            img.setVisibility(View.GONE);
        }

        if (title != null) {
            text.setText(title);
        } else {
            text.setVisibility(View.GONE);
        }

        // Ids start at 0 and follow insertion order: the third row added gets id 2, which is also
        // its index in tracks.
        final int actionId = itemCount;

        container.setOnClickListener(new ActionClickListener2(this, actionId));
        container.setFocusable(true);
        container.setClickable(true);

        tracks.addView(container, itemCount++);
    }

    /**
     * Notified with the row id when a row is clicked; if it is null, a click only dismisses the
     * popup.
     */
    ActionListener listener;

    public static interface ActionListener {
        public void onActionSelected(int actionId);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public void show (View anchor) {

        show();

        int xPos, yPos, arrowPos;

        int[] location = new int[2];

        anchor.getLocationOnScreen(location);
        System.out.println("anchor width:" + anchor.getWidth());
        System.out.println("location:" + location[0]);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The measured size feeds both the horizontal clamp and the choice between above and
        // below.
        int rootWidth = contentView.getMeasuredWidth();
        int rootHeight = contentView.getMeasuredHeight();

        int screenWidth = windowManager.getDefaultDisplay().getWidth();

        System.out.println("screen width:" + screenWidth);

        int xMax = screenWidth - rootWidth;

        // Centres the popup on the anchor but keeps it on screen. With a screen of 1080, a
        // rootWidth of 400 and an anchor centre of 100, the result 100-200 = -100 clamps to 0.
        // With a centre of 1000, the value 800 exceeds xMax 680 and clamps to 680.
        xPos = Math.max(0, Math.min(anchorRect.centerX() - rootWidth / 2, xMax));
        yPos = anchorRect.top - rootHeight;

        boolean onTop = true;

        // Not enough room above the anchor: show the popup below it
        if (rootHeight > anchorRect.top) {
            yPos = anchorRect.bottom;
            onTop = false;
        }

        System.out.println("anchor rect x pos:" + anchorRect.centerX());
        // Offset of the arrow inside the popup, so it still points at the anchor after clamping: a
        // centre of 100 with xPos 0 gives 100.
        arrowPos = anchorRect.centerX() - xPos;

        // A popup above the anchor uses the down arrow, and one below it uses the up arrow.
        positionArrows(onTop ? R.id.arrow_down : R.id.arrow_up, arrowPos);

        applyAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

        popupWindow.showAtLocation(anchor, 0, xPos, yPos);

        if (animateOnShow) {
            tracks.startAnimation(slideAnimation);
        }

    }

    /**
     * Picks the window animation style from the mode and from whether the popup sits above or
     * below the anchor. In automatic mode the screen is split into quarters: with a width of 1080,
     * an arrow start x up to 270 picks Left, below 810 picks Center, and anything else picks
     * Right.
     */
    private void applyAnimationStyle(int screenWidth, int requestedX, boolean onTop) {

        int xPos = requestedX - arrowUp.getMeasuredWidth() /2;

        switch(animationMode)
        {
            case ANIM_MODE_AUTOMATIC:
                if (xPos <= screenWidth/4)
                    popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                else if (xPos > screenWidth/4 && xPos < 3 * (screenWidth/4))
                    popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                else
                    popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);

                break;

            case ANIM_MODE_CENTER:
                popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                break;

            case ANIM_MODE_RIGHT:
                popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;

            case ANIM_MODE_LEFT:
                popupWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;

            default:
                break;
        }
    }

    /**
     * Shows the chosen arrow, makes the other INVISIBLE, and sets the shown arrow's left margin so
     * its centre lands at requestedX; the up arrow's measured width is used for both arrows.
     */
    private void positionArrows(int whichArrow, int requestedX) {
        View showArrow = (whichArrow == R.id.arrow_up) ? arrowUp : arrowDown;
        View hideArrow = (whichArrow == R.id.arrow_up) ? arrowDown : arrowUp;

        final int arrowWidth = arrowUp.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();

        System.out.println("anchor rect x pos:" + param.leftMargin);

        param.leftMargin = requestedX - arrowWidth / 2;

        hideArrow.setVisibility(View.INVISIBLE);
    }
}
