/*
 * Derives a compass heading from accelerometer and magnetometer events and reports a running
 * average to a HeadingListener. start registers for both sensors and stop unregisters them. In
 * between, onSensorChanged keeps the newest reading of each kind and turns a complete pair into an
 * azimuth. The azimuth joins a window of recent headings, and the window's mean goes to the
 * listener with the last reported accuracy.
 */
package app.firmware;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

public class HeadingSensor implements SensorEventListener {
    /**
     * Window of recent headings in degrees, oldest first, each in the range -180 to 180.
     */
    private final ArrayList<Double> headings = new ArrayList<Double>();
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    private HeadingListener listener;
    /**
     * Latest value from onAccuracyChanged; high accuracy is assumed until the platform reports
     * one.
     */
    private int accuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

    private float[] gravity = null;
    private float[] geomagnetic = null;

    /**
     * With a null activity nothing is set up, so start and stop do nothing.
     */
    public HeadingSensor(Activity activity, HeadingListener listener) {
        if ( activity != null ) {
            this.listener = listener;

            this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    public void start() {
        if ( sensorManager != null ) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if ( sensorManager != null ) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the first three axis values are copied, into a new array each time, so the stored
        // reading does not depend on the event's own array.
        if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
            gravity = new float[3];
            System.arraycopy(event.values, 0, gravity, 0, 3);
        } else if ( event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ) {
            geomagnetic = new float[3];
            System.arraycopy(event.values, 0, geomagnetic, 0, 3);
        }

        if ( (gravity != null) && (geomagnetic != null) ) {
            double heading;

            float[] rotation = new float[9];
            // If no rotation matrix can be built, both readings are kept and the next event
            // retries with whichever one is refreshed.
            boolean success = SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic);

            if ( success ) {
                float[] orientation = new float[3];

                SensorManager.getOrientation(rotation, orientation);

                // The azimuth comes back in radians, so toDegrees gives a value from -180 to 180.
                heading = Math.toDegrees(orientation[0]);
                headings.add(heading);

                // Drops the oldest samples so the average covers at most the latest twenty
                // readings.
                while ( headings.size() > 20 ) {
                    headings.remove(0);
                }

                if ( headings.size() > 0 ) {
                    // the samples straddle the -180/180 boundary, so shift negative headings before averaging
                    boolean goodDeviation = false;

                    for ( Double compare : headings ) {
                        if ( Math.abs(heading - compare) > 180 ) {
                            goodDeviation = true;
                            break;
                        }
                    }

                    // Example: samples 170 and -170 differ by 340, so -170 becomes 190 and the
                    // mean is 180 rather than 0. The int cast then truncates toward zero.
                    double sum = 0.0;
                    for ( Double dubble : headings ) {
                        if ( (goodDeviation) && (dubble < 0) ) {
                            dubble += 360.0;
                        }

                        sum += dubble;
                    }

                    sum /= headings.size();
                    int roundHeading = (int)sum;

                    listener.onHeadingChanged(roundHeading, accuracy);
                }

                // Clearing both forces a fresh pair of readings before the next heading is
                // computed.
                geomagnetic = null;
                gravity = null;
            }
        }
    }
}
