/*
 * Walks the user through setting a gesture lock in two steps: a first drawing of at least four
 * cells is remembered, and a second drawing must match it. The step field selects what updateStep
 * shows and resets. onPatternDetected moves between the steps as drawings arrive from the
 * LockPatternView. On a match the pattern is saved in preferences and MainActivity starts before
 * this activity finishes; the reset button returns to step 1 at any time.
 */
package com.dorleno.guesturelock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorleno.R;
import com.dorleno.activity.MainActivity;
import com.dorleno.utils.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class LockSetupActivity extends Activity implements View.OnClickListener, LockPatternView.OnPatternListener {

    private static final String TAG = "LockSetupActivity";
    private LockPatternView lockPatternView;
    private TextView tipsView;
    private TextView resetButton;
    /**
     * 1 while recording the first drawing, 2 while waiting for the confirming drawing; updateStep
     * ignores any other value.
     */
    private int step;
    /**
     * First accepted drawing; null means nothing is recorded yet, which is how onPatternDetected
     * tells step 1 from step 2.
     */
    private List<LockPatternView.Cell> pattern;
    private boolean patternConfirmed = false;

    /**
     * Step 1 discards the recorded pattern, while step 2 keeps it so the next drawing can be
     * compared; both clear the grid and reenable input.
     */
    private void updateStep() {
        switch (step) {
            case 1:
                tipsView.setText(R.string.tip_lockpattern_default);
                pattern = null;
                patternConfirmed = false;
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                break;
            case 2:
                tipsView.setText(R.string.tip_lockpattern_draw_again);
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                break;
        }
    }


    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        Log.d(TAG, "onPatternCellAdded");
    }

    @Override
    public void onPatternStart() {
        Log.d(TAG, "onPatternStart");
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> drawnPattern) {
        Log.d(TAG, "onPatternDetected");
        // Drawings under four cells are rejected without touching pattern or step, so a three-cell
        // drawing during confirmation keeps the first drawing.
        if (drawnPattern.size() < 4) {
            Toast.makeText(this, R.string.tip_lockpattern_recording_incorrect_too_short, Toast.LENGTH_LONG).show();
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        } else {
            if (pattern == null) {
                // Copies the cells so the stored first drawing does not depend on the list passed
                // in.
                pattern = new ArrayList<LockPatternView.Cell>(drawnPattern);
                step = 2;
                updateStep();
            } else if (pattern.equals(drawnPattern)) {
                patternConfirmed = true;
                // Only a confirmed pattern reaches preferences, stored in its string form under
                // this key.
                PrefUtils.putString(this, "haoli_gusture_lock", LockPatternView.patternToString(pattern));
                Intent intent = new Intent(LockSetupActivity.this, MainActivity.class);
                intent.putExtra("login", "login");
                startActivity(intent);
                LockSetupActivity.this.finish();
            } else {
                patternConfirmed = false;
                Toast.makeText(this, R.string.tip_lockpattern_recording_incorrect_different, Toast.LENGTH_LONG).show();
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                // A mismatch keeps the first drawing and stays at step 2, so only the reset button
                // discards it.
                step = 2;
                updateStep();
            }
        }
    }

    @Override
    public void onPatternCleared() {
        Log.d(TAG, "onPatternCleared");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Returning to step 1 also nulls pattern, so the next drawing becomes a new first
            // drawing.
            case R.id.lock_setup_reset:
                step = 1;
                updateStep();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_setup);
        lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        lockPatternView.setOnPatternListener(this);
        tipsView = (TextView) findViewById(R.id.lock_setup_tips);
        resetButton = (TextView) findViewById(R.id.lock_setup_reset);
        resetButton.setOnClickListener(this);
        step = 1;
        updateStep();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
}
