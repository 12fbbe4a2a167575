/*
 * A compound control that picks a frequency percentage with a seek bar in steps of 25, showing the
 * value and a matching label. The bar's progress is the only stored state. getFrequencyValue and
 * the texts are worked out from it, so every value read back is a multiple of 25. The listener
 * updates the text on each progress change, whether it comes from the user or from code.
 */
package com.service.meetingschedule;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import utils.StringUtils;

public class ViewFrequency extends RelativeLayout {

	private final SeekBar seekBar;
	private final TextView valueView, labelView;
	
	public ViewFrequency(Context context) {
		this(context, null);
	}

	public ViewFrequency(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFrequency(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // inflate layout
    	LayoutInflater inflater = LayoutInflater.from(context);
    	inflater.inflate(2131493058, this, true);
    	valueView = findViewById(R.id.subject);
    	seekBar = findViewById(R.id.seekBar);
    	labelView = findViewById(R.id.freqText);
    	
    	// add listener on control
    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setTxtFrequency(progressToFrequency(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
    		
    	});
    }
    
	// each seekbar step is 25%, up to 200%
	private int frequencyToProgress(int frequency) {
		// Values above 200 are clamped, and integer division rounds down, for example 130 gives 5,
		// which reads back as 125.
		if (frequency > 200) frequency = 200;
		return frequency / 25;
	}
	
	private int progressToFrequency(int progress) {
		return progress * 25;
	}
	
	private void setTxtFrequency(int frequency) {
		valueView.setText(StringUtils.format(getContext(), 2131755479, String.valueOf(frequency).concat("%")));
		
		int labelId;
		// The label is picked by range: exactly 0, below 100, above 100, or exactly 100.
		if (frequency == 0) {
			labelId = 2131755662;
		} else if (frequency < 100) {
			labelId = 2131755661;
		} else if (frequency > 100) {
			labelId = 2131755659;
		} else {
			labelId = 2131755660;
		}
		labelView.setText(labelId);
	}
	
	public void resetFrequency() {
		// Progress 4 is 4 * 25 = 100 percent.
		seekBar.setProgress(4);
	}
	
	public int getFrequencyValue() {
		return progressToFrequency(seekBar.getProgress());
	}
	
	public void setFrequency(int value) {
		int progress = frequencyToProgress(value);
		// setProgress does not call the listener when the progress stays the same, so the text is
		// also set directly below.
		seekBar.setProgress(progress);
		// The text shows the rounded value held by the bar, as returned by getFrequencyValue.
		setTxtFrequency(progressToFrequency(progress));
	}
}
