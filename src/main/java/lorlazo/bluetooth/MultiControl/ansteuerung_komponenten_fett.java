/*
 * Shows live status for a two-pump setup with an extra valve, both labelled "fett", and sends
 * manual, off and auto commands over the host's Bluetooth link. The host activity supplies an
 * Interface through setCallback, and every command leaves as the ordinal of a lipu_enum constant.
 * While the fragment is resumed, run_status reads the shared Globals values every 10 ms and writes
 * them into the text fields and LED radio buttons. The error-memory button starts a separate 100
 * ms polling loop on handler. That loop walks a request sequence driven by ACK/NACK flags, then
 * replaces this fragment with the error memory screen.
 */
package lorlazo.bluetooth.MultiControl;

import static lorlazo.bluetooth.MultiControl.Globals.*;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.*;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.NA40.setup_values;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class ansteuerung_komponenten_fett extends Fragment {

	/**
	 * Host link for headlines, toolbar buttons and Bluetooth commands. It must be set before
	 * onViewCreated, which calls it straight away.
	 */
	Interface callback;

	// Status LED's
	AppCompatRadioButton led_hd_auto;
	AppCompatRadioButton led_hd_betr;
	AppCompatRadioButton led_hd_error;
	AppCompatRadioButton led_es_auto;
	AppCompatRadioButton led_es_betr;
	AppCompatRadioButton led_es_error;
	AppCompatRadioButton led_mgv;
	AppCompatRadioButton led_ssm;

	/**
	 * Each tint pair uses the bright colour when an LED is on and the dark one when it is off.
	 */
	ColorStateList yellow;
	ColorStateList darkyellow;
	ColorStateList green;
	ColorStateList darkgreen;
	ColorStateList red;
	ColorStateList darkred;

	TextView pegel, strom_p1, strom_p2, laufzeit_p1, laufzeit_p2,
			laufzeit_mgv;
	Button btn_hand_p1, btn_off_p1, btn_auto_p1;
	Button btn_hand_p2, btn_off_p2, btn_auto_p2;
	Button btn_hand_mv, btn_off_mv, btn_auto_mv;
	Button btn_ack, btn_error;

	MainViewModel mViewModel;
	/**
	 * Drives the run_status refresh loop, which is started in onResume and stopped in onPause.
	 */
	Handler handler_status;
	/**
	 * Progress-only dialog that stays up while the error-memory sequence runs.
	 */
	private AlertDialog dialog;
	/**
	 * Posts the error-memory polling loop, kept apart from handler_status so each loop can be
	 * cancelled on its own.
	 */
	private final Handler handler = new Handler();
	// **************************** Local Variables ************************************
	private int mSec;
	private int Sec;
	/**
	 * Polls since the last ACK/NACK. It is reset on each answer, so the timeout applies to each
	 * step, not to the whole sequence.
	 */
	private int run_counter = 0;
	private boolean finish_loop = false;

	public static ansteuerung_komponenten_fett newInstance() {
		return new ansteuerung_komponenten_fett();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState
	) {
		View view = inflater.inflate(R.layout.fragment_multicontrol_ansteuerung_komponenten_fett, container, false);
		led_hd_auto = view.findViewById(R.id.fett_radio_auto_p1);
		led_hd_betr = view.findViewById(R.id.fett_radio_betrieb_p1);
		led_hd_error = view.findViewById(R.id.fett_radio_storung_p1);
		led_es_auto = view.findViewById(R.id.fett_radio_auto_p2);
		led_es_betr = view.findViewById(R.id.fett_radio_betrieb_p2);
		led_es_error = view.findViewById(R.id.fett_radio_storung_p2);
		led_mgv = view.findViewById(R.id.fett_radio_mv);
		led_ssm = view.findViewById(R.id.fett_radio_SSM);

		pegel = view.findViewById(R.id.fett_pegel_val);
		strom_p1 = view.findViewById(R.id.fett_stromP1_val);
		strom_p2 = view.findViewById(R.id.fett_stromP2_val);

		laufzeit_p1 = view.findViewById(R.id.fett_laufzeitP1_val);
		laufzeit_p2 = view.findViewById(R.id.fett_laufzeitP2_val);
		laufzeit_mgv = view.findViewById(R.id.fett_laufzeitMV_val);

		btn_hand_p1 = view.findViewById(R.id.fett_btn_handP1);
		btn_off_p1 = view.findViewById(R.id.fett_btn_ausP1);
		btn_auto_p1 = view.findViewById(R.id.fett_btn_autoP1);

		btn_hand_p2 = view.findViewById(R.id.fett_btn_handP2);
		btn_off_p2 = view.findViewById(R.id.fett_btn_ausP2);
		btn_auto_p2 = view.findViewById(R.id.fett_btn_autoP2);

		btn_hand_mv = view.findViewById(R.id.fett_btn_handMV);
		btn_off_mv = view.findViewById(R.id.fett_btn_ausMV);
		btn_auto_mv = view.findViewById(R.id.fett_btn_autoMV);

		btn_ack = view.findViewById(R.id.fett_btn_storung_quittieren);
		btn_error = view.findViewById(R.id.fett_btn_fehlerspeicher);

		// Each ColorStateList holds a single state_enabled entry with one colour resolved against
		// the activity theme, so getActivity() must be non-null here.
		yellow = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_enabled } },
				new int[] { getResources().getColor(R.color.coloryellow, getActivity().getTheme()) });
		darkyellow = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_enabled } },
				new int[] { getResources().getColor(R.color.colordarkyellow, getActivity().getTheme()) });
		green = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_enabled } },
				new int[] { getResources().getColor(R.color.colorgreen, getActivity().getTheme()) });
		darkgreen = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_enabled } },
				new int[] { getResources().getColor(R.color.colordarkgreen, getActivity().getTheme()) });
		red = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_enabled } },
				new int[] { getResources().getColor(R.color.colorred, getActivity().getTheme()) });
		darkred = new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_enabled } },
				new int[] { getResources().getColor(R.color.colordarkred, getActivity().getTheme()) });

		// The no-argument Handler binds to the looper of the calling thread, here the UI thread,
		// so run_status may touch views.
		handler_status = new Handler();

		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		ProgressBar uartprogress = new ProgressBar(view.getContext());
		builder.setView(uartprogress);
		dialog = builder.create();

		// One listener serves all eleven buttons and picks the action by comparing view identity.
		View.OnClickListener listener = view1 -> {
			if (view1 == btn_hand_p1) {
				hand1();
			} else if (view1 == btn_off_p1) {
				aus1();
			} else if (view1 == btn_auto_p1) {
				auto1();
			} else if (view1 == btn_hand_p2) {
				hand2();
			} else if (view1 == btn_off_p2) {
				aus2();
			} else if (view1 == btn_auto_p2) {
				auto2();
			} else if (view1 == btn_hand_mv) {
				handMGV();
			} else if (view1 == btn_off_mv) {
				ausMGV();
			} else if (view1 == btn_auto_mv) {
				autoMGV();
			} else if (view1 == btn_ack) {
				quittieren();
			} else if (view1 == btn_error) {
				fehlerspeicher();
			}
		};
		btn_hand_p1.setOnClickListener(listener);
		btn_off_p1.setOnClickListener(listener);
		btn_auto_p1.setOnClickListener(listener);

		btn_hand_p2.setOnClickListener(listener);
		btn_off_p2.setOnClickListener(listener);
		btn_auto_p2.setOnClickListener(listener);

		btn_hand_mv.setOnClickListener(listener);
		btn_off_mv.setOnClickListener(listener);
		btn_auto_mv.setOnClickListener(listener);

		btn_ack.setOnClickListener(listener);
		btn_error.setOnClickListener(listener);

		return view;
	}

	@Override
	public void onViewCreated(
			@NonNull View view, @Nullable Bundle savedInstanceState
	) {
		super.onViewCreated(view, savedInstanceState);

		// The ViewModel is scoped to the activity, so the fehlerspeicher fragment opened later
		// sees the setfromWhere value stored here.
		mViewModel = new ViewModelProvider(
				getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);

		callback.changeHeadline("");
		callback.changeButtons(true, true, false);
	}

	public void hand1() {
		// The command number is the enum ordinal, so reordering lipu_enum constants changes the
		// byte sent to the device.
		callback.bleSendCmd(lipu_enum.PHD_FORCE.ordinal());
	}

	public void aus1() {
		callback.bleSendCmd(lipu_enum.PHD_OFF.ordinal());
	}

	public void auto1() {
		callback.bleSendCmd(lipu_enum.PHD_AUTO.ordinal());
	}

	public void hand2() {
		callback.bleSendCmd(lipu_enum.PES_FORCE.ordinal());
	}

	public void aus2() {
		callback.bleSendCmd(lipu_enum.PES_OFF.ordinal());
	}

	public void auto2() {
		callback.bleSendCmd(lipu_enum.PES_AUTO.ordinal());
	}

	public void handMGV() {
		callback.bleSendCmd(lipu_enum.MGV_FORCE.ordinal());
	}

	public void ausMGV() {
		callback.bleSendCmd(lipu_enum.MGV_OFF.ordinal());
	}

	public void autoMGV() {
		callback.bleSendCmd(lipu_enum.MGV_AUTO.ordinal());
	}

	public void quittieren() {
		callback.bleSendCmd(lipu_enum.ALARM_RESET.ordinal());
	}

	public void fehlerspeicher() {
		// Drops the loop of an earlier start, so only one loop runs.
		handler.removeCallbacksAndMessages(null);
		dialog.show();
		// Step 0 resets the UART/Bluetooth side. Each later ACK or NACK advances SD_READ_MODE:
		// NOTHING→READ_ERRORS→READ_CHANGES→open the view.
		callback.bleSendCmd(RESET_UART_BT.ordinal());
		// The switch below starts from this mode, so the loop always begins at the error read.
		Globals.SD_READ_MODE = SD_NOTHING;
		run_counter = 0;
		finish_loop = false;

		// Polls for ACK/NACK, reads error log then change log, then opens the error memory view
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A NACK advances the sequence just like an ACK, so a refused read still moves on
				// to the next step.
				if (get_cmd_val(MESSAGE_ACK.ordinal()) == 1 || get_cmd_val(MESSAGE_NACK.ordinal()) == 1) {
					run_counter = 0;
					switch (SD_READ_MODE) {
						case SD_NOTHING:
							Globals.SD_READ_MODE = SD_READ_ERRORS;
							// The buffer is cleared before the read command is sent, so the
							// incoming error records do not mix with older ones.
							callback.bleClearBuffer("errors");
							callback.bleSendCmd(SD_BT_READ_ERRORS.ordinal());
							break;
						case SD_READ_ERRORS:
							Globals.SD_READ_MODE = SD_READ_CHANGES;
							callback.bleClearBuffer("changes");
							callback.bleSendCmd(SD_BT_READ_CHANGES.ordinal());
							break;
						case SD_READ_CHANGES:
							dialog.dismiss();
							// Stops further polls before the fragment transaction. finish_loop
							// also keeps the current run from posting itself again.
							handler.removeCallbacksAndMessages(null);
							finish_loop = true;
							Globals.SD_READ_MODE = SD_NOTHING;
							mViewModel.setfromWhere("ansteuerung_komponenten_fett");
							// Uses commitAllowingStateLoss, so the replace still happens if the
							// answer arrives after the activity has saved its state.
							getActivity().getSupportFragmentManager()
									.beginTransaction()
									.replace(R.id.fragmentContainer, fehlerspeicher.newInstance(), "fehlerspeicher")
									.addToBackStack("fehlerspeicher")
									.commitAllowingStateLoss();
							break;
						default:
							dialog.dismiss();
							finish_loop = true;
							handler.removeCallbacksAndMessages(this);
							break;
					}
				}

				// With a 100 ms period, 600 polls give about 60 seconds without an answer before
				// the dialog closes and a toast appears.
				if (run_counter >= 600) {
					dialog.dismiss();
					finish_loop = true;
					Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
					handler.removeCallbacksAndMessages(this);
				}

				// The counter is incremented even after an answer, so the next step starts at 1
				// and not 0.
				++run_counter;
				if (!finish_loop) {
					handler.postDelayed(this, 100);
				}
			}
		}, 100);
	}

	/**
	 * The Thread is never started. It is only posted as a Runnable, so run() executes on
	 * handler_status's UI thread.
	 */
	Runnable run_status = new Thread(new Runnable() {
		@Override
		public void run() {
			// Example: starting from 0/0, after 1001 ticks mSec is back to 0 and Sec is 1.
			if (mSec < 1000) {
				mSec++;
			} else {
				mSec = 0;
				Sec++;
			}
			if (Sec >= 1000) {
				Sec = 0;
			}

			String pegelVal = String.valueOf(get_pref_val(START_MENU_FA.ordinal()));
			String stromP1Val = current_int2str(get_cmd_val(STROM_HD.ordinal()));
			String stromP2Val = current_int2str(get_cmd_val(STROM_ES.ordinal()));
			// Each runtime is a 32-bit value split across two preference slots: the low word ORed
			// with the high word shifted by 16. For example, P1=0x0010 and P1X=0x0002 give
			// 0x00020010 (131088). The low slot must stay below 65536 for the OR to act as
			// addition.
			String laufzeitP1Val = Time2LCD((get_pref_val(FETT_PUMP_RUNTIME_P1.ordinal()) |
					(get_pref_val(FETT_PUMP_RUNTIME_P1X.ordinal()) << 16)));
			String laufzeitP2Val = Time2LCD((get_pref_val(FETT_PUMP_RUNTIME_P2.ordinal()) |
					(get_pref_val(FETT_PUMP_RUNTIME_P2X.ordinal()) << 16)));
			String laufzeitMGVval = Time2LCD((get_pref_val(FETT_MV_RUNTIME.ordinal()) |
					(get_pref_val(FETT_MV_RUNTIMEX.ordinal()) << 16)));

			pegel.setText(pegelVal);
			strom_p1.setText(stromP1Val);
			strom_p2.setText(stromP2Val);
			laufzeit_p1.setText(laufzeitP1Val);
			laufzeit_p2.setText(laufzeitP2Val);
			laufzeit_mgv.setText(laufzeitMGVval);

			// For each LED, 0 means off (dark tint, unchecked) and 1 means on (bright tint,
			// checked). Any other value leaves the LED as it was.
			switch (get_cmd_val(LED_STATUS_HD_AUTO.ordinal())) {
				case 0:
					led_hd_auto.setButtonTintList(darkgreen);
					led_hd_auto.setChecked(false);
					break;
				case 1:
					led_hd_auto.setButtonTintList(green);
					led_hd_auto.setChecked(true);
					break;
				default:
					break;
			}
			switch (get_cmd_val(LED_STATUS_HD_BETR.ordinal())) {
				case 0:
					led_hd_betr.setButtonTintList(darkyellow);
					led_hd_betr.setChecked(false);
					break;
				case 1:
					led_hd_betr.setButtonTintList(yellow);
					led_hd_betr.setChecked(true);
					break;
				default:
					break;
			}
			switch (get_cmd_val(LED_STATUS_HD_FEHLER.ordinal())) {
				case 0:
					led_hd_error.setButtonTintList(darkred);
					led_hd_error.setChecked(false);
					break;
				case 1:
					led_hd_error.setButtonTintList(red);
					led_hd_error.setChecked(true);
					break;
				default:
					break;
			}

			switch (get_cmd_val(lipu_enum.LED_STATUS_ES_AUTO.ordinal())) {
				case 0:
					led_es_auto.setButtonTintList(darkgreen);
					led_es_auto.setChecked(false);
					break;
				case 1:
					led_es_auto.setButtonTintList(green);
					led_es_auto.setChecked(true);
					break;
				default:
					break;
			}
			switch (get_cmd_val(lipu_enum.LED_STATUS_ES_BETR.ordinal())) {
				case 0:
					led_es_betr.setButtonTintList(darkyellow);
					led_es_betr.setChecked(false);
					break;
				case 1:
					led_es_betr.setButtonTintList(yellow);
					led_es_betr.setChecked(true);
					break;
				default:
					break;
			}
			switch (get_cmd_val(lipu_enum.LED_STATUS_ES_FEHLER.ordinal())) {
				case 0:
					led_es_error.setButtonTintList(darkred);
					led_es_error.setChecked(false);
					break;
				case 1:
					led_es_error.setButtonTintList(red);
					led_es_error.setChecked(true);
					break;
				default:
					break;
			}

			switch (get_cmd_val(lipu_enum.LED_STATUS_MGV.ordinal())) {
				case 0:
					led_mgv.setButtonTintList(darkgreen);
					led_mgv.setChecked(false);
					break;
				case 1:
					led_mgv.setButtonTintList(green);
					led_mgv.setChecked(true);
					break;
				default:
					break;
			}
			switch (get_cmd_val(lipu_enum.LED_STATUS_SSM.ordinal())) {
				case 0:
					led_ssm.setButtonTintList(darkred);
					led_ssm.setChecked(false);
					break;
				case 1:
					led_ssm.setButtonTintList(red);
					led_ssm.setChecked(true);
					break;
				default:
					break;
			}

			// The runnable reschedules itself, so the refresh keeps running until onPause clears
			// handler_status.
			handler_status.postDelayed(run_status, 10);
		}
	});

	public void setCallback(Interface callback) {
		this.callback = callback;
	}

	/**
	 * Implemented by the host activity. This fragment calls changeHeadline, changeButtons,
	 * bleSendCmd and bleClearBuffer.
	 */
	public interface Interface {
		void changeHeadline(String title);

		void changeButtons(Boolean isHomeVisible, Boolean isBackVisible, Boolean isCheckIcon);

		void update(Fragment fragment);

		void bleSendCmd(int cmd);

		void bleClearBuffer(String key);

		void multicontrol_home();

		void disconnect();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Stops the refresh so it does not write to views while the fragment is not visible.
		handler_status.removeCallbacksAndMessages(null);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Restarts the refresh loop. It is paired with onPause, so only one chain runs at a time.
		handler_status.post(run_status);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes the progress dialog and stops the polling loop, so neither outlives the views
		// they use.
		dialog.cancel();
		handler.removeCallbacksAndMessages(null);
	}
}
