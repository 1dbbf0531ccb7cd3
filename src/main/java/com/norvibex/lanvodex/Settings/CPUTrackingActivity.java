/*
 * Measures whole-system CPU load from the first line of /proc/stat and lets the user share the
 * readings as plain text. Start launches a background thread that loops on getCpuUseage. Each call
 * reads the counters, sleeps for the interval, reads them again and returns the busy fraction,
 * which the loop stores as a percentage. The thread, readings and start/end times are static, so a
 * capture keeps running across activity recreation. Stop only clears the thread reference, and the
 * loop exits after its current sample. The interval is saved in the default SharedPreferences and
 * shown as the field hint on the next visit.
 */
package com.norvibex.lanvodex.Settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norvibex.lanvodex.R;
import com.norvibex.lanvodex.LanvodexActivity;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CPUTrackingActivity extends LanvodexActivity {
    private static final int DEFAULT_CAPTURE_INTERVAL_MS = 2000;
    private static final String CPU_CAPTURE_INTERVAL_KEY = "cpu_capture_interval";
    /**
     * Volatile so the sampling loop sees a change made on the UI thread; the loop runs only while
     * this still refers to itself, so setting it to null ends the loop.
     */
    private static volatile Thread cpuThread;
    /**
     * Shared by the sampler thread and the Send button; both lock on the list itself before
     * touching it.
     */
    private static ArrayList<Float> cpuReadings = new ArrayList<>();
    private static long startTime;
    private static long endTime;

    private int interval = DEFAULT_CAPTURE_INTERVAL_MS;
    private Button startButton;
    private Button stopButton;
    private EditText editInterval;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_cpumonitor);
        SharedPreferences prefsManager = PreferenceManager.getDefaultSharedPreferences(this);
        interval = prefsManager.getInt(CPU_CAPTURE_INTERVAL_KEY, DEFAULT_CAPTURE_INTERVAL_MS);
        editInterval = findViewById(R.id.st_cpuinterval_edit);
        editInterval.setHint(String.valueOf(interval));
        startButton = findViewById(R.id.st_startmonitor_btn);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allows only one capture at a time; a second press while a thread exists does
                // nothing.
                if(cpuThread!=null) {
                    return;
                }
                startButton.setEnabled(false);
                stopButton.setEnabled(true);
                // An empty field falls back to the hint, which holds the last saved interval (2000
                // ms by default).
                String value = editInterval.getText().toString();
                if(TextUtils.isEmpty(value)) {
                    value = editInterval.getHint().toString();
                }
                interval = Integer.parseInt(value);
                prefsManager.edit().putInt(CPU_CAPTURE_INTERVAL_KEY, interval).apply();
                cpuThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startTime = System.currentTimeMillis();
                        // Each pass blocks for one full interval inside getCpuUseage, so samples
                        // arrive about every interval milliseconds.
                        while(cpuThread==Thread.currentThread()) {
                            float cpuUseage = getCpuUseage();
                            synchronized (cpuReadings) {
                                // Stored as a percentage, e.g. a fraction of 0.25 becomes 25.0.
                                cpuReadings.add(cpuUseage*100);
                            }
                        }
                        endTime = System.currentTimeMillis();
                    }
                });
                cpuThread.start();
            }
        });
        // The button states come from the static thread, so a capture that is still running after
        // recreation shows Stop as enabled.
        startButton.setEnabled(cpuThread==null);
        stopButton = findViewById(R.id.st_stopmonitor_btn);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The thread is not interrupted: it finishes its current sleep, adds that last
                // reading and then sees that it is no longer cpuThread.
                cpuThread = null;
                startButton.setEnabled(true);
                stopButton.setEnabled(false);
            }
        });
        stopButton.setEnabled(cpuThread!=null);
        Button sendButton = findViewById(R.id.st_cpusend_btn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Formatting and clearing happen under the same lock the sampler uses, so no
                // reading is added between the two steps and then lost.
                synchronized (cpuReadings) {
                    sendLog();
                    cpuReadings.clear();
                }
            }
        });
    }

    private long[] parseStats(String cpu) {
        // Splits on runs of spaces; stats[0] is the "cpu" label and the counters start at index 1.
        String[] stats = cpu.split(" +");
        // index 4 is taken as idle time, the other summed fields as busy time
        long total = Long.parseLong(stats[1]) + Long.parseLong(stats[2]) + Long.parseLong(stats[3]) +
                Long.parseLong(stats[5]) + Long.parseLong(stats[6]) +
                Long.parseLong(stats[7]) + Long.parseLong(stats[8]);
        long idle = Long.parseLong(stats[4]);
        return new long[]{idle, total};
    }

    /**
     * Returns the busy fraction over one interval, e.g. busy 1000→1300 and idle 9000→9700 gives
     * 300/(300+700) = 0.3. If the file cannot be read it returns 0, which the loop records as 0%.
     */
    private float getCpuUseage() {
        RandomAccessFile statsFile;
        try {
            // Load the current CPU stats
            statsFile = new RandomAccessFile("/proc/stat", "r");
            long[] before = parseStats(statsFile.readLine());
            // Wait for the capture interval
            try {
                // An interrupted sleep is ignored, so that sample simply covers a shorter span.
                Thread.sleep(interval);
            } catch (Exception e) {}
            // Read the new CPU state (the stats file will have changed)
            statsFile.seek(0);
            // The seek to offset 0 before this read makes the same handle read the first line
            // again, and /proc/stat has fresh counters by then.
            String cpu = statsFile.readLine();
            statsFile.close();
            // Parse out the info we need
            long[] after = parseStats(cpu);
            // Return the busy fraction
            return (float)(after[1]-before[1])/(after[1]+after[0]-before[1]-before[0]);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return 0;
    }

    private void sendLog() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd, HH:mm:ss.SSS", Locale.getDefault());
        Date startDate = new Date(startTime);
        Date endDate = new Date(endTime);
        // Turns the list's "[12.5, 30.0]" form into one reading per line.
        String stringFiltered = cpuReadings.toString().replace("[", "").replace("]", "").replace(", ", "\n");
        stringFiltered = "Start: " + sdf.format(startDate) + "\n" + stringFiltered;
        stringFiltered += ("\nEnd: " + sdf.format(endDate));
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "CPU Useage Capture");
        // Reports this activity's current interval, which the Start button also saved to
        // preferences.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Captured every " + interval + "ms\n" + stringFiltered);
        startActivity(sendIntent);
    }
}
