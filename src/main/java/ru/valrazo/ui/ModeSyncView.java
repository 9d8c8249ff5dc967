/*
 * Shows a small status badge that displays a spinning ring while a sync runs and an online or
 * offline icon otherwise, and opens the setup wizard when tapped. Each constructor loads the
 * rotate animation and reads the optional padding, then calls init. init builds both child images,
 * subscribes the view to Sync and ModeListenerManager, and forces a first paint. Sync and mode
 * callbacks both lead to refresh. refresh keeps the last syncing flag, so sync events redraw only
 * on a real change while mode changes always redraw.
 */
package ru.valrazo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.qualatix.myreader.R;
import ru.valrazo.listeners.ModeListener;
import ru.valrazo.listeners.ModeListenerManager;
import ru.valrazo.sync.Sync;
import ru.valrazo.sync.SyncItem;
import ru.valrazo.sync.SyncListener;
import ru.valrazo.ui.preferences.WizardActivity;

public final class ModeSyncView extends LinearLayout implements SyncListener, View.OnClickListener, ModeListener {
    private ImageView indicator;
    private ImageView mode;
    /**
     * Last connection mode from ModeListenerManager; it only matters when the badge is not
     * syncing.
     */
    private boolean online;
    /**
     * Pixel padding for both child images; it stays 0 when the view is built from code without
     * attributes.
     */
    private int padding = 0;
    private Animation animation;
    /**
     * Syncing state drawn last time; refresh compares the current state with it to skip needless
     * redraws.
     */
    private boolean syncing;

    public ModeSyncView(Context context) {
        super(context);
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        syncing = false;
        init();
    }

    public ModeSyncView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        syncing = false;
        TypedArray standart = getContext().obtainStyledAttributes(attrs, R.styleable.ModeSyncView, 0, 0);
        // getDimension gives pixels and the cast truncates, so 4.5px becomes 4; a missing
        // attribute yields 0.
        padding = (int) standart.getDimension(0, 0);
        standart.recycle();
        init();
    }

    public ModeSyncView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        syncing = false;
        TypedArray standart = getContext().obtainStyledAttributes(attrs, R.styleable.ModeSyncView, 0, 0);
        padding = (int) standart.getDimension(0, 0);
        standart.recycle();
        init();
    }

    /**
     * Must run after padding is read, because both images take it here when they are created.
     */
    private void init() {
        setOnClickListener(this);
        indicator = new ImageView(getContext());
        indicator.setImageResource(R.drawable.spinner_ring);
        indicator.setPadding(padding, padding, padding, padding);
        addView(indicator, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                android.view.ViewGroup.LayoutParams.FILL_PARENT));

        mode = new ImageView(getContext());
        mode.setPadding(padding, padding, padding, padding);
        // The image gets the same listener, so a tap on it also opens the wizard.
        mode.setOnClickListener(this);
        addView(mode, new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT,
                android.view.ViewGroup.LayoutParams.FILL_PARENT));

        online = ModeListenerManager.isOnline();
        Sync.addListener(this, null);
        ModeListenerManager.addModeListener(this);
        // Forced because syncing already starts false, and an unforced refresh with no sync
        // running would paint nothing.
        refresh(true);
    }

    /**
     * Without force, only a change in Sync.isSyncing(null) repaints. For example, a start event
     * while syncing is false switches to the spinner, and a second event with the same state is
     * ignored.
     */
    private void refresh(boolean force) {
        boolean newSyncing = Sync.isSyncing(null);
        if (force || syncing != newSyncing) {
            if (newSyncing) {
                indicator.setVisibility(VISIBLE);
                indicator.startAnimation(animation);
                mode.setVisibility(INVISIBLE);
            } else {
                indicator.setVisibility(GONE);
                indicator.clearAnimation();
                mode.setImageResource(
                        online ? R.drawable.online : R.drawable.offline);
                mode.setVisibility(VISIBLE);
            }
            // Updated only when a repaint happened, so it always matches what is on screen.
            syncing = newSyncing;
        }
    }

    @Override
    public void onModeChange(boolean online) {
        Context ctx = getContext();
        // Late callbacks are dropped once the context is gone or its activity is finishing.
        if (ctx == null)
            return;
        if (ctx instanceof Activity)
            if (((Activity) ctx).isFinishing())
                return;
        // The repaint is always forced because refresh's comparison does not cover the online
        // flag.
        this.online = online;
        refresh(true);
    }

    /**
     * Shared by both sync callbacks; it skips work when the host activity is finishing.
     */
    private void onSyncChange() {
        if (getContext() instanceof Activity)
            if (((Activity) getContext()).isFinishing())
                return;
        refresh(false);
    }

    @Override
    public void onSyncStart(SyncItem item) {
        onSyncChange();
    }

    @Override
    public void onSyncEnd(SyncItem item) {
        onSyncChange();
    }

    @Override
    public void onClick(View v) {
        // Both the badge and its mode image lead here, whichever one was tapped.
        getContext().startActivity(
                new Intent(getContext(), WizardActivity.class));
    }
}
