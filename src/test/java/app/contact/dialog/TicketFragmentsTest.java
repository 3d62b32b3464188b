package app.contact.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.RecordsTestSupport;
import app.session.SettingsStore;

import com.brarotec.android.R;
import com.brarotec.android.activities.GenericActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class TicketFragmentsTest {

    private Engine.Account account;

    @Before
    public void setUp() {
        RecordsTestSupport.startSignedIn("help@example.com");
        account = Engine.get().account("help@example.com");
    }

    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Help in the drawer, once the ticket list (and its topics) has arrived. */
    private GenericActivity openTicketList() {
        GenericActivity list = RecordsTestSupport.openFromDrawer(R.id.nav_help);
        final TicketListFragment fragment = RecordsTestSupport.fragment(list, TicketListFragment.class);
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !fragment.firstLoad;
            }
        });
        return list;
    }

    private GenericActivity submitNewTicket(String subject, String body) {
        GenericActivity list = openTicketList();
        list.findViewById(R.id.fab).performClick();
        GenericActivity form = RecordsTestSupport.open(shadowOf(list).getNextStartedActivity());
        ((Spinner) form.findViewById(R.id.spinner)).setSelection(1);
        ((EditText) form.findViewById(R.id.subject)).setText(subject);
        ((EditText) form.findViewById(R.id.body)).setText(body);
        form.findViewById(R.id.button_send).performClick();
        return form;
    }

    @Test
    public void newTicketIsListedItsReplyShowsAndClosingLocksIt() {
        final GenericActivity form = submitNewTicket("Calls drop", "My calls drop after a minute.");
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
        assertEquals(1, account.tickets.size());
        final Engine.Ticket ticket = account.tickets.get(0);
        assertEquals(2, ticket.topic);

        GenericActivity list = openTicketList();
        RecyclerView tickets = (RecyclerView) list.findViewById(R.id.recyclerview);
        assertEquals(1, tickets.getAdapter().getItemCount());
        View item = row(tickets, 0);
        assertEquals("Calls drop", ((TextView) item.findViewById(R.id.subject)).getText().toString());
        assertEquals("Open", ((TextView) item.findViewById(R.id.status)).getText().toString());

        item.performClick();
        GenericActivity detail = RecordsTestSupport.open(shadowOf(list).getNextStartedActivity());
        final TicketDetailFragment fragment = RecordsTestSupport.fragment(detail, TicketDetailFragment.class);
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.adapter != null;
            }
        });
        // The thread and the reply box under it.
        assertEquals(2, fragment.adapter.getItemCount());
        View footer = row(fragment.ticketList, 1);
        ((EditText) footer.findViewById(R.id.editText)).setText("Any news on this?");
        footer.findViewById(R.id.button_send).performClick();
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.adapter.threadCount == 2;
            }
        });
        assertEquals("Any news on this?", ticket.threads.get(1).body);
        assertEquals("Any news on this?", fragment.ticket.threads[1].body);

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.lock_status));
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.ticket.closed;
            }
        });
        assertTrue(ticket.closed);
        // No reply box on a closed ticket.
        assertEquals(2, fragment.adapter.getItemCount());
    }

    @Test
    public void longTicketKeepsItsExpandControlAfterScrolling() {
        final GenericActivity form = submitNewTicket("Calls drop", "My calls drop after a minute.");
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
        StringBuilder longAnswer = new StringBuilder();
        for (int i = 0; i < 60; i++)
            longAnswer.append("Line ").append(i).append('\n');
        for (int i = 0; i < 8; i++)
            Engine.get().answerTicket(account.tickets.get(0).id, i < 6 ? "Answer " + i : longAnswer.toString());

        GenericActivity list = openTicketList();
        row((RecyclerView) list.findViewById(R.id.recyclerview), 0).performClick();
        GenericActivity detail = RecordsTestSupport.open(shadowOf(list).getNextStartedActivity());
        final TicketDetailFragment fragment = RecordsTestSupport.fragment(detail, TicketDetailFragment.class);
        RecordsTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return fragment.adapter != null;
            }
        });
        // 9 threads: the first and last two shown, 6 hidden behind the expand control.
        row(fragment.ticketList, 8);
        for (int dy : new int[] {-50, 50, -50}) {
            for (int i = 0; i < 100; i++)
                fragment.ticketList.scrollBy(0, dy);
        }
        TextView expand = (TextView) fragment.ticketList.findViewById(R.id.button1);
        assertEquals("6", expand.getText().toString());
        expand.performClick();
        assertFalse(fragment.adapter.collapsed);
    }

    @Test
    public void tooShortSubjectIsRefused() {
        GenericActivity form = submitNewTicket("Help", "My calls drop after a minute.");
        RecordsTestSupport.idle();
        assertEquals("Subject too short", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertTrue(account.tickets.isEmpty());
    }
}
