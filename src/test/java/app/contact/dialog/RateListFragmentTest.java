package app.contact.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.RecordsTestSupport;
import app.util.PhoneUtils;

import com.brarotec.android.R;
import com.brarotec.android.activities.GenericActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RateListFragmentTest {

    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void countryRatesAreTheEnginesAnswerAndBackReturnsToTheCountries() {
        RecordsTestSupport.startSignedIn("rates@example.com");
        GenericActivity activity = RecordsTestSupport.openFromDrawer(R.id.nav_rate);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        final RecyclerView.Adapter countries = list.getAdapter();

        int uk = 0;
        PhoneUtils.Country[] all = PhoneUtils.getCountryList();
        while (all[uk].code != 44)
            uk++;
        row(list, uk).performClick();
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() instanceof RateListFragment.RateAdapter;
            }
        });

        // The engine's table under +44: the fixed line and the mobile destinations.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(all[uk].name + " Rates", ((TextView) activity.findViewById(R.id.country)).getText().toString());
        assertEquals("United Kingdom", text(row(list, 0), R.id.country_name));
        assertEquals("2.0 cents/min", text(row(list, 0), R.id.country_rate));
        assertEquals("United Kingdom Mobile", text(row(list, 1), R.id.country_name));
        assertEquals("6.0 cents/min", text(row(list, 1), R.id.country_rate));

        activity.onBackPressed();
        assertEquals(countries, list.getAdapter());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Opens the country's rates from the country list and waits for the engine's answer. */
    private static void openCountry(final RecyclerView list, int code) {
        row(list, PhoneUtils.getCountryIndexByCode(code)).performClick();
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() instanceof RateListFragment.RateAdapter;
            }
        });
    }

    @Test
    public void countryWithoutRatesShowsNoneAndNotThePreviousCountrys() {
        RecordsTestSupport.startSignedIn("norates@example.com");
        GenericActivity activity = RecordsTestSupport.openFromDrawer(R.id.nav_rate);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        openCountry(list, 1);
        assertEquals("USA & Canada (Anywhere)", text(row(list, 0), R.id.country_name));

        activity.onBackPressed();
        openCountry(list, 33);
        assertEquals("France Rates", ((TextView) activity.findViewById(R.id.country)).getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
