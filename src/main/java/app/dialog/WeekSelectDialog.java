/*
 * Lets the user choose a recurring date rule from three spinners (week, day and month) and shows
 * the dates it falls on in this year and the next two. newInstance stores the title and starting
 * selection. onCreateDialog turns the 1-based week and month into spinner positions, applies those
 * that are in range, attaches one listener to all three spinners and draws the summary. Each
 * spinner change reruns updateSummary, and OK publishes week and month back as 1-based values and
 * the day as its raw position.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.model.ByteUtils;

import com.weldelio.eng.polarafieldservice.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class WeekSelectDialog extends DialogFragment {

    public static final String TAG = WeekSelectDialog.class.getSimpleName();

    private TextView summaryView;

    private AppCompatSpinner weekSpinner;
    private AppCompatSpinner daySpinner;
    private AppCompatSpinner monthSpinner;

    /**
     * Shared by all three spinners. Any change, including a selection callback that arrives after
     * setup, rebuilds the summary text.
     */
    private final AdapterView.OnItemSelectedListener itemSelectedListener =
            new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    updateSummary();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    updateSummary();
                }
            };

    private void onConfirmClicked(DialogInterface dialog, int which) {
        // Adds 1 to week and month to undo the shift made in onCreateDialog, so the third week
        // position (2) is sent as 3. Day is sent as its raw position.
        sendResult(weekSpinner.getSelectedItemPosition() + 1,daySpinner.getSelectedItemPosition(),monthSpinner.getSelectedItemPosition() + 1);
    }

    public static WeekSelectDialog newInstance(int titleResource, int selectedWeek, int selectedDay, int selectedMonth) {

        Bundle args = new Bundle();
        args.putInt("ARG_TITLE_RESOURCE", titleResource);
        args.putInt("ARG_WEEK", selectedWeek);
        args.putInt("ARG_DAY", selectedDay);
        args.putInt("ARG_MONTH", selectedMonth);
        WeekSelectDialog f = new WeekSelectDialog();
        f.setArguments(args);
        return f;
    }

    private void sendResult(int selectedWeek, int selectedDay, int selectedMonth) {
        FragmentManager fm = getParentFragmentManager();
        Bundle result = new Bundle();
        result.putInt("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.week", selectedWeek);
        result.putInt("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.day", selectedDay);
        result.putInt("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect.month", selectedMonth);
        fm.setFragmentResult("com.weldelio.eng.fieldserviceforinavigator.calendarWeekSelect",
                result);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleResource;
        int selectedWeek;
        int selectedDay;
        int selectedMonth;
        Bundle args = getArguments();
        if (args != null) {
            titleResource = args.getInt("ARG_TITLE_RESOURCE");
            selectedWeek = args.getInt("ARG_WEEK");
            selectedDay = args.getInt("ARG_DAY");
            selectedMonth = args.getInt("ARG_MONTH");
        } else {
            // Without arguments there is no title or starting selection, so the base dialog is
            // returned and the spinners are never set up.
            return super.onCreateDialog(savedInstanceState);
        }
        // Week and month arrive 1-based, so month 12 becomes position 11. A value of 0 stays 0,
        // and a negative value stays negative and is then skipped by the range checks below.
        if(selectedWeek > 0){
            selectedWeek--;
        }
        if(selectedMonth > 0){
            selectedMonth--;
        }

        @SuppressLint("InflateParams")
        View titleView = View.inflate(getContext(),
                R.layout.dialog_calendar_week_select, null);
        weekSpinner = titleView.findViewById(R.id.spinner_week);
        daySpinner = titleView.findViewById(R.id.spinner_day);
        monthSpinner = titleView.findViewById(R.id.spinner_month);
        summaryView = titleView.findViewById(R.id.text_summary);

        // A position outside the spinner's entries is ignored and the layout's default selection
        // is kept.
        if (selectedWeek >= 0 && selectedWeek < weekSpinner.getCount()) {
            weekSpinner.setSelection(selectedWeek);
        }
        if (selectedDay >= 0 && selectedDay < daySpinner.getCount()) {
            daySpinner.setSelection(selectedDay);
        }
        if (selectedMonth >= 0 && selectedMonth < monthSpinner.getCount()) {
            monthSpinner.setSelection(selectedMonth);
        }
        // Listeners are attached after the initial setSelection calls, and updateSummary is called
        // directly so the summary is correct before any callback arrives.
        weekSpinner.setOnItemSelectedListener(itemSelectedListener);
        daySpinner.setOnItemSelectedListener(itemSelectedListener);
        monthSpinner.setOnItemSelectedListener(itemSelectedListener);
        updateSummary();

        return new AlertDialog.Builder(getActivity())
                .setView(titleView)
                .setTitle(titleResource)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirmClicked(dialog,which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Asks ByteUtils.getDayOfMonth for the day of the month matching the selected month, day
     * position and week in each of three consecutive years, starting with the current one. It
     * formats each date with the device's date format.
     */
    void updateSummary() {
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        // Month and week are turned back into 1-based values for getDayOfMonth. The
        // GregorianCalendar calls below subtract 1 again because Calendar months are 0-based, so
        // position 0 means January.
        int month = monthSpinner.getSelectedItemPosition() + 1;
        int day = daySpinner.getSelectedItemPosition();
        int week = weekSpinner.getSelectedItemPosition() + 1;
        int curDay = ByteUtils.getDayOfMonth(currentYear,month,day,week);

        // matching date in the current year
        Date firstYear = new GregorianCalendar(currentYear, month -1, curDay).getTime();
        String firstDate = dateFormat.format(firstYear);

        // matching date in the next year
        int secondYear = currentYear +1;
        curDay = ByteUtils.getDayOfMonth(secondYear,month,day,week);
        Date secondDate = new GregorianCalendar(currentYear +1, month -1, curDay).getTime();
        String secondDateString = dateFormat.format(secondDate);

        // matching date in the year after
        int thirdYear = secondYear + 1;
        curDay = ByteUtils.getDayOfMonth(thirdYear,month,day,week);
        Date thirdDate = new GregorianCalendar(secondYear + 1, month -1, curDay).getTime();
        String thirdDateString = dateFormat.format(thirdDate);

        // The three dates appear as "[ first | second | third ]", in year order.
        summaryView.setText("[ " + firstDate + " | " + secondDateString + " | " + thirdDateString + " ]");
    }
}
