/*
 * Lets the user adjust a time held in a Calendar, in steps of one hour, fifteen minutes or twelve
 * hours. It shows the result as a full time plus separate hour, minute and AM/PM fields. Every
 * step changes the calendar field and then calls updateDisplay, so the text always follows the
 * calendar. OK publishes the calendar to the parent fragment manager; Cancel publishes nothing.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldelio.eng.polarafieldservice.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeSelectDialog extends DialogFragment
{
    Calendar calendar;
    SimpleDateFormat timeFormat;
    TextView timeText;
    ImageButton hoursUpButton;
    ImageButton hoursDownButton;
    TextView hoursText;
    ImageButton minutesUpButton;
    ImageButton minutesDownButton;
    TextView minutesText;
    Button amPmButton;

    /**
     * Calendar.add carries into the date, so 11:30 PM plus one hour becomes 12:30 AM on the next
     * day.
     */
    private void addHour(View v)
    {
        calendar.add(Calendar.HOUR,1);
        updateDisplay();
    }

    /**
     * Steps by fifteen minutes from the current minute without rounding, so 10:50 becomes 11:05.
     */
    private void addMinutes(View v)
    {
        calendar.add(Calendar.MINUTE,15);
        updateDisplay();
    }

    /**
     * Switches AM and PM by adding twelve hours, which also moves the date forward: 3:00 PM
     * becomes 3:00 AM on the next day.
     */
    private void addTwelveHours(View v)
    {
        calendar.add(Calendar.HOUR,12);
        updateDisplay();
    }

    private void onPositiveClick(DialogInterface dialog, int which)
    {
        publishResult(calendar);
    }

    public static TimeSelectDialog newInstance(int titleRes, Calendar calendar)
    {
        Bundle args = new Bundle();
        args.putSerializable("titleRes", titleRes);
        args.putSerializable("calendar", calendar);
        TimeSelectDialog fragment = new TimeSelectDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The calendar goes into the bundle as a Serializable under the time-select key, and the
     * parent's listener must use the same request and value keys.
     */
    private void publishResult(Calendar calendar)
    {
        FragmentManager fragmentManager = getParentFragmentManager();
        Bundle result = new Bundle();
        result.putSerializable("com.weldelio.eng.fieldserviceforinavigator.timeSelectCalendar.calendar", calendar);
        fragmentManager.setFragmentResult("com" +
                ".weldelio.eng.fieldserviceforinavigator.timeSelectCalendar",result);
    }

    private void subtractHour(View v)
    {
        calendar.add(Calendar.HOUR,-1);
        updateDisplay();
    }

    private void subtractMinutes(View v)
    {
        calendar.add(Calendar.MINUTE,-15);
        updateDisplay();
    }

    /**
     * The hour field uses the "h" pattern, giving 1 to 12. The minutes are zero-padded to two
     * digits, so 5 shows as "05". The AM/PM button shows a localized label chosen from the
     * calendar's AM_PM field.
     */
    private void updateDisplay()
    {
        timeText.setText(timeFormat.format(calendar.getTime()));
        hoursText.setText(new SimpleDateFormat("h", Locale.US).format(calendar.getTime()));
        minutesText.setText(String.format(Locale.US,"%02d",calendar.get(Calendar.MINUTE)));

        boolean isPM = (calendar.get(Calendar.AM_PM) == Calendar.PM);
        amPmButton.setText((isPM) ? R.string.pm : R.string.am);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Defaults to an empty title and the current time, which are used only when no arguments
        // were given.
        int titleRes = R.string.empty;
        timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
        calendar = Calendar.getInstance();

        Bundle args = getArguments();
        if(args != null)
        {
            titleRes = (int)args.getSerializable("titleRes");
            calendar = (Calendar)args.getSerializable("calendar");
        }

        View view = View.inflate(getContext(),R.layout.dialog_time_select,null);
        timeText = (TextView)view.findViewById(R.id.text_time);
        hoursUpButton = (ImageButton)view.findViewById(R.id.button_hours_up);
        hoursDownButton = (ImageButton)view.findViewById(R.id.button_hours_down);
        hoursText = (TextView)view.findViewById(R.id.text_hours);
        minutesUpButton = (ImageButton)view.findViewById(R.id.button_minutes_up);
        minutesDownButton = (ImageButton)view.findViewById(R.id.button_minutes_down);
        minutesText = (TextView)view.findViewById(R.id.text_minutes);
        amPmButton = (Button)view.findViewById(R.id.button_am_pm);

        // Filling the display before attaching the listeners means the dialog opens showing the
        // time it was given.
        updateDisplay();
        hoursUpButton.setOnClickListener((v) -> this.subtractHour(v));
        hoursDownButton.setOnClickListener((v) -> this.addHour(v));
        minutesUpButton.setOnClickListener((v) -> this.subtractMinutes(v));
        minutesDownButton.setOnClickListener((v) -> this.addMinutes(v));
        amPmButton.setOnClickListener((v) -> this.addTwelveHours(v));

        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(titleRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                {
                    this.onPositiveClick(dialog, which);
                })
                .setNeutralButton(android.R.string.cancel,null)
                .create();
    }
}
