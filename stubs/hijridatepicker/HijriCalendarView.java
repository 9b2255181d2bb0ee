package hijridatepicker;

/**
 * Stand-in for the Hijri date picker library's calendar view: only the listener type that
 * AddTask implements.
 */
public class HijriCalendarView {

    public interface OnDateSetListener {
        /**
         * Called with the picked Hijri date; month runs 1..12.
         */
        void onDateSet(int year, int month, int dayOfMonth);
    }
}
