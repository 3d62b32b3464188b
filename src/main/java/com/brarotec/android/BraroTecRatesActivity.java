/*
 * Shows call rates for a set of phone numbers, either decoded from rate bytes passed in the intent
 * or fetched for a comma-separated number list. onCreate styles the footnote stars and reads the
 * extras. Passed-in bytes go straight to buildRateRows. A number list is cleaned and filtered into
 * selectedNumbers, then requested through CallSettingsHelper.getRates with a RatesHandler. That
 * handler later feeds the answer, together with selectedNumbers, into buildRateRows, which decodes
 * one 8-byte block per number and adds one inflated row per non-empty block. onDestroy clears the
 * handler field, and RatesHandler checks that field, so an answer arriving after destruction is
 * dropped.
 */
package com.brarotec.android;

import android.content.ContentValues;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.PhoneUtils;

import java.util.Vector;

public class BraroTecRatesActivity extends BraroTecBaseUiActivity {

    // intent extras
    final public static String EXTRA_RATES        = "rates";
    final public static String EXTRA_NUMBERS      = "numbers";
    final public static String EXTRA_NUMBERS_CSV  = "numberscsv";
    final public static int REQUEST_FLAG = 1;

    private Handler handler = null;
    long[] selectedNumbers = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setScreenId(13);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
        setContentView(R.layout.rates);

        // Initialize the handler
        handler = new RatesHandler(this, (byte) 0);

        // set the font for '*'s '**'s
        TextView tv = (TextView) findViewById(R.id.footnote);
        CharSequence srcText = tv.getText();
        SpannableString sb = null;
        if (srcText instanceof SpannableString) {
            sb = (SpannableString)srcText;
        }
        else {
            sb = new SpannableString(srcText.toString());
        }
        // indexOf returns the first match, so if the first '*' starts a '**' both spans cover the
        // same characters; a missing star gives -1 and its span is skipped.
        int index  = srcText.toString().indexOf("*");
        int index2 = srcText.toString().indexOf("**");
        if (index >= 0)
            sb.setSpan(new TextAppearanceSpan(this, R.style.stdBraroTecTextAppearance), index, index+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (index2 >= 0)
            sb.setSpan(new TextAppearanceSpan(this, R.style.stdBraroTecTextAppearance), index2, index2+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(sb);

        // get the intent parameters
        Bundle extras = getIntent().getExtras();
        byte[]          rateBytes  = null;
        long[]          numbers    = null;
        String          numbersCsv = null;
        if (extras != null) {
            try {
                // A wrong value type under one key ends the try early, leaving that and the later
                // extras null.
                rateBytes = extras.getByteArray(EXTRA_RATES);
                numbers = extras.getLongArray(EXTRA_NUMBERS);
                numbersCsv = extras.getString(EXTRA_NUMBERS_CSV);
            } catch (Exception e) {}
        }

        // The screen closes only when there are neither rate bytes nor a non-empty number list. A
        // non-empty number list wins over passed-in rate bytes.
        if (rateBytes == null && (numbersCsv == null || numbersCsv.length() == 0)) {
            finish();
        } else {
            // Get a handle to the progress bar
            ProgressBar pb = (ProgressBar) findViewById(R.id.progressspinner);

            // If we need to fetch the rates
            if (numbersCsv != null && numbersCsv.length() > 0) {
                // update the progress bar
                pb.setProgress(50);

                // Validate the numbers
                String[] sNumbers = numbersCsv.split(",");
                Vector<Long> vNumbers = new Vector<Long>();
                boolean freeNumbersPresent = false;
                // Entries without digits are skipped. The app's own (free) numbers only set
                // freeNumbersPresent and are never fetched.
                for (int i=0; i < sNumbers.length; i++) {
                    // Each CSV entry is cleaned first, so entries that clean to an empty string
                    // are dropped before any other test.
                    String number = PhoneUtils.cleanNumber(sNumbers[i], false, true);
                    if (number.length() == 0)
                        continue;
                    if (PhoneUtils.isBraroTecNumber(number)) {
                        freeNumbersPresent = true;
                        continue;
                    }
                    // At most 15 numbers are collected; once the limit is reached later entries
                    // are still scanned, but only to set freeNumbersPresent.
                    if (vNumbers.size() < 15) {
                        long l = AppUtils.toNumberId(number);
                        // Numbers below 999999 are dropped.
                        if (l >= 999999L)
                            vNumbers.add(l);
                    }
                }
                if (vNumbers.size() == 0) {
                    pb.setProgress(100);
                    pb.setVisibility(View.GONE);
                    TextView tv2 = (TextView) findViewById(R.id.rate_status);
                    tv2.setText("Please select valid numbers for which you would like to fetch the rates");
                    // When free numbers were seen, this second setText replaces the generic
                    // message.
                    if (freeNumbersPresent)
                        tv2.setText("Calls to BraroTec Numbers i.e. +87xxxxxxxx and +88xxxxxxxx are always free.");
                } else {
                    if (freeNumbersPresent) {
                        Toast.makeText(this, "Please note, calls to BraroTec Numbers i.e. +87xxxxxxxx and +88xxxxxxxx are always free and have been excluded from the list", Toast.LENGTH_LONG).show();
                    }
                    // copy the numbers into an array
                    selectedNumbers = new long[vNumbers.size()];
                    for (int i=0; i < selectedNumbers.length; i++)
                        selectedNumbers[i] = vNumbers.elementAt(i) ;
                    // request the rates
                    CallSettingsHelper.getRates(selectedNumbers, handler);
                }
            } else {
                // update the progress bar
                pb.setProgress(100);
                pb.setVisibility(View.GONE);
                LinearLayout ll = (LinearLayout) findViewById(R.id.rate_helper);
                ll.setVisibility(View.GONE);
                try {
                    // Any exception while building closes the screen, e.g. a null number array or
                    // rate bytes shorter than 8 per number.
                    this.buildRateRows(numbers, rateBytes);
                } catch (Exception e) {
                    this.finish();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // RatesHandler compares activity.handler with itself, so nulling the field makes any later
        // rates answer a no-op.
        handler = null;
        CallSettingsHelper.release((short) 17);
    }

    /**
     * Decodes rateBytes as consecutive 8-byte blocks, block i belonging to numbers[i], and appends
     * one inflated rate_item row to the ratelist layout per block whose fields are not all zero.
     * It returns the rows as ContentValues, but both callers in this class ignore that array; the
     * screen is filled through addView. Exceptions, such as a missing star in a label or too few
     * bytes, propagate to the callers, which finish the activity.
     */
    final ContentValues[] buildRateRows(long[] numbers, byte[] rateBytes) {
        Vector<ContentValues> vRows = new Vector<ContentValues>();
        byte[] rateBlock = new byte[8];
        int    rate1, rate2, rateInfoBits, ind;
        
        // cache handles to UI elements
        LinearLayout ll = (LinearLayout) findViewById(R.id.ratelist);
        TextView starText = (TextView) findViewById(R.id.starsimbol);
        CharSequence srcText = starText.getText();
        SpannableString sb = null;
        if (srcText instanceof SpannableString) {
            sb = (SpannableString)srcText;
        }
        else {
            sb = new SpannableString(srcText.toString());
        }
        // A label without '*' gives -1 here and setSpan throws, ending the build.
        ind = srcText.toString().indexOf("*");
        sb.setSpan(new TextAppearanceSpan(this, R.style.ratesGreenSymbolStyle), ind, ind+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        starText.setText(sb);
        
        TextView dstarText = (TextView) findViewById(R.id.dstarsimbol);
        srcText = dstarText.getText();
        sb = null;
        if (srcText instanceof SpannableString) {
            sb = (SpannableString)srcText;
        }
        else {
            sb = new SpannableString(srcText.toString());
        }
        ind = srcText.toString().indexOf("**");
        sb.setSpan(new TextAppearanceSpan(this, R.style.ratesGreenSymbolStyle), ind, ind+2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dstarText.setText(sb);
        
        // set when a row has no rate available
        String firstRowRate1 = null;
        String contactName = null;
        ContentValues queryResult;

        // Build the rows
        for (int i=0; i < numbers.length; i++) {
            // Block i starts at byte i*8, e.g. i = 2 copies bytes 16 to 23; fewer bytes than that
            // make arraycopy throw.
            System.arraycopy(rateBytes, i*8, rateBlock, 0, 8);
            // Only bytes 0-1, 2-3 and 6-7 of each block are decoded, each as a two-byte value
            // through AppUtils.bytesToLong.
            rate1 = (int) AppUtils.bytesToLong(rateBlock, 0, 2);
            rate2 = (int) AppUtils.bytesToLong(rateBlock, 2, 2);
            // The mask keeps the low 11 bits, so rateInfoBits ranges 0 to 2047 and counts only for
            // the all-zero test below.
            rateInfoBits = (int) AppUtils.bytesToLong(rateBlock, 6, 2) & 0x7ff;
            
            // skip rows whose rate fields are all zero
            if (rate1 == 0 && rate2 == 0 && rateInfoBits == 0) {
                continue;
            }
            
            // fetch the contact info
            queryResult = PhoneUtils.lookupContact(this, "+" + Long.toString(numbers[i]), null);
            // If neither key is present, the row has no name.
            if (queryResult.containsKey("name"))
                contactName = queryResult.getAsString("name");
            else if (queryResult.containsKey("displaynumber"))
                contactName = queryResult.getAsString("displaynumber");
            else
                contactName = null;
            
            // set the rate values in a content values structure
            queryResult = new ContentValues();
            // _ID is the index into numbers, so skipped blocks leave gaps, e.g. ids 0 and 2 when
            // block 1 is all zero.
            queryResult.put(BaseColumns._ID,         Integer.valueOf(i));
            queryResult.put("phone", new Long(numbers[i]));
            // Rates arrive in hundredths: a raw 250 is stored as 2.5f and shown by Float.toString
            // as "2.5", and 100 as "1.0".
            queryResult.put("rate1",  new Float((float) rate1 / 100));
            queryResult.put("rate2",   new Float((float) rate2 / 100));
            queryResult.put("contactname", contactName);

            // Get a new view to represent one row of content
            RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.rate_item, null);

            // place the data in the view
            TextView tv;
            tv= (TextView) rl.findViewById(R.id.contactname);
            tv.setText(contactName);
            tv= (TextView) rl.findViewById(R.id.contactphone);
            tv.setText("+" + Long.toString(numbers[i]));
            tv= (TextView) rl.findViewById(R.id.mobileppm);
            tv.setText(Float.toString((float) rate1 / 100));
            tv= (TextView) rl.findViewById(R.id.fixedppm);
            tv.setText(Float.toString((float) rate2 / 100));
            
            // no rate available for this number
            if (65535 == rate1) {
                queryResult.put("rate1", "***");
                queryResult.put("rate2",  "***");
                ((TextView) rl.findViewById(R.id.mobileppm)).setText("***");
                ((TextView) rl.findViewById(R.id.fixedppm)).setText("***");
                firstRowRate1 = "***";
            }

            // add the view to the root
            ll.addView(rl);

            // add it to the set returned to the caller
            vRows.add(queryResult);
        }
        
        // convert the set to an array
        ContentValues[] cvr = new ContentValues[vRows.size()];
        // toArray fills the exactly sized array in place; an empty vector simply yields a
        // zero-length array.
        if (cvr.length > 0) {
            vRows.toArray(cvr);
        }
        
        // finally show the footnote explaining the '***'
        if (firstRowRate1 != null) {
            starText = (TextView) findViewById(R.id.promo_footnote);
            srcText = starText.getText();
            sb = null;
            if (srcText instanceof SpannableString) {
                sb = (SpannableString)srcText;
            }
            else {
                sb = new SpannableString(srcText.toString());
            }
            // The footnote text must contain "***", otherwise ind is -1 and setSpan throws.
            ind = srcText.toString().indexOf("***");
            sb.setSpan(new TextAppearanceSpan(this, R.style.ratesGreenSymbolStyle), ind, ind+3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            starText.setText(sb);
            starText.setVisibility(View.VISIBLE);
        }
        
        return cvr;
    }

    /**
     * The engine's answer to the rates request: message what = result (0 success), obj = the rate
     * blocks of selectedNumbers, 8 bytes each.
     */
    static class RatesHandler extends Handler {
        private final BraroTecRatesActivity activity;

        RatesHandler(BraroTecRatesActivity activity, byte unused) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Also ignores answers that arrive while the activity is finishing, when its views may
            // no longer be wanted.
            if (activity.handler != this || activity.isFinishing()) {
                return;
            }
            ProgressBar pb = (ProgressBar) activity.findViewById(R.id.progressspinner);
            pb.setProgress(100);
            pb.setVisibility(View.GONE);
            TextView status = (TextView) activity.findViewById(R.id.rate_status);
            byte[] rates = (byte[]) msg.obj;
            // The length check ensures every selected number has a full 8-byte block before
            // decoding; otherwise only the status text changes and the helper layout stays
            // visible.
            if (msg.what != 0 || rates == null || rates.length < activity.selectedNumbers.length * 8) {
                status.setText("The rates could not be fetched, please try again later");
                return;
            }
            activity.findViewById(R.id.rate_helper).setVisibility(View.GONE);
            try {
                activity.buildRateRows(activity.selectedNumbers, rates);
            } catch (Exception e) {
                activity.finish();
            }
        }
    }
}
