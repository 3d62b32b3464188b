/*
 * Connects CallActivity's view fields to the views of its layout and wires its click handlers;
 * removeOverlay reaches it through ButterKnife.bind(this) after setContentView. bind looks up each
 * view id in source, casts the view to the field's type and stores it in the activity. Seven of
 * those views also get a click listener that forwards to an activity method. unbind clears all
 * fourteen field references and leaves the click listeners attached to the views.
 */
package com.brarotec.android.activities;

import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brarotec.android.R;

/**
 * T is bounded by CallActivity, so the binder can write the activity's public view fields and call
 * its public click methods directly.
 */
public class CallActivity$$ViewBinder<T extends CallActivity> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView fails with the quoted description in its message when the id is
        // missing, so every id used here must exist in the layout set by setContentView; castView
        // fails the same way when the view is of the wrong class.
        View view = (View) finder.findRequiredView(source, R.id.dialer, "field 'mDialer' and method 'showDialer'");
        target.mDialer = (ImageButton) finder.castView(view, R.id.dialer, "field 'mDialer'");
        // DebouncingOnClickListener suppresses rapid repeated clicks, so a double tap calls
        // showDialer once rather than opening and closing the keypad straight away.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showDialer();
            }
        });
        View view2 = (View) finder.findRequiredView(source, R.id.bluetooth, "field 'mBluetooth' and method 'routeToBluetooth'");
        target.mBluetooth = (ImageButton) finder.castView(view2, R.id.bluetooth, "field 'mBluetooth'");
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.routeToBluetooth();
            }
        });
        View view3 = (View) finder.findRequiredView(source, R.id.speaker, "field 'mSpeaker' and method 'routeTospeaker'");
        target.mSpeaker = (ImageButton) finder.castView(view3, R.id.speaker, "field 'mSpeaker'");
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.routeTospeaker();
            }
        });
        View view4 = (View) finder.findRequiredView(source, R.id.headset, "field 'mHeadset' and method 'routeToHeadset'");
        target.mHeadset = (ImageButton) finder.castView(view4, R.id.headset, "field 'mHeadset'");
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.routeToHeadset();
            }
        });
        View view5 = (View) finder.findRequiredView(source, R.id.mute, "field 'mMute' and method 'mute'");
        target.mMute = (ImageButton) finder.castView(view5, R.id.mute, "field 'mMute'");
        view5.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.mute();
            }
        });
        View view6 = (View) finder.findRequiredView(source, R.id.audioprocessing, "field 'mAudioProcessing' and method 'enableAudioProcess'");
        target.mAudioProcessing = (ImageButton) finder.castView(view6, R.id.audioprocessing, "field 'mAudioProcessing'");
        view6.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.enableAudioProcess();
            }
        });
        // These views only receive text or timer updates from the activity, so they are bound
        // without listeners.
        target.mNameView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.name, "field 'mNameView'"), R.id.name, "field 'mNameView'");
        target.mNumberView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.number, "field 'mNumberView'"), R.id.number, "field 'mNumberView'");
        target.mTypeView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.type, "field 'mTypeView'"), R.id.type, "field 'mTypeView'");
        target.mCountryView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.country, "field 'mCountryView'"), R.id.country, "field 'mCountryView'");
        target.mStatusView = (Chronometer) finder.castView((View) finder.findRequiredView(source, R.id.status, "field 'mStatusView'"), R.id.status, "field 'mStatusView'");
        // Plain View fields need no cast; the activity only changes their visibility or brings
        // them to front.
        target.mNumberLayout = (View) finder.findRequiredView(source, R.id.numberLayout, "field 'mNumberLayout'");
        target.mDtmfFrame = (View) finder.findRequiredView(source, R.id.dtmfframe, "field 'mDtmfFrame'");
        View view7 = (View) finder.findRequiredView(source, R.id.endcall, "field 'mEndCall' and method 'endCall'");
        // The end-call button is a FloatingActionButton, so its cast target differs from the other
        // click targets.
        target.mEndCall = (FloatingActionButton) finder.castView(view7, R.id.endcall, "field 'mEndCall'");
        view7.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.endCall();
            }
        });
    }

    /**
     * After unbind these fields are null, so activity code that still runs later, such as status
     * messages delivered through callHandler, would find no views.
     */
    @Override
    public void unbind(T target) {
        target.mDialer = null;
        target.mBluetooth = null;
        target.mSpeaker = null;
        target.mHeadset = null;
        target.mMute = null;
        target.mAudioProcessing = null;
        target.mNameView = null;
        target.mNumberView = null;
        target.mTypeView = null;
        target.mCountryView = null;
        target.mStatusView = null;
        target.mNumberLayout = null;
        target.mDtmfFrame = null;
        target.mEndCall = null;
    }
}
