/*
 * Shows a bottom voice-recording panel over a composer view and records microphone audio to an
 * MPEG-4/AAC file in the app cache. The result goes back to a Cordova callback as JSON with a
 * duration in seconds and Base64 data. attach inflates the panel, reads the sample rate and bit
 * rate, builds the output path and wires the buttons; setPanelVisible later adds the panel to or
 * removes it from the composer's FrameLayout parent. Button clicks and the public cancel and
 * discard methods all go through performAction, which switches the UI, starts or cancels a
 * CountDownTimer that drives the shown time and elapsedSeconds, and starts the recorder or hands
 * off to stopAndReport. setMaxDuration must run before attach, because the timer takes its length
 * when it is built.
 */
package app.voice.ui;

import resources.R;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrivel.base.activities.UIActivity;
import com.fenrivel.base.constants.ManifestPermission;
import com.fenrivel.base.voice.recorder.enums.EVoiceRecordAction;
import com.fenrivel.utils.helpers.TimeFormatter;

import logging.Logger2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

import animation.SlideAnimator;
import panel.PanelCallbacks;

public class VoiceRecordPanel {

	/**
	 * Empty until prepareFilePath runs, then cache/Records/<sampleRate>_<bitRate>.m4a, so every
	 * recording with the same settings writes to the same file, which Sent deletes after reading
	 * it.
	 */
	private String filePath = "";
	private MediaRecorder recorder;
	/**
	 * Whole seconds recorded, taken from the countdown rather than the recorder; this is the
	 * duration Sent reports.
	 */
	private long elapsedSeconds;
	/**
	 * Formatted maxDuration, shown after the slash in the timer text and set only by
	 * setMaxDuration.
	 */
	private String durationText;
	/**
	 * Milliseconds; used as the countdown length and, cast to int, as the recorder's maximum
	 * duration.
	 */
	private long maxDuration;
	private int sampleRate;
	private int bitRate;

	/**
	 * Changed only by setPanelVisible; toggle, cancel and discardIfPermitted act only while it is
	 * true.
	 */
	public boolean visible = false;
	/**
	 * True only between a recorder start that returned and the stop in stopAndReport; Discard and
	 * Cancel skip stopping while it is false.
	 */
	public boolean recording = false;
	public boolean finished = false;
	/**
	 * Cordova callback set in attach; Sent and Cancel report success on it and stop failures
	 * report error.
	 */
	public CallbackContext callback;

	private FrameLayout container;
	private View rootView;
	private FrameLayout.LayoutParams layoutParams;
	private LayoutInflater inflater;
	private SlideAnimator animator;
	private PanelCallbacks callbacks;

	/**
	 * Null until setupViews builds it; every performAction case starts or cancels it.
	 */
	private CountDownTimer countDownTimer;

	private ImageView recordButton;
	private ImageView stopButton;
	private ImageView sendButton;
	private TextView timerText;
	private TextView statusText;

	public VoiceRecordPanel(SlideAnimator animator, PanelCallbacks callbacks) {
		this.animator = animator;
		this.callbacks = callbacks;
	}

	/**
	 * Recording needs both VOICE and STORAGE permissions; if either is missing, VOICE is requested
	 * and the method returns without recording, so the user taps again after granting.
	 */
	private void onRecordClicked(Activity activity, View clicked) {
		UIActivity uiActivity = (UIActivity) activity;

		if (!(uiActivity.hasPermission(ManifestPermission.VOICE) &&
				uiActivity.hasPermission(ManifestPermission.STORAGE))) {
			uiActivity.requestPermission(ManifestPermission.VOICE);
		} else {
			performAction(activity, EVoiceRecordAction.Record);
		}
	}

	private void onStopClicked(Activity activity, View clicked) {
		performAction(activity, EVoiceRecordAction.Discard);
	}

	private void resetPosition(View view) {
		animator.slide(view, 0, Gravity.TOP);
	}

	/**
	 * Stops and sends the recording, then waits for the composer's next pre-draw before moving it
	 * back to offset 0, and finally marks the panel inactive.
	 */
	private void onSendClicked(Activity activity, View rootViewComposer, View clicked) {
		performAction(activity, EVoiceRecordAction.Sent);
		runOnNextPreDraw(rootViewComposer, () -> resetPosition(rootViewComposer));
		callbacks.setActive(false);
	}

	private void hidePanelAfterSend() {
		setPanelVisible(false);
	}

	private void hidePanelAfterCancel() {
		setPanelVisible(false);
	}

	/**
	 * Builds fresh params with a recomputed height, so after a rotation the panel takes the new
	 * portrait or landscape size; it touches a view, so scheduleLayoutUpdate posts it to the UI
	 * thread.
	 */
	private void updateLayoutParams(Activity activity) {
		layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				computeHeight(activity),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		rootView.setLayoutParams(layoutParams);
	}

	/**
	 * Moves the composer by the panel height through the animator, so it sits above the panel.
	 */
	private void positionPanel(View rootViewComposer, Activity activity) {
		animator.slide(rootViewComposer, computeHeight(activity), Gravity.TOP);
	}

	/**
	 * One-shot hook: the action runs before the view's next frame, then the listener removes
	 * itself; returning true lets that frame draw.
	 */
	private void runOnNextPreDraw(View observedView, Runnable action) {
		observedView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						action.run();
						observedView.getViewTreeObserver().removeOnPreDrawListener(this);
						return true;
					}
				});
	}

	/**
	 * Builder order matters to MediaRecorder: source, then output format, then encoder and file,
	 * then prepare and start. recording becomes true only when start returns; an IOException
	 * leaves it false and the recorder released.
	 */
	private void setupRecorder() {
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setAudioSamplingRate(sampleRate);
			recorder.setAudioEncodingBitRate(bitRate);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setMaxDuration((int) maxDuration);
			recorder.setOutputFile(filePath);
			recorder.prepare();
			recorder.start();
			recording = true;
		} catch (IOException ioException) {
			recorder.release();
			Logger2.log(this, "Voice Recording setupRecorder exception " + ioException.getMessage());
		}
	}

	/**
	 * Sent always stops the recorder, with no recording check, so a failure there goes to the
	 * catch and is reported through callback.error; the recorder is reset and released either way.
	 * Cancel still reports a zero duration with empty data when nothing was recording.
	 */
	private void stopAndReport(EVoiceRecordAction action) {
		try {
			switch (action) {
				case Sent:
					try {
						recorder.stop();
					} finally {
						recorder.reset();
						recorder.release();
						recording = false;
					}
					// The file is read before deleteRecording removes it; the duration is whole
					// seconds from the countdown, e.g. 12 when the last tick came with 48000 ms
					// left of a 60000 ms limit.
					JSONObject sentResult = new JSONObject();
					sentResult.put("duration", (int) elapsedSeconds);
					sentResult.put("data", readRecordingAsBase64());
					callback.success(sentResult);
					Logger2.log(this, "Voice Recording sent...");
					deleteRecording();
					break;
				// Discard sends nothing to the callback and leaves the file in place.
				case Discard:
					if (recording) {
						try {
							recorder.stop();
						} finally {
							recorder.reset();
							recorder.release();
							recording = false;
						}
					}
					Logger2.log(this, "Voice Recording discarded...");
					break;
				case Cancel:
					if (recording) {
						try {
							recorder.stop();
						} finally {
							recorder.reset();
							recorder.release();
							recording = false;
						}
					}
					JSONObject cancelResult = new JSONObject();
					cancelResult.put("duration", 0);
					cancelResult.put("data", "");
					callback.success(cancelResult);
					Logger2.log(this, "Voice Recording cancelled...");
					break;
			}
		} catch (Exception exception) {
			callback.error(exception.getLocalizedMessage());
			Logger2.log(this, action + " Stop exception " + exception.getLocalizedMessage());
		}
	}

	/**
	 * Both branches post to the UI thread, so the views change after this returns, not inside
	 * performAction.
	 */
	private void updateUiState(Activity activity, boolean isPreparing) {
		if (isPreparing) {
			activity.runOnUiThread(() -> showRecordingUi(activity));
		} else {
			activity.runOnUiThread(() -> showIdleUi(activity));
		}
	}

	private void showIdleUi(Activity activity) {
		recordButton.setVisibility(View.VISIBLE);
		stopButton.setVisibility(View.GONE);
		sendButton.setVisibility(View.GONE);

		timerText.setTextColor(Color.BLACK);
		timerText.setText("0:00");

		statusText.setText(activity.getResources().getText(R.string.voice_record_status_init));
		statusText.setTextColor(Color.BLACK);
	}

	private void showRecordingUi(Activity activity) {
		recordButton.setVisibility(View.GONE);
		stopButton.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.VISIBLE);

		statusText.setText(activity.getResources().getText(R.string.voice_record_status_recording));
		statusText.setTextColor(Color.BLACK);
	}

	/**
	 * Needs rootView inflated first; the timer reads maxDuration when it is built, and
	 * durationText on every tick.
	 */
	private void setupViews(View rootViewComposer, Activity activity) {
		timerText = this.rootView.findViewById(R.id.recorder_timer_text);
		statusText = this.rootView.findViewById(R.id.recorder_status_text);

		recordButton = this.rootView.findViewById(R.id.recorder_action_start);
		stopButton = this.rootView.findViewById(R.id.recorder_action_stop);
		sendButton = this.rootView.findViewById(R.id.recorder_action_send);
		countDownTimer = new CountDownTimer(maxDuration, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Whole seconds elapsed: with maxDuration 60000 and 45000 ms left, (60000 - 45000)
				// / 1000 = 15.
				long progress = (maxDuration - millisUntilFinished) / 1000;
				activity.runOnUiThread(() -> showTick(millisUntilFinished));
				elapsedSeconds = progress;
			}

			@Override
			public void onFinish() {
				activity.runOnUiThread(() -> showFinished(activity));
				// Adds one second to the last value onTick stored to count the final interval.
				elapsedSeconds += 1;
			}

			private void showFinished(Activity activity) {
				// At the end the limit is shown on both sides of the slash in the accent colour.
				timerText.setText(durationText + "/" + durationText);
				timerText.setTextColor(activity.getResources().getColor(R.color.colorAccent));
				statusText.setText(activity.getResources().getText(R.string.voice_record_status_complete));
				statusText.setTextColor(activity.getResources().getColor(R.color.colorAccent));
			}

			private void showTick(long millisUntilFinished) {
				timerText.setText(TimeFormatter.format(maxDuration - millisUntilFinished) + "/" + durationText);
			}
		};

		recordButton.setOnClickListener(clicked -> onRecordClicked(activity, clicked));
		stopButton.setOnClickListener(clicked -> onStopClicked(activity, clicked));
		sendButton.setOnClickListener(clicked -> onSendClicked(activity, rootViewComposer, clicked));
	}

	/**
	 * When the panel is visible, the composer moves up by the panel height and the panel's own
	 * height is refreshed; otherwise the composer returns to offset 0.
	 */
	public void toggle(Activity activity, View rootViewComposer) {
		if (isVisible()) {
			animator.slide(rootViewComposer, computeHeight(activity), Gravity.TOP);
			scheduleLayoutUpdate(activity);
		} else {
			animator.slide(rootViewComposer, 0, Gravity.TOP);
		}
	}

	/**
	 * Any exception from these steps is logged and swallowed here; stop failures are already
	 * reported to the callback by stopAndReport.
	 */
	public void performAction(Activity activity, EVoiceRecordAction action) {
		try {
			switch (action) {
				case Record:
					updateUiState(activity, true);
					countDownTimer.start();
					setupRecorder();
					break;
				case Discard:
					updateUiState(activity, false);
					countDownTimer.cancel();
					stopAndReport(EVoiceRecordAction.Discard);
					break;
				case Sent:
					updateUiState(activity, false);
					countDownTimer.cancel();
					// Sent and Cancel also hide the panel, while Discard keeps it shown in the
					// idle state so another recording can start.
					activity.runOnUiThread(this::hidePanelAfterSend);
					stopAndReport(EVoiceRecordAction.Sent);
					break;
				case Cancel:
					updateUiState(activity, false);
					countDownTimer.cancel();
					activity.runOnUiThread(this::hidePanelAfterCancel);
					stopAndReport(EVoiceRecordAction.Cancel);
					break;
			}
		} catch (Exception exception) {
			Logger2.log(this, "performAction exception = " + exception.getMessage());
		}
	}

	public void scheduleLayoutUpdate(Activity activity) {
		activity.runOnUiThread(() -> updateLayoutParams(activity));
	}

	/**
	 * The buffer is sized from File.length and filled by one read call; if opening or reading
	 * fails, the stack trace is printed and the zero-filled buffer is still encoded.
	 * Base64.DEFAULT wraps lines, so the string contains newlines.
	 */
	private String readRecordingAsBase64() {
		File file = new File(filePath);
		int size = (int) file.length();
		byte[] bytes = new byte[size];
		try {
			BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
			buf.read(bytes, 0, bytes.length);
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	/**
	 * A missing file is skipped silently; otherwise the outcome of the delete is only logged.
	 */
	private void deleteRecording() {
		File file = new File(filePath);
		if (file.exists()) {
			if (file.delete()) {
				Logger2.log(this, "Voice Recording deleted...");
			} else {
				Logger2.log(this, "Voice Recording is not deleted...");
			}
		}
	}

	/**
	 * Call before attach: the timer built in setupViews keeps the millis value it sees then, and
	 * durationText is shown on every tick.
	 */
	public void setMaxDuration(long millis) {
		durationText = TimeFormatter.format(millis);
		maxDuration = millis;
	}

	/**
	 * The panel is inflated without a parent, so its params are set by hand, and it is not on
	 * screen until setPanelVisible(true). The composer's parent must be a FrameLayout or the cast
	 * throws. prepareFilePath runs before setupViews so sampleRate, bitRate and filePath are set
	 * before any Record, and positioning waits for the composer's next pre-draw.
	 */
	public void attach(View rootViewComposer, Context context, Activity activity, CallbackContext viewCallback) {
		callback = viewCallback;
		container = (FrameLayout) rootViewComposer.getParent();
		layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, computeHeight(activity),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.voice_recorder, null);
		rootView.setLayoutParams(layoutParams);
		prepareFilePath(activity);
		setupViews(rootViewComposer, activity);

		runOnNextPreDraw(rootViewComposer, () -> positionPanel(rootViewComposer, activity));
	}

	/**
	 * Sample rate and bit rate come from integer resources and feed both the recorder settings and
	 * the file name; mkdir creates only the Records level, inside the app cache directory.
	 */
	public void prepareFilePath(Activity activity) {
		sampleRate = activity.getResources().getInteger(R.integer.record_sampleRate);
		bitRate = activity.getResources().getInteger(R.integer.record_bitRate);

		filePath = activity.getCacheDir().getAbsolutePath() + "/Records/" + sampleRate + "_" + bitRate + ".m4a";
		File dir = new File(activity.getCacheDir().getAbsoluteFile() + "/Records");
		if (!dir.exists()) {
			dir.mkdir();
			Logger2.log(activity, "Creating directory for the voice records");
		}
	}

	/**
	 * Showing slides the panel up from 300 px below over 200 ms and adds it to the container;
	 * showing again while shown makes addView throw, since rootView already has a parent. Hiding
	 * starts the reverse slide, removes the view and clears visible.
	 */
	public void setPanelVisible(boolean show) {

		if (show) {
			Animation animation = new TranslateAnimation(0F, 0F, 300F, 0F);
			animation.setDuration(200L);
			rootView.startAnimation(animation);
			container.addView(rootView);
			visible = true;
		} else {
			Animation animation = new TranslateAnimation(0F, 0F, 0F, 300F);
			animation.setDuration(200L);
			animation.setFillAfter(true);
			rootView.startAnimation(animation);
			container.removeView(rootView);
			visible = false;
		}
	}

	/**
	 * Acts only while visible: moves the composer back to 0 and runs Cancel, which hides the panel
	 * and reports duration 0 with empty data.
	 */
	public void cancel(Activity activity, View rootViewComposer) {
		if (isVisible()) {
			animator.slide(rootViewComposer, 0, Gravity.TOP);
			performAction(activity, EVoiceRecordAction.Cancel);
		}
	}

	/**
	 * Discards only when visible and both permissions are held; Discard stops any recording and
	 * resets the UI without calling the callback.
	 */
	public void discardIfPermitted(Activity activity) {
		if (isVisible()) {
			UIActivity uiActivity = (UIActivity) activity;

			if (uiActivity.hasPermission(ManifestPermission.VOICE) &&
					uiActivity.hasPermission(ManifestPermission.STORAGE)) {
				performAction(activity, EVoiceRecordAction.Discard);
			}
		}
	}

	/**
	 * Screen height in pixels divided by an orientation-specific integer resource, using integer
	 * division: a 1920 px height with a divider of 3 gives 640.
	 */
	public int computeHeight(Activity activity) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			return height / activity.getResources().getInteger(R.integer.voice_drawer_portrait_height_divider);
		} else {
			return height / activity.getResources().getInteger(R.integer.voice_drawer_landscape_height_divider);
		}
	}

	public boolean isVisible() {
		return visible;
	}
}
