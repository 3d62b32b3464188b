/*
 * Reformats card-number text in an EditText into groups of four digits separated by single spaces
 * as the user types. afterTextChanged strips every space, re-inserts one after each full group,
 * then moves the cursor back if it would sit just after a space. The updating flag is the only
 * state shared across calls, and it keeps the watcher's own edits from being reformatted again.
 */
package app.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.LinkedList;

public class CardNumberFormatter implements TextWatcher {
    public final static char GROUP_SEPARATOR = ' ';
    public final static int GROUP_SIZE = 4;
    public final static String SEPARATOR = String.valueOf(GROUP_SEPARATOR);
    /**
     * Groups of four digits, each followed by whitespace, then zero to four trailing digits with
     * no trailing whitespace; for example "1234 5678 90" matches but "12345" and "1234 " do not.
     */
    public final String PATTERN = "^(\\d{" + GROUP_SIZE + "}\\s)*\\d{0," + GROUP_SIZE + "}(?<!\\s)$";
    
    public final EditText editText;
    /**
     * True while afterTextChanged edits the Editable, because each delete or insert fires
     * afterTextChanged again on this same watcher.
     */
    public boolean updating = false;
    
    public CardNumberFormatter(EditText editText){
        this.editText = editText;
    }
    
    @Override
    public void afterTextChanged(Editable s) {
        String input = s.toString();
        // check if input matches pattern
        if(!updating && !input.matches(PATTERN)){
            updating = true;
            
            // first remove all previously added separators
            
            LinkedList<Integer> separatorsAt = new LinkedList<Integer>();
            for(int i = input.indexOf(GROUP_SEPARATOR); i >= 0; i = input.indexOf(GROUP_SEPARATOR, i + 1)){
                separatorsAt.offerLast(i);
            }
            
            // removing only works by iterating backwards
            while(!separatorsAt.isEmpty()){
                int removeDigit = separatorsAt.removeLast();
                s.delete(removeDigit, removeDigit + 1);
            }
            
            // insert separators at the right position
            for(int insertAt = GROUP_SIZE, count = 0;insertAt < s.length(); count++, insertAt = (count + 1) * GROUP_SIZE + count){
                s.insert(insertAt, SEPARATOR);
            }
            
            // move the cursor in front of a separator that directly precedes it
            int selectionStart = editText.getSelectionStart();
            if(selectionStart > 0 && s.charAt(selectionStart - 1) == GROUP_SEPARATOR){
                editText.setSelection(selectionStart - 1);
            }
                     
            updating = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    	
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
            int count) {
   
    }
    
}
