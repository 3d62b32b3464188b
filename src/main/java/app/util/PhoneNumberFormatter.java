package app.util;

/**
 * Calling codes of PhoneUtils' country table as digit strings. PhoneUtils.toFullNumber checks a
 * national-length number against them when asked to look for a country code.
 */
public class PhoneNumberFormatter
{
    public static final String[] COUNTRY_CODES = buildCodes();

    private static String[] buildCodes()
    {
        String[] codes = new String[PhoneUtils.COUNTRIES.length];
        for (int i = 0; i < codes.length; i++)
        {
            codes[i] = Integer.toString(PhoneUtils.COUNTRIES[i].code);
        }
        return codes;
    }
}
