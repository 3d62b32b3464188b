/*
 * A static phone-number helper for Android. The constructor stores the application Context, reads
 * the network and SIM operator codes from TelephonyManager, builds a lookup map from dialing code
 * to Country, and picks an effective country code. It must run before most other calls, because
 * they read the static fields it fills. Incoming numbers are cleaned by stripToDigits, completed
 * by normalizePhoneNumber, and matched to a Country by prefix through getCountryForNumber, or
 * parsed and classified with libphonenumber. CountryCodeAdapter shows the COUNTRIES table in an
 * Android list.
 */
package app.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.util.Logger;

public class PhoneNumberUtils {
    public static final String LOG_TAG = "PhoneUtils";
    public static final int SHORT_NUMBER_LENGTH = 7;
    public static final int MIN_NUMBER_LENGTH = 10;
    public static final int MAX_NUMBER_LENGTH = 15;
    /**
     * Character set searched by containsDigit; only ASCII '0' to '9' count, so other Unicode
     * digits are not seen as digits there.
     */
    public static final String DIGITS = "0123456789";
    public static final String LOWERCASE_LETTERS = "abcdefghijklmnopqrstuvwxyz";
    public static final String UPPERCASE_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Positions in this array matter: mapmcc stores 1-based positions into it, the adapter uses
     * them as item ids, and selectCountry returns the first match. Inserting or reordering entries
     * therefore shifts every index that mapmcc holds. Some names appear with several codes
     * (Dominican Republic three times, Puerto Rico and Kazakhstan twice), and code 1 is shared by
     * Canada and United States.
     */
    public static final Country[] COUNTRIES = new Country[]{
            new Country("Afghanistan", 93),
            new Country("Albania", 355),
            new Country("Algeria", 213),
            new Country("American Samoa", 1684),
            new Country("Andorra", 376),
            new Country("Angola", 244),
            new Country("Anguilla", 1264),
            new Country("Antigua", 1268),
            new Country("Argentina", 54),
            new Country("Armenia", 374),
            new Country("Aruba", 297),
            new Country("Australia", 61),
            new Country("Austria", 43),
            new Country("Azerbaijan", 994),
            new Country("Bahamas", 1242),
            new Country("Bahrain", 973),
            new Country("Bangladesh", 880),
            new Country("Barbados", 1246),
            new Country("Belarus", 375),
            new Country("Belgium", 32),
            new Country("Belize", 501),
            new Country("Benin", 229),
            new Country("Bermuda", 1441),
            new Country("Bhutan", 975),
            new Country("Bolivia", 591),
            new Country("Bosnia", 387),
            new Country("Botswana", 267),
            new Country("Brazil", 55),
            new Country("British Virgin Islands", 1284),
            new Country("Brunei", 673),
            new Country("Bulgaria", 359),
            new Country("Burkina Faso", 226),
            new Country("Burundi", 257),
            new Country("Cambodia", 855),
            new Country("Cameroon", 237),
            new Country("Canada", 1),
            new Country("Cape Verde", 238),
            new Country("Cayman Islands", 1345),
            new Country("Central African Republic", 236),
            new Country("Chad", 235),
            new Country("Chile", 56),
            new Country("China", 86),
            new Country("Colombia", 57),
            new Country("Comoros", 269),
            new Country("Congo Brazzaville", 242),
            new Country("Cook", 682),
            new Country("Costa Rica", 506),
            new Country("Croatia", 385),
            new Country("Cuba", 53),
            new Country("Cyprus", 357),
            new Country("Czech Republic", 420),
            new Country("Denmark", 45),
            new Country("Djibouti", 253),
            new Country("Dominica", 1767),
            new Country("Dominican Republic", 1809),
            new Country("Dominican Republic", 1829),
            new Country("Dominican Republic", 1849),
            new Country("DR of Congo", 243),
            new Country("East Timor", 670),
            new Country("Ecuador", 593),
            new Country("Egypt", 20),
            new Country("El Salvador", 503),
            new Country("Equatorial Guinea", 240),
            new Country("Eritrea", 291),
            new Country("Estonia", 372),
            new Country("Ethiopia", 251),
            new Country("Faeroe", 298),
            new Country("Falklands", 500),
            new Country("Fiji", 679),
            new Country("Finland", 358),
            new Country("France", 33),
            new Country("French Guiana", 594),
            new Country("French Polynesia", 689),
            new Country("Gabon", 241),
            new Country("Gambia", 220),
            new Country("Georgia", 995),
            new Country("Germany", 49),
            new Country("Ghana", 233),
            new Country("Gibraltar", 350),
            new Country("Greece", 30),
            new Country("Greenland", 299),
            new Country("Grenada", 1473),
            new Country("Guadeloupe", 590),
            new Country("Guam", 1671),
            new Country("Guatemala", 502),
            new Country("Guinea Bissau", 245),
            new Country("Guinea Republic", 224),
            new Country("Guyana", 592),
            new Country("Haiti", 509),
            new Country("Honduras", 504),
            new Country("Hong Kong", 852),
            new Country("Hungary", 36),
            new Country("Iceland", 354),
            new Country("India", 91),
            new Country("Indonesia", 62),
            new Country("Iran", 98),
            new Country("Iraq", 964),
            new Country("Ireland", 353),
            new Country("Israel", 972),
            new Country("Italy", 39),
            new Country("Ivory Coast", 225),
            new Country("Jamaica", 1876),
            new Country("Japan", 81),
            new Country("Jordan", 962),
            new Country("Kazakhstan", 76),
            new Country("Kazakhstan", 77),
            new Country("Kenya", 254),
            new Country("Kiribati", 686),
            new Country("Kuwait", 965),
            new Country("Kyrghyzstan", 996),
            new Country("Laos", 856),
            new Country("Latvia", 371),
            new Country("Lebanon", 961),
            new Country("Lesotho", 266),
            new Country("Liberia", 231),
            new Country("Libya", 218),
            new Country("Liechtenstein", 423),
            new Country("Lithuania", 370),
            new Country("Luxemburg", 352),
            new Country("Macau", 853),
            new Country("Macedonia", 389),
            new Country("Madagascar", 261),
            new Country("Malawi", 265),
            new Country("Malaysia", 60),
            new Country("Maldives", 960),
            new Country("Mali", 223),
            new Country("Malta", 356),
            new Country("Marshall Islands", 692),
            new Country("Martinique", 596),
            new Country("Mauritania", 222),
            new Country("Mauritius", 230),
            new Country("Mexico", 52),
            new Country("Micronesia", 691),
            new Country("Moldova", 373),
            new Country("Monaco", 377),
            new Country("Mongolia", 976),
            new Country("Montenegro", 382),
            new Country("Montserrat", 1664),
            new Country("Morocco", 212),
            new Country("Mozambique", 258),
            new Country("Myanmar", 95),
            new Country("Namibia", 264),
            new Country("Nauru", 674),
            new Country("Nepal", 977),
            new Country("Netherlands", 31),
            new Country("Netherlands Antillas", 599),
            new Country("New Caledonia", 687),
            new Country("New Zealand", 64),
            new Country("Nicaragua", 505),
            new Country("Niger", 227),
            new Country("Nigeria", 234),
            new Country("North Korea", 850),
            new Country("Norway", 47),
            new Country("Oman", 968),
            new Country("Pakistan", 92),
            new Country("Palau", 680),
            new Country("Palestine Authority", 970),
            new Country("Panama", 507),
            new Country("Papua New Guinea", 675),
            new Country("Paraguay", 595),
            new Country("Peru", 51),
            new Country("Philippines", 63),
            new Country("Poland", 48),
            new Country("Portugal", 351),
            new Country("Puerto Rico", 1787),
            new Country("Puerto Rico", 1939),
            new Country("Qatar", 974),
            new Country("Reunion", 262),
            new Country("Romania", 40),
            new Country("Russia", 7),
            new Country("Rwanda", 250),
            new Country("Saint Kitts and Nevis", 1869),
            new Country("Saint Lucia", 1758),
            new Country("Saint Vincent and the Grenadines", 1784),
            new Country("San Marino", 378),
            new Country("Sao Tome & Principe", 239),
            new Country("Saudi Arabia", 966),
            new Country("Senegal", 221),
            new Country("Serbia", 381),
            new Country("Seychelles", 248),
            new Country("Sierra Leone", 232),
            new Country("Singapore", 65),
            new Country("Slovakia", 421),
            new Country("Slovenia", 386),
            new Country("Solomon Islands", 677),
            new Country("Somalia", 252),
            new Country("South Africa", 27),
            new Country("South Korea", 82),
            new Country("Spain", 34),
            new Country("Sri Lanka", 94),
            new Country("Sudan", 249),
            new Country("Suriname", 597),
            new Country("Swaziland", 268),
            new Country("Sweden", 46),
            new Country("Switzerland", 41),
            new Country("Syria", 963),
            new Country("Taiwan", 886),
            new Country("Tajikistan", 992),
            new Country("Tanzania", 255),
            new Country("Thailand", 66),
            new Country("Togo", 228),
            new Country("Tonga", 676),
            new Country("Trinidad & Tobago", 1868),
            new Country("Tunisia", 216),
            new Country("Turkey", 90),
            new Country("Turkmenistan", 993),
            new Country("Turks and Caicos", 1649),
            new Country("Uganda", 256),
            new Country("Ukraine", 380),
            new Country("United Arab Emirates", 971),
            new Country("United Kingdom", 44),
            new Country("United States", 1),
            new Country("Uruguay", 598),
            new Country("US Virgin Islands", 1340),
            new Country("Uzbekistan", 998),
            new Country("Vanuatu", 678),
            new Country("Venezuela", 58),
            new Country("Vietnam", 84),
            new Country("Wallis and Futuna", 681),
            new Country("Western Samoa", 685),
            new Country("Yemen", 967),
            new Country("Zambia", 260),
            new Country("Zimbabwe", 263)
    };
    // Maps a mobile country code to its 1-based index in COUNTRIES (0 = unknown)
    public static int[] mapmcc = buildMccIndex();
    /**
     * Set only by the constructor and read by every TelephonyManager call here. Before it is set,
     * getPhoneNumber and getDeviceNumber throw, and initOperatorInfo fails inside its own try
     * block.
     */
    public static Context context;
    /**
     * Dialing code as a decimal string (for example "44"), taken from the network MCC by
     * setDefaultCountryFromMcc; used as the fallback for countryCode.
     */
    public static String defaultCountryCode = null;
    public static String defaultCountryName = "";

    /**
     * Dialing code taken from the SIM MCC by setDefaultCountryFromSim; resolveCountryCode prefers
     * it over defaultCountryCode.
     */
    public static String simCountryCode = null;
    public static String simCountryName = "";

    /**
     * Effective country code that normalizePhoneNumber combines with national numbers and that
     * isInternational compares against. resolveCountryCode and selectCountry overwrite it.
     */
    public static String countryCode = null;
    public static String countryName = "";
    /**
     * Filled once by the constructor. While it is null, getCountryForNumber cannot look anything
     * up, and parsePhoneNumber skips its table fallback.
     */
    public static Map<Integer, Country> countriesByCode = null;
    /**
     * Operator codes parsed by initOperatorInfo; 0 means not read or not parseable. networkMcc can
     * also be replaced through setNetworkCodes.
     */
    public static String simOperatorName = null;
    public static int networkMcc = 0;
    public static int networkMnc = 0;
    public static int simMcc = 0;
    public static int simMnc = 0;
    /**
     * Side output of getCountryForMcc and selectCountry: the 0-based COUNTRIES position of the
     * last match. It stays -1 until one of them finds a country.
     */
    public static int countryIndex = -1;
    /**
     * initialized guards initOperatorInfo so the TelephonyManager is queried once. ready becomes
     * true only at the end of the constructor and gates setNetworkCodes.
     */
    public static boolean initialized = false;
    public static boolean ready = false;

    /**
     * Order matters here. initialized is reset so operator info is re-read now that context is
     * set. The code map is built before resolveCountryCode runs. ready is raised last so
     * setNetworkCodes cannot change the MCC while the country is being resolved.
     */
    public PhoneNumberUtils(Context appContext) {
        context = appContext;
        initialized = false;
        ready = false;
        initOperatorInfo();
        buildCountryMap();
        resolveCountryCode();
        ready = true;
        Logger.builder("Phoneutils ready: ").append(countryCode).append(" (").append(simCountryCode).append(") (").append(defaultCountryCode).append(")").toString();

    }

    /**
     * Converts a mobile country code into a Country through mapmcc. Values outside 200..1000 and
     * MCCs with no table entry give null. For example, an unmapped slot holds 0, so the index is
     * -1 and null is returned. An MCC of 1000 lies past the 1000-slot array; the exception this
     * raises is caught and null is returned.
     */
    public static Country getCountryForMcc(int mcc) {
        initOperatorInfo();
        if (mcc >= 200 && mcc <= 1000) {
            try {
                // mapmcc holds 1-based positions, so subtracting one maps "no entry" (0) to -1.
                // The result is also kept in the shared countryIndex.
                countryIndex = mapmcc[mcc] - 1;
                if (countryIndex >= 0) {
                    return COUNTRIES[countryIndex];
                }
            } catch (NumberFormatException e) {
                String message = e.getClass() + ": " + e.getMessage();
            } catch (Exception e) {
                String message = e.getClass() + ": " + e.getMessage();
            }
        }

        return null;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    /**
     * Resolves the effective country in a fixed order: SIM country first, then the network-derived
     * default. The MCC lookups run only while countryCode is empty. The assignment below runs on
     * every call, so a country picked earlier with selectCountry is replaced by the SIM or default
     * value. If both are empty, countryCode ends up as the default value, which may be null.
     */
    public static void resolveCountryCode() {
        if (TextUtils.isEmpty(countryCode)) {
            setDefaultCountryFromMcc();
            setDefaultCountryFromSim();
        }

        countryCode = simCountryCode;
        countryName = simCountryName;
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = defaultCountryCode;
            countryName = defaultCountryName;
        }

    }

    public static String getCountryName() {
        return countryName;
    }

    public static String getDefaultCountryName() {
        return defaultCountryName;
    }

    public static String getSimOperatorName() {
        return simOperatorName;
    }

    public static Country[] getCountries() {
        return COUNTRIES;
    }

    public static int getCountryIndex() {
        return countryIndex;
    }

    /**
     * Counts as roaming only when both MCCs were read and differ, and the network MCC resolved to
     * a known country (non-empty defaultCountryName). Unknown MCCs (0) always give false.
     */
    public static boolean isRoaming() {
        if (networkMcc > 0 && simMcc > 0 && networkMcc != simMcc) {
            return !TextUtils.isEmpty(defaultCountryName);
        } else {
            return false;
        }
    }

    /**
     * Falls back to the voicemail number when the line-1 number is null or empty. The result can
     * still be null if that is also unavailable.
     */
    public static String getPhoneNumber() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String line1Number = telephonyManager.getLine1Number();
        return line1Number != null && "".compareTo(line1Number) != 0 ? line1Number : telephonyManager.getVoiceMailNumber();
    }

    /**
     * Matches a number to a Country by its first four digits after normalizePhoneNumber has run.
     * So a national number may first be given the current country code, and inputs that normalize
     * to "" give null. Lookups try two-digit, then three-digit, then four-digit codes. For example
     * "447911123456" gives prefix 4479; 4479/100 = 44 is found. "3531234567890" gives 3531; 35 is
     * absent, so 353 is used.
     */
    public static Country getCountryForNumber(String number) {
        number = normalizeNumber(number);
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        int code = 0;
        int prefix;
        try {
            // Throws and so returns null when the normalized number has fewer than four characters
            // or its first four are not an integer.
            prefix = Integer.parseInt(number.substring(0, 4));
        } catch (Exception e) {
            return null;
        }

        // Toll-free numbers are looked up under our own country code
        if (prefix == 1800 || prefix == 1600 || prefix == 1888 || prefix == 1877 || prefix == 1866 || prefix == 1855 || prefix == 1844 || prefix == 1833 || prefix / 10 == 800) {
            // The toll-free branch only answers when countryCode parses to a positive integer;
            // otherwise the number falls through to the ordinary prefix rules below. Prefixes 8000
            // to 8009 are caught by prefix / 10 == 800.
            String ourCode = getCountryCode();
            if (ourCode != null) {
                try {
                    code = Integer.parseInt(ourCode);
                } catch (Exception e) {
                    ;
                }
            }

            if (code > 0) {
                return countriesByCode.get(code);
            }
        }

        // Every prefix from 1000 to 1999 resolves to code 1 before the four-digit lookup. Code 1
        // maps to the later of the two code-1 entries, United States, because countriesByCode.put
        // keeps the last entry. So four-digit codes in the table such as 1684 are not reached by
        // this path.
        if (prefix >= 1000 && prefix < 2000) {
            return countriesByCode.get(1);
        } else if (prefix >= 7000 && prefix < 8000) {
            return countriesByCode.get(7);
        } else {
            Country country = countriesByCode.get(prefix / 100);
            if (country != null) {
                return country;
            } else {
                country = countriesByCode.get(prefix / 10);
                return country != null ? country : countriesByCode.get(prefix);
            }
        }
    }

    public static Country[] getCountryArray() {
        return COUNTRIES;
    }

    /**
     * One-shot read of operator data. The flag is set before the work, so if reading fails part
     * way (no context, missing permission, unparseable code), the remaining fields keep their
     * earlier values and are not retried. Only the constructor resets the flag.
     */
    public static void initOperatorInfo() {
        if (!initialized) {
            initialized = true;

            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                simOperatorName = telephonyManager.getSimOperatorName();
                if (TextUtils.isEmpty(simOperatorName)) {
                    simOperatorName = telephonyManager.getNetworkOperatorName();
                }

                String operator = telephonyManager.getNetworkOperator();
                // Operator strings are the MCC in the first three characters followed by the MNC.
                // For example "12345" gives MCC 123 and MNC 45. At least four characters are
                // required so the MNC part is not empty.
                if (!TextUtils.isEmpty(operator) && operator.length() > 3) {
                    networkMcc = Integer.parseInt(operator.substring(0, 3));
                    networkMnc = Integer.parseInt(operator.substring(3));
                    String message = "mcc: " + networkMcc + ", mnc: " + networkMcc;
                }

                operator = telephonyManager.getSimOperator();
                if (!TextUtils.isEmpty(operator) && operator.length() > 3) {
                    simMcc = Integer.parseInt(operator.substring(0, 3));
                    simMnc = Integer.parseInt(operator.substring(3));
                    String message = "SIM mcc: " + simMcc + ", mnc: " + simMcc;
                }
            } catch (Exception e) {
                ;
            }

        }
    }

    /**
     * Fills the default country only once, while defaultCountryCode is still empty. An MCC of 0 is
     * outside the accepted range, so nothing changes until a network MCC is known.
     */
    public static void setDefaultCountryFromMcc() {
        if (TextUtils.isEmpty(defaultCountryCode)) {
            Country country = getCountryForMcc(networkMcc);
            if (country == null) {
                return;
            }

            defaultCountryCode = Integer.toString(country.code);
            defaultCountryName = country.name;
        }
    }

    /**
     * Same rule as setDefaultCountryFromMcc, but for the SIM MCC. The simMcc > 0 check skips the
     * lookup when the SIM code was never read.
     */
    public static void setDefaultCountryFromSim() {
        if (TextUtils.isEmpty(simCountryCode)) {
            Country country = null;
            if (simMcc > 0) {
                country = getCountryForMcc(simMcc);
            }

            if (country != null) {
                simCountryCode = Integer.toString(country.code);
                simCountryName = country.name;
            }
        }
    }

    /**
     * Runs once per process because of the null check. For duplicate codes the later COUNTRIES
     * entry wins, so key 1 ends up pointing at United States, not Canada.
     */
    private void buildCountryMap() {
        if (countriesByCode == null) {
            countriesByCode = new HashMap<>();

            for (int i = 0; i < COUNTRIES.length; ++i) {
                countriesByCode.put(COUNTRIES[i].code, COUNTRIES[i]);
            }

        }
    }

    /**
     * Returns the device's line-1 number with the country prefix removed. The prefix defaults to
     * the current country code, and then to "" if that is null. For example, with prefix "1",
     * "15551234567" (11 digits) becomes "5551234567". A 10-digit number is returned unchanged.
     */
    public static String getDeviceNumber(String countryPrefix) {
        String number = "";
        if (countryPrefix == null || "" == countryPrefix) {
            countryPrefix = getCountryCode();
        }
        if (countryPrefix == null) {
            countryPrefix = "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String line1Number = telephonyManager.getLine1Number();
        if (line1Number == null) {
            line1Number = "";
        }

        // Only a line number made of digits alone is used
        int i = 0;
        while (i < line1Number.length() && Character.isDigit(line1Number.charAt(i))) {
            ++i;
        }
        // The scan reaches the end only when every character is a digit. So a formatted value such
        // as "+15551234567" leaves number as "". An empty line number also yields "".
        if (i >= line1Number.length()) {
            number = line1Number;
        }

        String message = "Device Phone number:" + number;
        // The prefix is removed only from numbers longer than 10 characters. This keeps a 10-digit
        // national number that happens to start with the prefix digits from being cut.
        if (number.trim().length() > 10 && number.trim().startsWith(countryPrefix) && number.length() > countryPrefix.trim().length()) {
            StringBuffer buffer = new StringBuffer(number);
            number = buffer.delete(0, countryPrefix.trim().length()).toString();
        }

        Logger.log("Returning Device Phone number:", number);
        return number;
    }

    /**
     * Returns true as soon as one ASCII digit is found, scanning left to right.
     */
    public static boolean containsDigit(String text) {
        if (text == "") {
            return false;
        } else {
            for (int i = 0; i < text.length(); ++i) {
                if (DIGITS.indexOf(text.charAt(i), 0) != -1) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Removes only the space character; tabs and other whitespace stay. The result is built by
     * string concatenation, one character at a time.
     */
    public static String removeSpaces(String text) {
        String result = "";

        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch != ' ') {
                result = result + ch;
            }
        }

        return result;
    }

    /**
     * Two checks. The first, on the raw length, counts formatting characters too. The second
     * counts digits after the plus sign and leading zeros are removed. For example "0012345678"
     * passes the first check (10 characters) but leaves "12345678" (8 digits), so it returns
     * false. Digit counts from 10 to 15 pass.
     */
    public static boolean isPossibleNumber(String number) {
        if (number.length() < 10) {
            return false;
        } else {
            String digits = stripToDigits(number, true, true);
            if (digits.length() < 10) {
                return false;
            } else {
                return digits.length() <= 15;
            }
        }
    }

    /**
     * Returns -1 for numbers that cannot be parsed or are invalid, 0 for mobile-like types (see
     * isMobileType), and 1 for any other valid number.
     */
    public static int getNumberKind(String number) {
        String digits = stripToDigits(number, true, true);
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();

        Phonenumber.PhoneNumber phoneNumber;
        try {
            // A "+" is put in front so libphonenumber reads the leading digits as the country
            // calling code. The empty default region therefore plays no part.
            phoneNumber = util.parse("+" + digits, "");
        } catch (NumberParseException e) {
            Logger.builder("NumberParseException was thrown: ").append(e.toString()).toString();
            return -1;
        }

        if (!util.isValidNumber(phoneNumber)) {
            return -1;
        } else {
            return isMobileType(util.getNumberType(phoneNumber)) ? 0 : 1;
        }
    }

    /**
     * When libphonenumber cannot parse the number at all, the result falls back to the plain
     * length check in isPossibleNumber. An unparseable 12-digit string can therefore still count
     * as valid.
     */
    public static boolean isValidNumber(String number) {
        String digits = stripToDigits(number, true, true);
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();

        Phonenumber.PhoneNumber phoneNumber;
        try {
            phoneNumber = util.parse("+" + digits, "");
        } catch (NumberParseException e) {
            Logger.builder("NumberParseException was thrown: ").append(e.toString()).toString();
            return isPossibleNumber(digits);
        }

        return util.isValidNumber(phoneNumber);
    }

    /**
     * Builds a PhoneInfo in stages. First come libphonenumber's country code, national number,
     * region, type and carrier code. Gaps in the country code or region name are then filled from
     * this class's own table: a country-code lookup first, then a prefix match through
     * getCountryForNumber. A parse failure returns early with only the description label set.
     */
    public static PhoneInfo parsePhoneNumber(String number) {
        PhoneInfo info = new PhoneInfo();
        String digits = stripToDigits(number, true, true);
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();

        Phonenumber.PhoneNumber phoneNumber;
        try {
            phoneNumber = util.parse("+" + digits, "");
        } catch (NumberParseException e) {
            Logger.builder("NumberParseException was thrown: ").append(e.toString()).toString();
            info.isValid = false;
            // getNumberDescription always returns a non-null label, so displayName is set even for
            // unparseable input.
            info.regionName = getNumberDescription(digits, false);
            info.displayName = info.regionName;
            return info;
        }

        info.isValid = util.isValidNumber(phoneNumber);
        if (phoneNumber.hasCountryCode()) {
            info.countryCode = phoneNumber.getCountryCode();
        }

        if (phoneNumber.hasNationalNumber()) {
            info.nationalNumber = phoneNumber.getNationalNumber();
        }

        String regionCode = util.getRegionCodeForNumber(phoneNumber);
        if (regionCode != null) {
            // Turns the region code into a country display name through java.util.Locale. The
            // name's language follows the default display locale, not the "en" given here.
            Locale locale = new Locale("en", regionCode);
            info.regionName = locale.getDisplayCountry();
        }

        // displayName is copied before the table fallback below, so it does not pick up a region
        // name filled in later.
        info.displayName = info.regionName;
        info.isMobile = isMobileType(util.getNumberType(phoneNumber));
        info.carrierCode = phoneNumber.getPreferredDomesticCarrierCode();
        // The table fallback runs only when the country code is 0 or no region name was found.
        if (info.countryCode > 0L && !TextUtils.isEmpty(info.regionName)) {
            return info;
        } else if (countriesByCode == null) {
            return info;
        } else {
            Country country = null;
            if (info.countryCode > 0L) {
                country = countriesByCode.get((int) info.countryCode);
            }

            if (country == null) {
                country = getCountryForNumber(digits);
            }

            if (country == null) {
                return info;
            } else {
                // An existing country code from libphonenumber is never replaced; only a missing
                // one (0) is taken from the table match.
                if (0L == info.countryCode) {
                    info.countryCode = country.code;
                }

                if (TextUtils.isEmpty(info.regionName)) {
                    info.regionName = country.name;
                }

                return info;
            }
        }
    }

    /**
     * Returns the matched dialing code as a string, or "" when no country matches.
     */
    public static String getCountryCodeOf(String number) {
        Country country = getCountryForNumber(number);
        return country == null ? "" : String.valueOf(country.code);
    }

    /**
     * Anything whose matched code differs from the current countryCode is treated as
     * international. This includes numbers with no match ("") and every number while countryCode
     * is null.
     */
    public static boolean isInternational(String number) {
        String code = getCountryCodeOf(number);
        if (getCountryCode() != null && getCountryCode().equals(code)) {
            return false;
        } else {
            String message = "International number: " + number + " Code: " + code + " our country code: " + getCountryCode();
            return true;
        }
    }

    /**
     * Returns 0 when normalization yields "" or something Long cannot parse.
     */
    public static long getNumberAsLong(String number) {
        number = normalizePhoneNumber(number, false);

        try {
            return Long.parseLong(number);
        } catch (Exception e) {
            return 0L;
        }
    }

    public static int countLeadingZeros(String text) {
        int count = 0;

        // Counts only ASCII '0' characters (code 48) at the start.
        for (int i = 0; i < text.length() && text.charAt(i) == 48; ++i) {
            ++count;
        }

        return count;
    }

    /**
     * Sets the current country from a dialing-code string. The string is stored exactly as given,
     * but matched by its integer value. For example "044" matches code 44 and countryCode becomes
     * "044". For "1" the first match, Canada, is chosen. Empty, non-numeric or "0" input returns
     * false and changes nothing.
     */
    public static boolean selectCountry(String code) {
        if (TextUtils.isEmpty(code)) {
            return false;
        } else if (code.equals(countryCode)) {
            return true;
        } else {
            int value = 0;

            try {
                value = Integer.parseInt(code);
            } catch (Exception e) {
                ;
            }

            if (value == 0) {
                return false;
            } else {
                for (int i = 0; i < COUNTRIES.length; ++i) {
                    if (value == COUNTRIES[i].code) {
                        countryCode = code;
                        countryName = COUNTRIES[i].name;
                        countryIndex = i;
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Only the 52 ASCII letters count. The letter set is rebuilt on each call.
     */
    public static boolean containsLetter(String text) {
        if (text == "") {
            return false;
        } else {
            String letters = "abcdefghijklmnopqrstuvwxyz".concat("ABCDEFGHIJKLMNOPQRSTUVWXYZ");

            for (int i = 0; i < text.length(); ++i) {
                if (letters.indexOf(text.charAt(i), 0) != -1) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Turns a raw number into a digits-only international form. A leading "+", two or more leading
     * zeros, or a "0" plus "11" access prefix mark the number as already carrying a country code.
     * Values below 9999999 give "". Numbers with 11 or more digits are treated as international.
     * Anything else gets the current country code via Logger.concat.
     */
    public static String normalizePhoneNumber(String number, boolean checkPrefixes) {
        String ourCode = countryCode;
        number = stripToDigits(number, false, false);
        boolean international = false;
        if (number.startsWith("+") || number.startsWith("?")) {
            number = number.substring(1);
            international = true;
        }

        // A single leading zero alone does not mark the number as international. For example
        // "0201234567" loses the zero and is later treated as a national number.
        int zeros = countLeadingZeros(number);
        boolean hasCountryCode = international;
        String digits = number;
        if (zeros > 0) {
            digits = number.substring(zeros);
            hasCountryCode = international;
            if (zeros > 1) {
                hasCountryCode = true;
            }

            // After the zeros, a "11" prefix on 11 or more digits is dropped too. For example
            // "011447911123456" becomes "447911123456" and is treated as already carrying a
            // country code.
            if (digits.startsWith("11") && digits.length() >= 11) {
                number = digits.substring(2);
                zeros = countLeadingZeros(number);
                digits = number;
                if (zeros > 0) {
                    digits = number.substring(zeros);
                }

                hasCountryCode = true;
            }
        }

        if (digits.length() == 0) {
            return "";
        } else {
            long value;
            try {
                // Long holds at most 19 digits, so longer strings fail here, are logged and give
                // "".
                value = Long.parseLong(digits);
            } catch (Exception e) {
                Logger.appendMessage(e, new StringBuilder().append("Exception in FQN for phone:").append(digits).append(" message:"));
                return "";
            }

            // For example "5551234" (value 5551234) is rejected as too short, while "5551234567"
            // passes.
            if (value < 9999999L) {
                return "";
            } else {
                number = digits;
                international = hasCountryCode;
                if (digits.length() >= 11) {
                    international = true;
                    number = digits;
                }

                // Only 10-digit numbers not yet marked international are checked against each
                // entry of BaseDialogFragment.prefixes. The first match marks the number as
                // international, so no country code is added.
                if (checkPrefixes && !international && number.length() == 10) {
                    for (int i = 0; i < BaseDialogFragment.prefixes.length; ++i) {
                        if (number.startsWith(BaseDialogFragment.prefixes[i])) {
                            international = true;
                            break;
                        }
                    }
                }

                return !international ? Logger.concat(ourCode, number) : number;
            }
        }
    }

    /**
     * Triggers the one-time operator read if it has not run, so the value reflects
     * TelephonyManager unless setNetworkCodes replaced it later.
     */
    public static int getNetworkMcc() {
        initOperatorInfo();
        return networkMcc;
    }

    public boolean hasNoDefaultCountry() {
        return TextUtils.isEmpty(defaultCountryName);
    }

    /**
     * Ignored until the constructor has finished. Only the network MCC and MNC change; the default
     * country already derived from the old MCC is not recomputed.
     */
    public static void setNetworkCodes(int mcc, int mnc) {
        if (ready) {
            networkMcc = mcc;
            networkMnc = mnc;
        }

    }

    public static String normalizeNumber(String number) {
        return normalizePhoneNumber(number, false);
    }

    /**
     * Removes every character that is not a digit and keeps one "+" only when dropPlus is false.
     * For example "+1 (555) 123-4567" becomes "+15551234567", or "15551234567" when dropPlus is
     * true. Null and empty input return "".
     */
    public static String stripToDigits(String number, boolean stripLeadingZeros, boolean dropPlus) {
        String text = number;
        if (number == null) {
            text = "";
        }

        StringBuffer buffer = new StringBuffer(text);
        if (buffer.length() <= 0) {
            return buffer.toString();
        } else {
            int i = 0;

            try {
                while (true) {
                    if (i >= buffer.length()) {
                        // Zero stripping runs after the filter, so a "+" kept at the front stops
                        // it. An all-zero input such as "000" shrinks to "".
                        if (stripLeadingZeros) {
                            if (buffer.length() <= 0) {
                                return buffer.toString();
                            }

                            while (true) {
                                if (48 != buffer.charAt(0)) {
                                    break;
                                }

                                buffer = buffer.deleteCharAt(0);
                                if (buffer.length() <= 0) {
                                    return buffer.toString();
                                }
                            }
                        }
                        break;
                    }

                    char ch = buffer.charAt(i);
                    // A '+' is kept only before any other kept character
                    if ((dropPlus || ch != 43) && !Character.isDigit(ch)) {
                        buffer = buffer.deleteCharAt(i);
                    } else {
                        ++i;
                        // Once any character is kept, dropPlus is forced true, so no later "+" can
                        // survive.
                        dropPlus = true;
                    }
                }
            } catch (Exception e) {
                ;
            }

            return buffer.toString();
        }
    }

    /**
     * FIXED_LINE_OR_MOBILE and PAGER are counted as mobile, not just MOBILE.
     */
    public static boolean isMobileType(PhoneNumberUtil.PhoneNumberType type) {
        return type == PhoneNumberUtil.PhoneNumberType.MOBILE || type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE || type == PhoneNumberUtil.PhoneNumberType.PAGER;
    }

    /**
     * Gives a human-readable label. Code 1 always gets the combined United States/Canada label.
     * Other matched countries give their name, or alternateName when shortName is set and one
     * exists; every COUNTRIES entry uses the two-argument constructor, so none has one. Numbers
     * with no country fall back to a fixed label chosen by their first three digits.
     */
    public static String getNumberDescription(String number, boolean shortName) {
        Country country = getCountryForNumber(number);
        if (country == null) {
            number = stripToDigits(number, true, true);
            int defaultPrefix = 0;

            int prefix;
            try {
                prefix = Integer.parseInt(number.substring(0, 3));
            } catch (Exception e) {
                // Input shorter than three digits, or non-numeric, ends in the default branch
                // through prefix 0.
                prefix = defaultPrefix;
            }

            switch (prefix) {
                case 100:
                    return "Dialwave Test Call";
                case 262:
                    return "Reunion Republic";
                case 672:
                    return "Antartica/Norfolk";
                case 870:
                    return "Inmarsat";
                case 881:
                    return "Satellite Phones";
                case 882:
                    return "Emsat";
                case 883:
                    return "Telenor/Voxbon";
                default:
                    return "International Destination";
            }
        } else if (1 == country.code) {
            return shortName ? "USA/Canada" : "United States/Canada";
        } else {
            String name = country.name;
            if (shortName && country.alternateName != null) {
                name = country.alternateName;
            }

            return name;
        }
    }

    /**
     * Returns "" instead of null when the subscriber id is unavailable.
     */
    public static String getSubscriberId2(Context appContext) {
        String subscriberId = ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        String result = subscriberId;
        if (subscriberId == null) {
            result = "";
        }

        return result;
    }

    /**
     * Fills a 1000-slot array indexed directly by MCC. Each value is a 1-based position into
     * COUNTRIES, so the untouched default 0 means "no country". Several MCCs share a value.
     * Positions must be updated whenever COUNTRIES entries are inserted or reordered.
     */
    public static int[] buildMccIndex() {
        int[] index = new int[1000];
        index[412] = 1;
        index[276] = 2;
        index[603] = 3;
        index[544] = 4;
        index[213] = 5;
        index[631] = 6;
        index[365] = 7;
        index[344] = 8;
        index[722] = 9;
        index[283] = 10;
        index[363] = 11;
        index[505] = 12;
        index[232] = 13;
        index[400] = 14;
        index[364] = 15;
        index[426] = 16;
        index[470] = 17;
        index[342] = 18;
        index[257] = 19;
        index[206] = 20;
        index[702] = 21;
        index[616] = 22;
        index[350] = 23;
        index[402] = 24;
        index[736] = 25;
        index[218] = 26;
        index[652] = 27;
        index[724] = 28;
        index[348] = 29;
        index[528] = 30;
        index[284] = 31;
        index[613] = 32;
        index[642] = 33;
        index[456] = 34;
        index[624] = 35;
        index[302] = 36;
        index[625] = 37;
        index[346] = 38;
        index[623] = 39;
        index[622] = 40;
        index[730] = 41;
        index[460] = 42;
        index[732] = 43;
        index[654] = 44;
        index[629] = 45;
        index[548] = 46;
        index[712] = 47;
        index[219] = 48;
        index[368] = 49;
        index[280] = 50;
        index[230] = 51;
        index[238] = 52;
        index[638] = 53;
        index[366] = 54;
        index[370] = 55;
        index[630] = 58;
        index[514] = 59;
        index[740] = 60;
        index[602] = 61;
        index[706] = 62;
        index[627] = 63;
        index[657] = 64;
        index[248] = 65;
        index[636] = 66;
        index[288] = 67;
        index[750] = 68;
        index[542] = 69;
        index[244] = 70;
        index[208] = 71;
        index[742] = 72;
        index[547] = 73;
        index[628] = 74;
        index[607] = 75;
        index[282] = 76;
        index[262] = 77;
        index[620] = 78;
        index[266] = 79;
        index[202] = 80;
        index[290] = 81;
        index[352] = 82;
        index[340] = 83;
        index[535] = 84;
        index[704] = 85;
        index[632] = 86;
        index[611] = 87;
        index[738] = 88;
        index[372] = 89;
        index[708] = 90;
        index[454] = 91;
        index[216] = 92;
        index[274] = 93;
        index[404] = 94;
        index[405] = 94;
        index[510] = 95;
        index[432] = 96;
        index[418] = 97;
        index[272] = 98;
        index[425] = 99;
        index[222] = 100;
        index[612] = 101;
        index[338] = 102;
        index[440] = 103;
        index[441] = 103;
        index[416] = 104;
        index[401] = 105;
        index[639] = 107;
        index[545] = 108;
        index[419] = 109;
        index[437] = 110;
        index[457] = 111;
        index[247] = 112;
        index[415] = 113;
        index[651] = 114;
        index[618] = 115;
        index[606] = 116;
        index[295] = 117;
        index[246] = 118;
        index[270] = 119;
        index[455] = 120;
        index[294] = 121;
        index[646] = 122;
        index[650] = 123;
        index[502] = 124;
        index[472] = 125;
        index[610] = 126;
        index[278] = 127;
        index[551] = 128;
        index[609] = 130;
        index[617] = 131;
        index[334] = 132;
        index[550] = 133;
        index[259] = 134;
        index[212] = 135;
        index[428] = 136;
        index[297] = 137;
        index[354] = 138;
        index[604] = 139;
        index[643] = 140;
        index[414] = 141;
        index[649] = 142;
        index[536] = 143;
        index[429] = 144;
        index[204] = 145;
        index[362] = 146;
        index[546] = 147;
        index[530] = 148;
        index[710] = 149;
        index[614] = 150;
        index[621] = 151;
        index[467] = 152;
        index[242] = 153;
        index[422] = 154;
        index[410] = 155;
        index[552] = 156;
        index[423] = 157;
        index[714] = 158;
        index[537] = 159;
        index[744] = 160;
        index[716] = 161;
        index[515] = 162;
        index[260] = 163;
        index[268] = 164;
        index[330] = 165;
        index[427] = 167;
        index[647] = 168;
        index[226] = 169;
        index[250] = 170;
        index[635] = 171;
        index[356] = 172;
        index[358] = 173;
        index[360] = 174;
        index[292] = 175;
        index[626] = 176;
        index[420] = 177;
        index[608] = 178;
        index[220] = 179;
        index[633] = 180;
        index[619] = 181;
        index[525] = 182;
        index[231] = 183;
        index[293] = 184;
        index[540] = 185;
        index[637] = 186;
        index[655] = 187;
        index[450] = 188;
        index[214] = 189;
        index[413] = 190;
        index[634] = 191;
        index[746] = 192;
        index[653] = 193;
        index[240] = 194;
        index[228] = 195;
        index[417] = 196;
        index[466] = 197;
        index[436] = 198;
        index[640] = 199;
        index[520] = 200;
        index[615] = 201;
        index[539] = 202;
        index[374] = 203;
        index[605] = 204;
        index[286] = 205;
        index[438] = 206;
        index[376] = 207;
        index[641] = 208;
        index[255] = 209;
        index[424] = 210;
        index[430] = 210;
        index[431] = 210;
        index[234] = 211;
        index[235] = 211;
        index[310] = 212;
        index[311] = 212;
        index[312] = 212;
        index[313] = 212;
        index[314] = 212;
        index[315] = 212;
        index[316] = 212;
        index[748] = 213;
        index[332] = 214;
        index[434] = 215;
        index[541] = 216;
        index[734] = 217;
        index[452] = 218;
        index[543] = 219;
        index[549] = 220;
        index[421] = 221;
        index[645] = 222;
        index[648] = 223;
        return index;
    }

    /**
     * List adapter whose rows are the COUNTRIES entries in array order; it holds no copy of the
     * data.
     */
    public static class CountryCodeAdapter extends BaseAdapter {
        public int layoutId;
        public int countryNameViewId;
        public int codeViewId;
        public Context context;

        /**
         * The view ids select which TextViews get the name and the "+code" text. An id of 0 or
         * less turns that text off.
         */
        public CountryCodeAdapter(Context context, int layoutId, int countryNameViewId, int codeViewId) {
            this.layoutId = layoutId;
            this.countryNameViewId = countryNameViewId;
            this.codeViewId = codeViewId;
            this.context = context;
        }

        public String getCountryCodeText(int position) {
            return Integer.toString(PhoneNumberUtils.getCountryArray()[position].code);
        }

        public Country getCountry(int position) {
            return PhoneNumberUtils.getCountryArray()[position];
        }

        @Override
        public int getCount() {
            return PhoneNumberUtils.getCountryArray().length;
        }

        @Override
        public Object getItem(int position) {
            return this.getCountry(position);
        }

        @Override
        @SuppressLint("ViewHolder")
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row view is reused as is. Only a missing one is inflated from layoutId.
            if (view == null) {
                view = View.inflate(context, layoutId, null);
            }

            // The row and both text views are tagged with the position, so a click handler can map
            // any of them back to COUNTRIES.
            view.setTag(Integer.valueOf(position));
            TextView textView;
            if (countryNameViewId > 0) {
                textView = (TextView) view.findViewById(countryNameViewId);
                if (textView != null) {
                    textView.setText(PhoneNumberUtils.getCountryArray()[position].name);
                    textView.setTag(Integer.valueOf(position));
                }
            }

            if (codeViewId > 0) {
                textView = (TextView) view.findViewById(codeViewId);
                if (textView != null) {
                    textView.setText(Logger.builder("+").append(this.getCountryCodeText(position)).toString());
                    textView.setTag(Integer.valueOf(position));
                }
            }

            return view;
        }

        @Override
        public long getItemId(int position) {
            // The position is the id. hasStableIds can report true because COUNTRIES is a final
            // array whose order never changes at runtime.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Result of parsePhoneNumber. countryCode and nationalNumber stay 0 when unknown, and the
     * string fields stay null unless a step filled them.
     */
    public static class PhoneInfo {
        public boolean isValid = false;
        public boolean isMobile = false;
        public String carrierCode = null;
        public String displayName = null;
        public String regionName = null;
        public long countryCode = 0L;
        public long nationalNumber = 0L;
    }

    /**
     * Plain holder for a country name and its dialing code, with an optional alternateName used by
     * getNumberDescription for short labels.
     */
    public static class Country {
        public String name = "";
        public String alternateName = "";
        public int code = 0;

        /**
         * The two-argument form leaves alternateName null, replacing the field's "" default.
         */
        public Country(String name, int code) {
            this.name = name;
            this.alternateName = null;
            this.code = code;
        }

        public Country(String name, String alternateName, int code) {
            this.name = name;
            this.alternateName = alternateName;
            this.code = code;
        }
    }
}
