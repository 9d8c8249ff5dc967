/*
 * Builds in code a horizontal strip of four equal-width buttons for a post fragment: keep unread,
 * like, share and favorites. The theme supplies the cell background, whether labels are shown and
 * the label color. Each click calls the fragment's action and closes the activity's options menu.
 * onShow swaps each icon to match the post's current status flags, so it has to be called each
 * time the strip is displayed for the icons to be current.
 */
package ru.qualatix.myreader.feeds;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.qualatix.myreader.R;
import ru.qualatix.myreader.model.PostStatus;
import ru.qualatix.myreader.newimpl.post.PostFragment;

public class ExtendedMenu extends LinearLayout {

    private FragmentActivity activity;
    private PostFragment fragment;
    private ButtonInfo mark;
    private ButtonInfo like;
    private ButtonInfo share;
    private ButtonInfo star;

    public ExtendedMenu(PostFragment frag, FragmentActivity act) {
        super(act);
        fragment = frag;
        activity = act;

        Resources.Theme theme = activity.getTheme();


        // Values are read by index in the order of this attribute array. Missing attributes fall
        // back to 0 (no background resource), true (labels shown) and 0 (transparent color).
        // recycle must come after the last read.
        TypedArray typedArray = theme.obtainStyledAttributes(new int[]{R.attr.ex_menu_background, R.attr.ex_menu_text_visible, R.attr.ex_menu_text_color});


        int background = typedArray.getResourceId(0, 0);
        boolean textVisible = typedArray.getBoolean(1, true);
        int textColor = typedArray.getColor(2, 0);
        typedArray.recycle();


        setOrientation(HORIZONTAL);

        // Unlike the other three buttons, this one goes through the fragment's actions object
        // rather than a direct fragment method.
        mark = addBtn(R.drawable.status_unread, activity.getString(R.string.keep_unread), background, textVisible, textColor, new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.getActions().mark.execute();
                activity.closeOptionsMenu();
            }
        });

        like = addBtn(R.drawable.status_liked, activity.getString(R.string.liked), background, textVisible, textColor, new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.like();
                activity.closeOptionsMenu();
            }
        });

        share = addBtn(R.drawable.status_shared, activity.getString(R.string.shared), background, textVisible, textColor, new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.share();
                activity.closeOptionsMenu();
            }
        });

        star = addBtn(R.drawable.status_starred, activity.getString(R.string.favorites), background, textVisible, textColor, new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.star();
                activity.closeOptionsMenu();
            }
        });
    }


    public void onShow() {
        if (fragment.getStatus(PostStatus.SHARED)) {
            share.image.setImageResource(R.drawable.status_shared_s);
        } else {
            share.image.setImageResource(R.drawable.status_shared);
        }

        if (fragment.getStatus(PostStatus.LIKED)) {
            like.image.setImageResource(R.drawable.status_liked_s);
        } else {
            like.image.setImageResource(R.drawable.status_liked);
        }

        // This icon is inverted because the button means keep unread: a read post shows the plain
        // icon and an unread post shows the checked one.
        if (fragment.getStatus(PostStatus.READ)) {
            mark.image.setImageResource(R.drawable.status_unread);
        } else {
            mark.image.setImageResource(R.drawable.status_unread_checked);
        }

        if (fragment.getStatus(PostStatus.STARRED)) {
            star.image.setImageResource(R.drawable.status_starred_s);
        } else {
            star.image.setImageResource(R.drawable.status_starred);
        }
    }

    private ButtonInfo addBtn(int image, String txt, int background, boolean textVisible, int textColor, OnClickListener onClick) {
        RelativeLayout buttonBackground = new RelativeLayout(getContext());

        // A width of 0 with weight 1 makes the four cells split the strip's width equally.
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        hp.weight = 1;
        buttonBackground.setLayoutParams(hp);
        buttonBackground.setBackgroundResource(background);

        // setPadding takes raw pixels, so this 8-pixel gap looks smaller on denser screens.
        buttonBackground.setPadding(8, 8, 8, 8);


        LinearLayout v = new LinearLayout(getContext());
        v.setGravity(Gravity.CENTER);

        v.setOrientation(VERTICAL);

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        v.setLayoutParams(rlp);

        buttonBackground.addView(v);


        ImageView imgView = new ImageView(getContext());
        imgView.setImageResource(image);


        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        v.addView(imgView, ip);

        TextView textView = null;

        // When labels are hidden no TextView is made, and the returned ButtonInfo holds null for
        // text.
        if (textVisible) {
            textView = new TextView(getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            textView.setTextColor(textColor);
            textView.setText(txt);

            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            v.addView(textView, tp);
        }

        // The listener sits on the whole cell, so a tap anywhere in it, not just on the icon,
        // triggers the action.
        buttonBackground.setOnClickListener(onClick);


        // Cells appear left to right in call order: mark, like, share, star.
        addView(buttonBackground);

        return new ButtonInfo(buttonBackground, imgView, textView);
    }

    /**
     * Keeps the views of one button so onShow can swap its icon later; text is null when labels
     * are hidden.
     */
    private class ButtonInfo {
        private final RelativeLayout layout;
        private final ImageView image;
        private final TextView text;

        private ButtonInfo(RelativeLayout layout, ImageView image, TextView text) {
            this.layout = layout;
            this.image = image;
            this.text = text;
        }
    }
}
