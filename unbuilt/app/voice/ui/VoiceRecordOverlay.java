/*
 * Shows a compact recording overlay under a composer view and mirrors the state of a VoiceRecorder
 * that attach creates with this overlay as its listener. All recording and reporting go through
 * voiceRecorder. The record icon sends, while the cancel icon and the public stop and cancel
 * methods cancel, and each is followed by hiding the overlay and calling reset. The listener
 * callbacks for time, state and progress post every view change to the stored activity's UI
 * thread. The recording flag here tracks whether the overlay is shown, as set by setPanelVisible.
 */
package app.voice.ui;

import resources.R;

import listeners.RecorderListener;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrivel.base.activities.UIActivity;
import com.fenrivel.base.constants.ManifestPermission;
import com.fenrivel.base.voice.recorder.enums.EVoiceRecorderState;
import com.fenrivel.utils.helpers.TimeFormatter;

import org.apache.cordova.CallbackContext;

import animation.SlideAnimator;
import panel.PanelCallbacks;
import recorder.VoiceRecorder;

public class VoiceRecordOverlay implements RecorderListener {

	public CallbackContext callback;
	public boolean visible = false;
	/**
	 * Set true when the overlay is shown and false when it is hidden; updateSlide, stopIfPermitted
	 * and cancelRecording act only while it is true.
	 */
	public boolean recording = false;
	public boolean paused = false;
	public VoiceRecorder voiceRecorder;

	private FrameLayout container;
	private View rootView;
	private FrameLayout.LayoutParams layoutParams;
	private LayoutInflater inflater;
	private SlideAnimator animator;
	private PanelCallbacks callbacks;
	private TextView timerText;
	private Activity activity;
	/**
	 * Accent colour read once in attach and used for the timer text in the finished state and on
	 * time updates.
	 */
	private int color;
	private ImageView recordButton;
	private ImageView cancelButton;

	public VoiceRecordOverlay(SlideAnimator animator, PanelCallbacks callbacks) {
		this.animator = animator;
		this.callbacks = callbacks;
	}

	private void showIdleState() {
		recordButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);

		timerText.setTextColor(Color.BLACK);
		timerText.setText("00:00");
	}

	private void showRecordingState() {
		recordButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
	}

	private void showFinishedState() {
		timerText.setTextColor(color);
	}

	/**
	 * While shown, lifts the composer by the overlay height through a negative translationY and
	 * refreshes the overlay's height on the UI thread; otherwise drops the composer back to 0.
	 */
	public void updateSlide(View rootViewComposer) {
		if (recording) {
			rootViewComposer.animate().translationY(-computeHeight());
			activity.runOnUiThread(this::updateLayoutParams);
		} else {
			rootViewComposer.animate().translationY(0f);
		}
	}

	/**
	 * Needs both VOICE and STORAGE; without them nothing is cancelled and the overlay stays shown.
	 */
	public void stopIfPermitted() {
		if (recording) {
			if (((UIActivity) activity).hasPermission(ManifestPermission.VOICE) &&
					((UIActivity) activity).hasPermission(ManifestPermission.STORAGE)) {
				voiceRecorder.cancel(callback);
				activity.runOnUiThread(this::hidePanelAfterStop);
				voiceRecorder.reset();
			}
		}
	}

	/**
	 * No permission check here; the composer starts animating back before the recorder is
	 * cancelled.
	 */
	public void cancelRecording(View rootViewComposer) {
		if (recording) {
			rootViewComposer.animate().translationY(0);

			voiceRecorder.cancel(callback);
			activity.runOnUiThread(this::hidePanelAfterCancel);
			voiceRecorder.reset();
		}
	}

	private void updateLayoutParams() {
		layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				computeHeight(),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		rootView.setLayoutParams(layoutParams);
	}

	/**
	 * Same scheme as the panel but with the overlay dividers, e.g. 1920 px / 8 = 240; reads the
	 * stored activity, so attach must store it first.
	 */
	public int computeHeight() {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;

		Configuration configuration = activity.getResources().getConfiguration();
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			return height / activity.getResources().getInteger(R.integer.voice_recorder_portrait_overlay_divider);
		} else {
			return height / activity.getResources().getInteger(R.integer.voice_recorder_landscape_overlay_divider);
		}
	}

	private void hidePanelAfterCancel() {
		setPanelVisible(false);
	}

	private void hidePanelAfterSend() {
		setPanelVisible(false);
	}

	private void hidePanelAfterDiscard() {
		setPanelVisible(false);
	}

	private void hidePanelAfterStop() {
		setPanelVisible(false);
	}

	/**
	 * The activity is stored before computeHeight, which reads it. The overlay is inflated without
	 * a parent and is not yet added; setPanelVisible(true) adds it and sets recording.
	 */
	public void attach(View rootViewComposer, Activity activity, CallbackContext callback, long maxDuration) {
		this.callback = callback;
		this.activity = activity;
		this.color = activity.getResources().getColor(R.color.colorAccent);

		container = (FrameLayout) rootViewComposer.getParent();
		layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, computeHeight(),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		inflater = (LayoutInflater)
				activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.voice_recorder_overlay, null);
		rootView.setLayoutParams(layoutParams);
		voiceRecorder = new VoiceRecorder(activity, this, maxDuration);
		timerText = this.rootView.findViewById(R.id.recorder_overlay_timer_text);
		recordButton = this.rootView.findViewById(R.id.recorder_overlay_record_icon);
		cancelButton = this.rootView.findViewById(R.id.recorder_overlay_cancel_icon);
		// The record icon's listener sends and the cancel icon's listener cancels.
		recordButton.setOnClickListener(clicked -> onSendClicked(callback, activity, rootViewComposer, clicked));
		cancelButton.setOnClickListener(clicked -> onCancelClicked(callback, activity, rootViewComposer, clicked));
	}

	/**
	 * The recorder sends through the callback, the hide is posted, the composer animates back, and
	 * only then are the recorder reset and the panel marked inactive.
	 */
	private void onSendClicked(CallbackContext callback, Activity activity, View rootViewComposer, View clicked) {
		voiceRecorder.send(callback);
		activity.runOnUiThread(this::hidePanelAfterSend);
		rootViewComposer.animate().translationY(0f);
		voiceRecorder.reset();
		callbacks.setActive(false);
	}

	private void onCancelClicked(CallbackContext callback, Activity activity, View rootViewComposer, View clicked) {
		voiceRecorder.cancel(callback);
		activity.runOnUiThread(this::hidePanelAfterDiscard);
		rootViewComposer.animate().translationY(0f);
		voiceRecorder.reset();
		callbacks.setActive(false);
	}

	/**
	 * Slides 50 px over 200 ms; showing while already shown makes addView throw because rootView
	 * has a parent, and hiding clears both recording and visible.
	 */
	public void setPanelVisible(boolean show) {

		if (show) {
			Animation animation = new TranslateAnimation(0F, 0F, 50F, 0F);
			animation.setDuration(200L);
			rootView.startAnimation(animation);
			container.addView(rootView);
			recording = true;
		} else {
			Animation animation = new TranslateAnimation(0F, 0F, 0F, 50F);
			animation.setDuration(200L);
			animation.setFillAfter(true);
			rootView.startAnimation(animation);
			container.removeView(rootView);
			recording = false;
			visible = false;
		}
	}

	@Override
	public void onTimeUpdated(long millis) {
		String duration = TimeFormatter.format(millis);
		activity.runOnUiThread(() -> showDuration(duration));
	}

	private void showDuration(String duration) {
		// Shows the same value on both sides of the slash, in the accent colour.
		timerText.setText(duration + "/" + duration);
		timerText.setTextColor(color);
	}

	@Override
	public void onStateChanged(EVoiceRecorderState state) {
		switch (state) {
			case RECORDING:
				activity.runOnUiThread(this::showRecordingState);
				break;
			case FINISHED:
				activity.runOnUiThread(this::showFinishedState);
				break;
			case IDLE:
				activity.runOnUiThread(this::showIdleState);
				break;
		}
	}

	@Override
	public void onProgress(long elapsed, long total) {
		// Total is formatted on the calling thread and elapsed on the UI thread, giving
		// elapsed/total in the timer.
		String duration = TimeFormatter.format(total);
		activity.runOnUiThread(() -> updateTimer(elapsed, duration));
	}

	private void updateTimer(long elapsed, String duration) {
		timerText.setText(TimeFormatter.format(elapsed) + "/" + duration);
	}
}
