/*
 * Shows a clock's time and alarm as LED digit panels in a Swing window, turns key presses into
 * calls on a shared ClockState, and checks the application that drives it through the ClockOutput
 * methods. displayTime stores each reported time in the state and fits a least-squares line to
 * recent ticks, so a label strip can show a clock rate and an update interval. alarm blinks the
 * status panel and records when it ran and for how long, so that a badly delayed displayTime can
 * be reported on standard error. Pressing T toggles a concurrency test: the digit panels hide, a
 * progress bar fills over STRESS_TEST_SECONDS, and a Swing timer ends the test as passed, failed
 * on an unexpected time, or failed when ticks stop. A background thread blinks whichever digit the
 * state reports as being edited, and the fields shared between the event thread and the thread
 * calling the output methods are volatile.
 */
package clock.view;

import clock.ClockState;
import clock.io.ClockOutput;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import util.ThreadUtil;
import util.ui.ScaleState;
import util.ui.SwingAccess;
import util.ui.led.LedColon;
import util.ui.led.LedDigit;
import util.ui.led.LedPanel;

/**
 * Displays the current time and alarm time as a digital clock display
 * in its own window frame.
 */
public class ClockDisplay extends JPanel implements KeyListener, ClockOutput {
    // Size constants
    private static final int LARGE_DIGIT_HEIGHT = 100;
    /**
     * Unscaled height of the alarm row, the status panel and the test progress bar.
     */
    private static final int SMALL_DIGIT_HEIGHT = 50;
    /**
     * Used both as the outer margin and as the gap between rows, so the alarm row starts at y = 50
     * * 2 + 100 = 200.
     */
    private static final int DISPLAY_MARGIN = 50;
    /**
     * Unscaled panel height: the alarm row ends at 200 + 50 = 250, which leaves the same 50-unit
     * margin below it as above the time panel.
     */
    private static final int DISPLAY_HEIGHT = 300;

    /**
     * Preferred height of the bottom label strip; the strip sits outside the scaled panel, so it
     * keeps this height when the window grows.
     */
    private static final int LABEL_BOX_HEIGHT = 25;

    /**
     * Passed to LedPanel for the time and alarm panels only; the status panel is built with zero
     * for both.
     */
    private static final double CLOCK_SHEAR = 0.12;
    private static final double CLOCK_PADDING = 0.15;

    /**
     * blinkMain keeps the edited digit off for this many milliseconds and then on for the same
     * time, so one blink takes 1000 ms.
     */
    private static final int DIGIT_BLINK_CYCLE = 500;
    /**
     * alarm() sleeps half of this, 100 ms, between toggles, and clockStatistics treats a gap of
     * six cycles, 1200 ms, after an alarm as a severe delay.
     */
    private static final int ALARM_BLIP_CYCLE = 200;
    /**
     * Period of testProgressTimer in milliseconds, so the progress bar moves ten times a second.
     */
    private static final int TEST_UPDATE_CYCLE = 100;

    /**
     * Runs blinkMain and never returns; keyPressed and displayTime interrupt it so that the blink
     * cycle restarts with the current edited digit.
     */
    private final Thread blinkThread = new Thread(this::blinkMain);

    private final JFrame frame = new JFrame("Alarm Clock");

    // Components to display
    private final LedDigit[] timeDigits = new LedDigit[] {
            new LedDigit(), new LedDigit(), new LedDigit(),
            new LedDigit(), new LedDigit(), new LedDigit()
    };
    /**
     * Index i holds the digit the state returns from getAlarm(i); the panels place indexes 0 and 1
     * before the first colon, 2 and 3 between the colons, and 4 and 5 after.
     */
    private final LedDigit[] alarmDigits = new LedDigit[] {
            new LedDigit(), new LedDigit(), new LedDigit(),
            new LedDigit(), new LedDigit(), new LedDigit()
    };

    /**
     * Digits sit in pairs with a colon between each pair, read left to right as hours, minutes and
     * seconds.
     */
    private final LedPanel timePanel = new LedPanel(
            LedPanel.Tone.RED,
            CLOCK_PADDING, CLOCK_SHEAR,
            timeDigits[0], timeDigits[1],
            new LedColon(),
            timeDigits[2], timeDigits[3],
            new LedColon(),
            timeDigits[4], timeDigits[5]
    );
    private final LedPanel alarmPanel = new LedPanel(
            LedPanel.Tone.RED,
            CLOCK_PADDING, CLOCK_SHEAR,
            alarmDigits[0], alarmDigits[1],
            new LedColon(),
            alarmDigits[2], alarmDigits[3],
            new LedColon(),
            alarmDigits[4], alarmDigits[5]
    );

    /**
     * Holds only the alarm indicator; alarm() blinks it through setEnabled, and a state listener
     * shows or hides it.
     */
    private final LedPanel statusPanel = new LedPanel(
            LedPanel.Tone.RED,
            0, 0,
            new AlarmIndicator()
    );

    // Scale state helps keep everything consistent as the window
    // is resized interactively
    private final ScaleState scaleState = new ScaleState();

    /**
     * Instance field initializers run in the order they are written, so these widths can use the
     * panels declared above, measured at their unscaled digit heights.
     */
    private final int TIME_PANEL_WIDTH = timePanel.calculateWidth(LARGE_DIGIT_HEIGHT);
    private final int ALARM_PANEL_WIDTH = alarmPanel.calculateWidth(SMALL_DIGIT_HEIGHT);
    private final int STATUS_PANEL_WIDTH = statusPanel.calculateWidth(SMALL_DIGIT_HEIGHT);
    /**
     * The time panel plus a margin on each side; the alarm and status panels fit inside the time
     * panel's width.
     */
    private final int DISPLAY_WIDTH = TIME_PANEL_WIDTH + DISPLAY_MARGIN * 2;

    /*
     * Duration of the concurrency stress test
     */
    private static final int STRESS_TEST_SECONDS = 30;

    /*
     * Colors for success and failure
     */
    private static final Color PASS_COLOR = new Color(0.35f, 1.0f, 0.35f);
    /**
     * Foreground of the progress bar when a test fails; terminateTest applies it and
     * updateTestVisibility restores the default.
     */
    private static final Color FAIL_COLOR = new Color(1.0f, 0.25f, 0.25f);

    /**
     * The first argument, 0, is horizontal orientation; the range is 0 to 30,000, so the value is
     * milliseconds since the test started.
     */
    private final JProgressBar testProgress =
            new JProgressBar(0, 0, STRESS_TEST_SECONDS * 1000);
    /**
     * Shares the label strip cell with unavailableLabel and shows the processed event count once a
     * test ends.
     */
    private final JLabel testReport = new JLabel("", SwingConstants.CENTER);

    /**
     * -1 means no test is in progress. Volatile because it is written on the event thread and
     * read by the thread calling displayTime().
     */
    private volatile long testStartTime = -1L;
    /**
     * Set by every displayTime call while a test runs; updateTestProgress fails the test once 2000
     * ms pass without a call.
     */
    private volatile long lastTickDuringTest = System.currentTimeMillis();

    /**
     * Swing timers fire on the event thread, so updateTestProgress reads and changes components
     * directly; it returns at once when no test is in progress.
     */
    private final Timer testProgressTimer = new Timer(TEST_UPDATE_CYCLE,
            event -> updateTestProgress(false));

    /**
     * Filled in by displayTime once clockStatistics returns numbers.
     */
    private final JLabel rateLabel = new JLabel(" ");
    private final JLabel intervalLabel = new JLabel(" ");
    /**
     * Shown in place of the metric labels whenever clockStatistics returns null, such as after a
     * restart or before the second sample.
     */
    private final JLabel unavailableLabel = new JLabel(
            "Statistics currently unavailable \u2014 awaiting more calls to displayTime()",
            SwingConstants.CENTER
    );
    private final JLabel rateDescriptionLabel = new JLabel("Clock rate:", SwingConstants.RIGHT);
    private final JLabel intervalDescriptionLabel = new JLabel("Update interval:", SwingConstants.RIGHT);
    private final JLabel intervalSecondLabel = new JLabel("s");
    /**
     * Bottom strip of the frame, laid out as one grid row in the constructor.
     */
    private final JPanel labelBox = new JPanel(new GridBagLayout());

    private static final Font LABEL_FONT = new Font("SansSerif", Font.PLAIN, 13);
    private static final Font METRIC_FONT = new Font("Monospaced", Font.BOLD, 13);
    /**
     * Scaled along with the window, since the constructor registers the progress bar with
     * scaleFontAutomatically.
     */
    private static final Font TEST_FONT = SwingAccess.fontWithTracking(
            new Font("SansSerif", Font.PLAIN, 20), 0.05);

    /**
     * The five labels that are shown or hidden together, both in updateTestVisibility and in
     * displayTime's event-thread update.
     */
    private final Collection<JLabel> metricLabels = List.of(
            rateDescriptionLabel, rateLabel, intervalDescriptionLabel,
            intervalLabel, intervalSecondLabel
    );

    /**
     * Strip background outside test mode; updateTestVisibility switches it to black while a test
     * is started.
     */
    private final Color labelBoxColor = new Color(56, 48, 40);

    // Current state
    private final ClockState state;

    // Limits for the statistics
    private static final int MIN_SAMPLES = 2;
    /**
     * A fit needs at least two samples, only the newest ten are kept, and the shown decimals are
     * the sample count minus one, capped at three: two samples give one decimal, four or more give
     * three.
     */
    private static final int MAX_SAMPLES = 10;
    private static final int MAX_DECIMALS = 3;

    static {
        /*
         * Progress bar text colors
         */
        UIManager.put("ProgressBar.selectionForeground", Color.BLACK);
        // Set in the static initializer, so the defaults are in place before any instance creates
        // its progress bar.
        UIManager.put("ProgressBar.selectionBackground", Color.GRAY);
    }

    /**
     * Private so that instances come only from createViewFor; the constructor builds the
     * components, shows the frame, then starts the blink thread and the progress timer.
     */
    private ClockDisplay(ClockState state) {
        // No layout manager, so every child is placed only by the bounds that scaleState gives it.
        super(null);
        this.state = state;

        /*
         * Update the time and alarm digits whenever they change
         */
        for (int i = 0; i < timeDigits.length; i++) {
            // A fresh effectively final copy for each pass, so each lambda keeps its own index
            // instead of the loop variable.
            int digit = i;

            // Each of the six positions gets one listener pair for the time and one for the alarm:
            // the supplier reads that digit from the state and the consumer pushes it into the
            // matching LedDigit.
            state.addSwingListener(() -> state.getTime(digit), timeDigits[i]::setDigit);
            state.addSwingListener(() -> state.getAlarm(digit), alarmDigits[i]::setDigit);
        }

        /*
         * Add the time panel
         */
        add(timePanel);
        // Registered with its unscaled bounds at (50, 50), TIME_PANEL_WIDTH wide and 100 high; the
        // resize listener later changes only the scale.
        scaleState.scaleAutomatically(timePanel,
                DISPLAY_MARGIN, DISPLAY_MARGIN,
                TIME_PANEL_WIDTH, LARGE_DIGIT_HEIGHT
        );
        /*
         * Add the alarm panel
         */
        add(alarmPanel);
        // Left-aligned with the time panel, one margin below it at y = 200.
        scaleState.scaleAutomatically(alarmPanel,
                DISPLAY_MARGIN, DISPLAY_MARGIN * 2 + LARGE_DIGIT_HEIGHT,
                ALARM_PANEL_WIDTH, SMALL_DIGIT_HEIGHT);

        /*
         * Add the status panel
         */
        add(statusPanel);
        // x is 50 + TIME_PANEL_WIDTH - STATUS_PANEL_WIDTH, so the indicator's right edge lines up
        // with the time panel's right edge, on the alarm row.
        scaleState.scaleAutomatically(statusPanel,
                DISPLAY_MARGIN + TIME_PANEL_WIDTH - STATUS_PANEL_WIDTH,
                DISPLAY_MARGIN * 2 + LARGE_DIGIT_HEIGHT,
                STATUS_PANEL_WIDTH, SMALL_DIGIT_HEIGHT);
        // Starts hidden; after this, the listener below keeps visibility equal to
        // state.alarmIndicatorIsOn().
        statusPanel.setVisible(false);
        state.addSwingListener(state::alarmIndicatorIsOn, statusPanel::setVisible);

        /*
         * Add test progress panel
         */
        testProgress.setFont(TEST_FONT);
        testProgress.setStringPainted(true);
        testProgress.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 3));
        // Placed at y = 100, as wide as the time panel; it only shows while a test is started,
        // when the digit panels are hidden.
        scaleState.scaleAutomatically(testProgress,
                DISPLAY_MARGIN, DISPLAY_MARGIN * 2,
                TIME_PANEL_WIDTH, SMALL_DIGIT_HEIGHT);
        scaleState.scaleFontAutomatically(testProgress);
        add(testProgress);

        /*
         * Add label for showing test results
         */
        testReport.setForeground(Color.WHITE);
        // testReport is not added here; it joins the label strip further down.
        testReport.setFont(LABEL_FONT);

        /*
         * Listen/respond to keypresses so that you can simulate external
         * events such as setting the alarm, moving/editing digits, adjusting
         * the alarm, etc.
         */
        Rectangle bounds = new Rectangle(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
        // Key events reach the code through the listener added to the frame rather than through
        // this panel.
        requestFocus();
        setBackground(Color.BLACK);
        setBounds(bounds);
        frame.setLayout(new BorderLayout());
        // EXIT_ON_CLOSE ends the JVM, which also stops the blink thread, whose loop never ends on
        // its own.
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.addKeyListener(this);
        // Holds this panel at its unscaled size at first; the resize listener below recentres and
        // rescales it.
        JPanel centeredPane = new JPanel(null);
        centeredPane.setBounds(bounds);
        centeredPane.setPreferredSize(bounds.getSize());
        centeredPane.setBackground(Color.BLACK);
        centeredPane.add(this);
        frame.add(centeredPane, BorderLayout.CENTER);

        /*
         * Add metric labels
         */
        rateDescriptionLabel.setFont(LABEL_FONT);
        rateDescriptionLabel.setForeground(Color.LIGHT_GRAY);
        rateLabel.setFont(METRIC_FONT);
        rateLabel.setForeground(Color.WHITE);

        intervalDescriptionLabel.setFont(LABEL_FONT);
        intervalDescriptionLabel.setForeground(Color.LIGHT_GRAY);
        intervalLabel.setFont(METRIC_FONT);
        intervalLabel.setForeground(Color.WHITE);

        intervalSecondLabel.setForeground(Color.LIGHT_GRAY);
        intervalSecondLabel.setFont(METRIC_FONT);

        unavailableLabel.setFont(LABEL_FONT);
        unavailableLabel.setForeground(Color.LIGHT_GRAY);

        // Only the preferred height matters in the SOUTH slot of a BorderLayout, which stretches
        // the strip to the frame's width.
        labelBox.setPreferredSize(new Dimension(DISPLAY_WIDTH, LABEL_BOX_HEIGHT));
        labelBox.setOpaque(true);
        labelBox.setForeground(Color.WHITE);
        labelBox.setBackground(Color.BLACK);
        // Columns: rate caption with weight 1, rate value 0.1, interval caption 0.1, interval
        // value 0, and the seconds unit 1 with a 3-pixel left inset; the outer weights take up
        // spare width on both sides.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        labelBox.add(rateDescriptionLabel, constraints);
        constraints.gridx++;
        constraints.weightx = 0.1;
        labelBox.add(rateLabel, constraints);
        constraints.gridx++;
        labelBox.add(intervalDescriptionLabel, constraints);
        constraints.gridx++;
        constraints.weightx = 0;
        labelBox.add(intervalLabel, constraints);
        constraints.gridx++;
        constraints.weightx = 1;
        constraints.insets = new Insets(0, 3, 0, 0);
        labelBox.add(intervalSecondLabel, constraints);
        // The caption and the test report both span the first four columns of the same row, on top
        // of the metric labels; visibility code keeps only one group showing.
        constraints.gridx = 0;
        constraints.gridwidth = 4;
        constraints.insets = new Insets(0, 0, 0, 0);
        labelBox.add(unavailableLabel, constraints);
        labelBox.add(testReport, constraints);
        frame.add(labelBox, BorderLayout.SOUTH);

        /*
         * Hide test graphics for now
         */
        updateTestVisibility();

        /*
         * Display the result in our application window.
         */
        frame.pack();
        // Centres the window on the screen, since the reference component is null.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        /*
         * Create a thread that blinks the currently edited digit
         */
        blinkThread.start();

        /*
         * Start timer updating the test progress
         */
        testProgressTimer.start();

        /*
         * Resize components when the window size changes
         */
        centeredPane.addComponentListener(new ComponentAdapter() {
            // The scale is the smaller of the width and height ratios, with a floor of 0.1, so the
            // panel keeps its aspect ratio and is centred. For example, with a 600 by 300
            // reference and a 900 by 300 pane, the ratios are 1.5 and 1.0, so the scale is 1.0 and
            // the panel sits at x = 150.
            @Override
            public void componentResized(ComponentEvent event) {
                double ratio = Math.max(Math.min(
                        (double) centeredPane.getWidth() / bounds.width,
                        (double) centeredPane.getHeight() / bounds.height
                ), 0.1f);
                scaleState.setScale(ratio);
                int width = (int) Math.round(ratio * bounds.width);
                int height = (int) Math.round(ratio * bounds.height);
                int x = (centeredPane.getWidth() - width) / 2;
                int y = (centeredPane.getHeight() - height) / 2;
                setBounds(new Rectangle(x, y, width, height));
            }
        });
    }

    /**
     * Creates a clock display bound to an arbitrary application state.
     * @param state the application state
     * @return a clock display bound to the state
     */
    public static ClockDisplay createViewFor(ClockState state) {
        // Builds the display through SwingAccess.getConfined and returns what that call returns.
        return SwingAccess.getConfined(() -> new ClockDisplay(state));
    }

    /**
     * Run after construction and after each T press; it resets every test widget and sets
     * resetStatistics, so the next clockStatistics call clears its samples and the caption shows
     * until two fresh ticks arrive. It also restarts testStartTime, replacing the value keyPressed
     * set just before startTest.
     */
    private void updateTestVisibility() {
        boolean enabled = state.testStarted();

        for (JLabel label : metricLabels) {
            label.setVisible(false);
        }
        unavailableLabel.setVisible(!enabled);
        timePanel.setVisible(!enabled);
        alarmPanel.setVisible(!enabled);
        statusPanel.setVisible(state.alarmIndicatorIsOn() && !enabled);
        testProgress.setVisible(enabled);
        testProgress.setString("CONCURRENCY TEST IN PROGRESS");
        testProgress.setValue(0);
        testProgress.setForeground(UIManager.getColor("ProgressBar.foreground"));
        testReport.setVisible(enabled);
        testReport.setText(" ");
        labelBox.setBackground(enabled ? Color.BLACK : labelBoxColor);
        testStartTime = enabled ? System.currentTimeMillis() : -1L;
        resetStatistics = true;
    }

    /*
     * Method for the blink thread to run — do not call directly
     */
    private void blinkMain() {
        // Each pass reads the edited indexes once, and a negative index means nothing is edited,
        // so the digit turned back on in finally is always the one turned off earlier in the same
        // pass.
        while (true) {
            int currentlyEditedTimeDigit = this.state.currentlyEditedTimeDigit();
            int currentlyEditedAlarmDigit = this.state.currentlyEditedAlarmDigit();

            boolean interrupted = false;
            try {
                if (currentlyEditedTimeDigit >= 0) {
                    SwingUtilities.invokeLater(() ->
                            this.timeDigits[currentlyEditedTimeDigit].setEnabled(false)
                    );
                }
                if (currentlyEditedAlarmDigit >= 0) {
                    SwingUtilities.invokeLater(() ->
                            this.alarmDigits[currentlyEditedAlarmDigit].setEnabled(false)
                    );
                }

                // An interrupt here skips the rest of the off phase: finally turns the digit back
                // on and the second sleep is skipped, so the loop rereads the state at once.
                Thread.sleep(DIGIT_BLINK_CYCLE);
            } catch (InterruptedException ignored) {
                /*
                 * Ignore interrupted exceptions and keep on blinking
                 */
                interrupted = true;
            } finally {
                // Component changes are posted to the event thread, and the on requests are posted
                // after the off requests, so they run after them.
                if (currentlyEditedTimeDigit >= 0) {
                    SwingUtilities.invokeLater(() ->
                            this.timeDigits[currentlyEditedTimeDigit].setEnabled(true)
                    );
                }
                if (currentlyEditedAlarmDigit >= 0) {
                    SwingUtilities.invokeLater(() ->
                            this.alarmDigits[currentlyEditedAlarmDigit].setEnabled(true)
                    );
                }
            }

            // An interrupt during this sleep ends it early, and an interrupt that arrives between
            // sleeps stays pending and makes the next sleep throw at once.
            if (!interrupted) {
                try {
                    Thread.sleep(DIGIT_BLINK_CYCLE);
                } catch (InterruptedException ignored) {
                    /*
                     * Not much to do here
                     */
                }
            }
        }
    }

    /**
     * Detects keypad key presses.
     * @param event the key event
     * */
    @Override
    public void keyPressed(KeyEvent event) {
        // Every editing key interrupts the blink thread before calling the state, so the blink
        // thread restores the digit it turned off and starts a new cycle.
        switch (event.getKeyCode()) {
            case KeyEvent.VK_SHIFT -> {
                /*
                 * Temporarily show current time
                 */
                this.blinkThread.interrupt();
                this.state.setTimePressed();
            }

            // Control and Alt do the same thing; keyReleased pairs them in the same way.
            case KeyEvent.VK_CONTROL, KeyEvent.VK_ALT -> {
                /*
                 * Temporarily show alarm time
                 */
                this.blinkThread.interrupt();
                this.state.setAlarmPressed();
            }

            case KeyEvent.VK_LEFT -> {
                /*
                 *  Move edited digit to the left
                 */
                this.blinkThread.interrupt();
                this.state.leftPressed();
            }

            case KeyEvent.VK_RIGHT -> {
                /*
                 * Move edited digit to the right
                 */
                this.blinkThread.interrupt();
                this.state.rightPressed();
            }

            case KeyEvent.VK_UP -> {
                /*
                 * Increase value of edited digit
                 */
                this.blinkThread.interrupt();
                this.state.upPressed();
            }

            case KeyEvent.VK_DOWN -> {
                /*
                 * Decrease value of edited digit
                 */
                this.blinkThread.interrupt();
                this.state.downPressed();
            }

            case KeyEvent.VK_T -> {
                /*
                 * Toggle concurrency test mode
                 */
                if (this.state.testStarted()) {
                    // Leaving test mode is followed by updateTestVisibility, which sets
                    // testStartTime to -1, so progress updates stop.
                    this.state.leaveTestMode();
                } else {
                    // Set before the test starts, so displayTime() never checks a running test
                    // without it.
                    this.testStartTime = System.currentTimeMillis();
                    // startTest runs after testStartTime is set; the test check in displayTime
                    // measures its one-second grace period from this time.
                    this.state.startTest();
                }

                /*
                 * Go in and out of test mode
                 */
                updateTestVisibility();
            }
        }
    }

    /**
     * Detects keypad key releases.
     * @param event the key event
     * */
    @Override
    public void keyReleased(KeyEvent event) {
        // Only Shift, Control and Alt have release actions, ending the temporary display started
        // in keyPressed.
        switch (event.getKeyCode()) {
            case KeyEvent.VK_SHIFT -> {
                /*
                 * Reset time display to show real time
                 */
                this.state.setTimeReleased();
            }

            case KeyEvent.VK_CONTROL, KeyEvent.VK_ALT -> {
                /*
                 * Reset alarm display to show real time
                 */
                this.state.setAlarmReleased();
            }
        }
    }

    /**
     * Required by KeyListener; all handling uses key codes from press and release events.
     */
    @Override
    public void keyTyped(KeyEvent event) {
        // No action
    }

    /*
     * Used to collect statistics for least-squares linear regression
     */
    private class Sample {
        /**
         * x is wall-clock seconds since START_MILLIS; y is the reported time as seconds since
         * midnight.
         */
        final double x;
        final int y;

        /**
         * An inner class rather than a static one, although it uses nothing from the enclosing
         * instance.
         */
        public Sample(double x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Oldest sample first; only clockStatistics touches it, on the thread that calls displayTime.
     */
    private final List<Sample> samples = new ArrayList<>();

    /*
     * State used for the statistics and the delay check
     */
    private int lastTimeSet = -1;
    /**
     * Written by alarm() and read by clockStatistics, which may run on different threads.
     */
    private volatile long lastAlarmTimestamp = -1L;
    private volatile long lastAlarmDuration;
    /**
     * Wall-clock time of the previous accepted displayTime call, used for the delay check.
     */
    private long lastTimestamp = -1L;
    /**
     * Set on the event thread by updateTestVisibility and cleared by clockStatistics on the
     * caller's thread.
     */
    private volatile boolean resetStatistics = false;

    /**
     * Sample x values count from class loading rather than from the epoch.
     */
    private static final long START_MILLIS = System.currentTimeMillis();

    /**
     * Alerts the user to the current alarm.
     */
    @Override
    public void alarm() {
        // Blinks the indicator off and on twice with three 100 ms sleeps, then sleeps a random 0
        // to 99 ms, so one call takes about 300 to 399 ms. Its start time and duration are kept
        // for the delay check in clockStatistics.
        long alarmStart = lastAlarmTimestamp = System.currentTimeMillis();
        SwingUtilities.invokeLater(() -> statusPanel.setEnabled(false));
        ThreadUtil.sleepUninterruptibly(ALARM_BLIP_CYCLE / 2L);
        SwingUtilities.invokeLater(() -> statusPanel.setEnabled(true));
        ThreadUtil.sleepUninterruptibly(ALARM_BLIP_CYCLE / 2L);
        SwingUtilities.invokeLater(() -> statusPanel.setEnabled(false));
        ThreadUtil.sleepUninterruptibly(ALARM_BLIP_CYCLE / 2L);
        SwingUtilities.invokeLater(() -> statusPanel.setEnabled(true));

        /*
         * Synchronization issues on the duration should be taken into account by the update interval,
         * so the chaos monkey is permitted to meddle here to generate weird sources of randomness
         */
        ThreadUtil.sleepUninterruptibly(ThreadLocalRandom.current().nextLong(ALARM_BLIP_CYCLE / 2L));
        // Stored last, so a reader that sees the new timestamp before this write gets the previous
        // call's duration.
        lastAlarmDuration = System.currentTimeMillis() - alarmStart;
    }

    /**
     * <p>Tracks time samples and returns statistics for the clock.</p>
     * @param time the reported time
     * @return array with clock rate, update interval and number of decimals,
     * or null if insufficient data collected
     */
    private double[] clockStatistics(int time) {
        /*
         * Track total seconds since midnight
         */
        int hours = time / 10000;
        // time is packed as HHMMSS, so 123456 gives 12 hours, 34 minutes and 56 seconds, that is
        // 45,296 seconds since midnight.
        int minutes = (time / 100) % 100;
        int seconds = time % 100 + minutes * 60 + hours * 60 * 60;

        /*
         * Check if there is a gap between the last reported seconds and
         * the current seconds. Assume that a clock restart was performed.
         */
        if ((seconds != this.lastTimeSet && seconds != this.lastTimeSet + 1)
                || this.resetStatistics) {
            // Only the same second or the next one continues the series; the first call
            // (lastTimeSet is -1), a skipped second such as 45,294 followed by 45,296, the wrap
            // from 86,399 to 0, or a pending reset clears the samples and returns null.
            this.samples.clear();
            this.resetStatistics = false;
            this.lastTimeSet = seconds;
            return null;
        }

        /*
         * Warn if this call was severely delayed by an alarm() in between
         */
        this.lastTimeSet = seconds;
        // A repeated second is accepted as well and adds another sample with the same y.
        long currentTimeMillis = System.currentTimeMillis();
        if (this.lastTimestamp > 0) {
            long elapsed = currentTimeMillis - this.lastTimestamp;
            long lastAlarmTimestamp = this.lastAlarmTimestamp;

            // Warns only when more than 1200 ms passed since the previous accepted call and an
            // alarm started at or after that call.
            if (elapsed > ALARM_BLIP_CYCLE * 6L && lastAlarmTimestamp >= this.lastTimestamp) {
                long lastAlarmDuration = this.lastAlarmDuration;

                System.err.println("** WARNING: your call to AlarmClock.displayTime() was severely delayed");
                System.err.println("   (" + elapsed + " ms after the last call). AlarmClock.alarm() was called between,");
                System.err.println("   and that likely has something to do with it:\n");
                System.err.println("      displayTime() was called at time         t");
                System.err.println("      alarm()       was called at time         t + "
                        + (lastAlarmTimestamp - this.lastTimestamp) + ", took " + lastAlarmDuration + " ms to run");
                System.err.println("      displayTime() was called again at time   t + " + elapsed + "\n");

                System.err.println("   It seems that your clock drift calculation did not compensate for");
                System.err.println("   the " + lastAlarmDuration + " ms execution time of alarm(). You can probably see the clock");
                System.err.println("   rate and/or update interval change too (temporarily).\n");

                System.err.println("** HINT: look at the loop where you compensate for clock drift, and locate");
                System.err.println("   the calls to displayTime() and alarm(). It is possible that your loop");
                System.err.println("   calls a monitor method, which in turn calls these methods.\n");
                System.err.println("   1. Consider the order between the calls: is displayTime() called before");
                System.err.println("      alarm(), or the other way around? Can this order explain the problem?");
                System.err.println("      (Think about what happens when alarm() takes long time to run.)\n");
                System.err.println("   2. Review the loop where you compensate for clock drift. Think about the");
                System.err.println("      case when alarm() is called the first time, taking about 300-400 ms");
                System.err.println("      to run. Will the next Thread.sleep() call be correspondingly shorter?");
                System.err.println("      If not, then the clock rate will be affected in precisely this way.");
            }
        }
        this.lastTimestamp = currentTimeMillis;
        // The new sample is added before the minimum check, so the second accepted call after a
        // restart is the first to return statistics.
        this.samples.add(new Sample((currentTimeMillis - START_MILLIS) / 1000.0d, seconds));
        if (this.samples.size() < MIN_SAMPLES) {
            return null;
        }
        // After the add, the list holds at most 11, so one removal brings it back to the ten
        // newest samples.
        if (this.samples.size() > MAX_SAMPLES) {
            this.samples.remove(0);
        }

        /*
         * Compute sums for least-squares linear regression
         */
        int size = this.samples.size();
        // The rate is the least-squares slope of y on x: (n*Sxy - Sx*Sy) / (n*Sxx - Sx^2). For
        // samples x = 0, 1, 2 and y = 10, 11, 12: (3*35 - 3*33) / (3*5 - 9) = 6 / 6 = 1.0 clock
        // seconds per real second.
        double sum = this.samples.stream().mapToDouble(sample -> sample.x).sum();
        double sumOfSquares = this.samples.stream()
                .mapToDouble(sample -> sample.x * sample.x)
                .sum();
        double sumOfY = this.samples.stream()
                .mapToDouble(sample -> sample.y)
                .sum();
        double rate = (size * this.samples.stream()
                .mapToDouble(sample -> sample.x * sample.y)
                .sum() - sum * sumOfY) / (size * sumOfSquares - sum * sum);

        // The interval is the slope of x against the sample index, which is the average real time
        // between accepted calls. For x = 0, 1, 2: (3*5 - 3*3) / (3*5 - 9) = 1.0 s. The index sums
        // make the denominator positive whenever there are at least two samples.
        double indexSum = IntStream.range(0, size).sum();
        double indexSquareSum = IntStream.range(0, size)
                .mapToDouble(index -> index * index)
                .sum();
        double interval = (size * IntStream.range(0, size)
                .mapToDouble(index -> index * this.samples.get(index).x)
                .sum() - indexSum * sum) / (size * indexSquareSum - indexSum * indexSum);

        // The value is stored as a double in the result array; displayTime casts it back to an
        // int.
        int decimals = Math.min(MAX_DECIMALS, this.samples.size() - 1);
        return new double[] {rate, interval, decimals};
    }

    /**
     * Updates the test progress bar.
     * @param inconsistent whether the updater was called in case of an inconsistent event
     */
    private void updateTestProgress(boolean inconsistent) {
        // Runs every 100 ms from the timer with false, and from displayTime's posted call with
        // true. A negative start time means no test is in progress, and terminateTest sets that,
        // so each test ends only once.
        if (this.testStartTime < 0) {
            return;
        }
        // Capped at 30,000 ms, so the pass check below fires on the first update at or past the
        // end.
        int progress = (int) Math.min(System.currentTimeMillis() - this.testStartTime,
                STRESS_TEST_SECONDS * 1000L);

        this.testProgress.setValue(progress);
        this.testProgress.repaint();

        long currentTimeMillis = System.currentTimeMillis();
        long testElapsed = currentTimeMillis - this.testStartTime;
        long sinceTick = currentTimeMillis - this.lastTickDuringTest;

        // Checks run in order: a reported inconsistency fails the test first, then a tick gap of
        // 2000 ms once the test is at least 2000 ms old, and only then a full bar counts as
        // passed.
        if (inconsistent) {
            terminateTest("FAILED: INCONSISTENCY DETECTED", FAIL_COLOR);
        } else if (testElapsed >= 2000L && sinceTick >= 2000L) {
            terminateTest("FAILED: CLOCK NOT TICKING", FAIL_COLOR);
        } else if (progress >= STRESS_TEST_SECONDS * 1000) {
            terminateTest("PASSED: NO ERRORS DETECTED", PASS_COLOR);
        }
    }

    /**
     * Only runs on the event thread, from updateTestProgress; it fills the bar, colours it, tells
     * the state to stop the test, and then shows the state's event count with grouped digits.
     */
    private void terminateTest(String message, Color color) {
        this.testProgress.setString(message);
        this.testProgress.setValue(this.testProgress.getMaximum());
        this.testProgress.setForeground(color);
        this.state.terminateTest();
        this.testStartTime = -1L;

        this.testReport.setText(String.format(Locale.US,
                "%,d UserInput events processed by application\n",
                this.state.getTestCount()));
    }

    /**
     * Displays time of day.
     * @param hours hours elapsed since midnight (0–23)
     * @param minutes minutes elapsed since last hour (0–59)
     * @param seconds seconds elapsed since last minute (0–59)
     * */
    @Override
    public void displayTime(int hours, int minutes, int seconds) {
        // Packs the time as HHMMSS, so 12:34:56 becomes 123456, the same form that clockStatistics
        // unpacks and the test check compares.
        int time = hours * 10_000 + minutes * 100 + seconds;
        // Outside test mode, each call updates the display and statistics. While a test is
        // started, only calls the state reports as running are checked, and all other calls are
        // ignored.
        if (!this.state.testStarted()) {
            /*
             * Visualize given time
             */
            this.state.setTimeValue(time);
            // Wakes the blink thread so an edited digit is shown with its new value at once.
            this.blinkThread.interrupt();

            /*
             * Update metrics label
             */
            double[] statistics = clockStatistics(time);

            // Statistics are computed on the calling thread and applied on the event thread;
            // visibility checks testStarted again there, so a test started in between keeps the
            // labels hidden.
            SwingUtilities.invokeLater(() -> {
                for (JLabel label : this.metricLabels) {
                    label.setVisible(statistics != null && !this.state.testStarted());
                }
                this.unavailableLabel.setVisible(statistics == null && !this.state.testStarted());

                if (statistics != null) {
                    int decimals = (int) statistics[2];
                    // Pads with dashes to three decimal places: with one decimal the format is "
                    // %.1f--", so 1.0 prints " 1.0--", as wide as " 1.000".
                    String format = " %." + decimals + "f" + "-".repeat(MAX_DECIMALS - decimals);
                    this.rateLabel.setText(String.format(Locale.US, format, statistics[0]));
                    this.intervalLabel.setText(String.format(Locale.US, format, statistics[1]));
                }
            });

            /*
             * The chaos monkey presides over this method,
             * so add a short delay that amplifies any synchronization issues
             */
            try {
                // Sleeps a random 0 to 29 ms inside the caller's tick.
                Thread.sleep(ThreadLocalRandom.current().nextLong(30L));
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag, which catching the exception cleared, so the
                // calling thread can still see the interrupt.
                Thread.currentThread().interrupt();
            }
        } else if (this.state.testRunning()) {
            /*
             * Make sure the application reports only the expected test times
             */
            if ((this.lastTickDuringTest = System.currentTimeMillis()) - this.testStartTime >= 1000L
                    && time != 0 && time != 1 && time != 12_34_56 && time != 12_34_57) {
                // The first second of a test is a grace period; after that, any time other than
                // 00:00:00, 00:00:01, 12:34:56 or 12:34:57 ends the test through a posted call.
                // lastTickDuringTest is updated before the comparison, so every call counts as a
                // tick.
                SwingUtilities.invokeLater(() -> updateTestProgress(true));

                System.err.printf("ERROR: inconsistent time %02d:%02d:%02d reported by application" +
                                " (expected one of 00:00:00, 00:00:01, 12:34:56, 12:34:57)\n",
                        hours, minutes, seconds);
            }
        }
    }

    /**
     * Turns the alarm indicator on or off.
     * @param alarmOn <code>true</code> if the indicator is to be turned on,
     *                <code>false</code> if the indicator is to be turned off
     */
    @Override
    public void setAlarmIndicator(boolean alarmOn) {
        // Only forwards to the state; the status panel follows through the listener registered in
        // the constructor.
        this.state.setAlarmStatus(alarmOn);
    }
}
