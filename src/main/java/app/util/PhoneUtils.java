/*
 * Works out which country a phone and its numbers belong to, and normalises, checks and formats
 * numbers, keeping all results in static fields shared by every caller. The constructor stores the
 * context, reads the SIM and network operator codes once, builds the calling-code map from
 * COUNTRIES, and then picks the default country from the SIM first and the network second. The
 * number lookups read that map and the default code, so they expect a constructed instance first.
 * An operator MCC is turned into a country through countryIndexTable, while a dialled number is
 * turned into one through its leading calling-code digits. Validation, classification and
 * formatting go to libphonenumber, and further helpers read the contacts provider, write the call
 * log and feed COUNTRIES to a list adapter.
 */
package app.util;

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

public class PhoneUtils
{
    public static final String TAG = "PhoneUtils";

    /**
     * Ten digits is the length at which toFullNumber may look for a known code prefix, and the
     * lower bound isPossibleNumber applies.
     */
    public static final int MIN_NATIONAL_LENGTH = 10;

    /**
     * Set by the constructor and read by loadTelephonyInfo, getPhoneNumber and
     * getDevicePhoneNumber; until it is set, those calls have no context to ask for the telephony
     * service.
     */
    public static Context context;
    /**
     * Built during static initialisation and indexed by a three-digit MCC, it holds 1-based
     * positions in COUNTRIES, with 0 meaning no country.
     */
    public static int[] countryIndexTable = buildCountryIndexTable();

    /**
     * Calling codes are kept as decimal strings such as "49" and stay null until a lookup
     * succeeds; updateNetworkCountry and updateSimCountry fill each one only once.
     */
    public static String networkCountryCode = null;
    public static String networkCountryName = "";
    public static String simCountryCode = null;
    public static String simCountryName = "";
    public static String defaultCountryCode = null;
    public static String defaultCountryName = "";
    /**
     * Maps a calling code to its Country and is filled once by buildCountryMap; where entries
     * share a code, the later one in COUNTRIES wins.
     */
    public static Map<Integer, Country> countryByCode = null;

    /**
     * Filled once by loadTelephonyInfo from the operator strings; 0 means the value was absent or
     * could not be read, and setNetworkOperator may later replace the network pair.
     */
    public static String operatorName = null;
    public static int networkMcc = 0;
    public static int networkMnc = 0;
    public static int simMcc = 0;
    public static int simMnc = 0;

    /**
     * Holds a 0-based position in COUNTRIES. Both findCountryByCode (which writes -1 when the MCC
     * had no country) and selectCountry write it, so it reflects whichever of them ran last.
     */
    public static int lastCountryIndex = -1;

    /**
     * initialized stops loadTelephonyInfo from reading again, while ready is set only at the end
     * of the constructor and gates setNetworkOperator.
     */
    public static boolean initialized = false;
    public static boolean ready = false;

    /**
     * Longest digit count that isPossibleNumber accepts.
     */
    public static final int MAX_NUMBER_LENGTH = 15;
    public static final int MIN_SHORT_LENGTH = 7;

    public PhoneUtils(Context ctx)
    {
        super();
        context = ctx;
        // Resetting initialized forces a fresh telephony read for each new instance, while the map
        // build and the country updates skip work that is already done.
        initialized = false;
        ready = false;

        // loadTelephonyInfo must run before initDefaultCountry, whose MCC lookups read networkMcc
        // and simMcc, and buildCountryMap must run before any findCountry call.
        loadTelephonyInfo();
        buildCountryMap();
        initDefaultCountry();
        ready = true;
    }

    /**
     * Every entry uses the two-argument constructor, so shortName is null throughout. The order
     * here fixes the positions used by countryIndexTable, the label arrays, the adapter and
     * getCountryIndexByCode, so inserting or removing an entry shifts all of them. Code 1 appears
     * twice, and some names appear with several codes.
     */
    public static final Country[] COUNTRIES = {

    new Country("Afghanistan", 93), new Country("Albania", 355), new Country("Algeria", 213),
    new Country("American Samoa", 1684), new Country("Andorra", 376), new Country("Angola", 244),
    new Country("Anguilla", 1264), new Country("Antigua", 1268), new Country("Argentina", 54),
    new Country("Armenia", 374), new Country("Aruba", 297), new Country("Australia", 61),
    new Country("Austria", 43), new Country("Azerbaijan", 994), new Country("Bahamas", 1242),
    new Country("Bahrain", 973), new Country("Bangladesh", 880), new Country("Barbados", 1246),
    new Country("Belarus", 375), new Country("Belgium", 32), new Country("Belize", 501),
    new Country("Benin", 229), new Country("Bermuda", 1441), new Country("Bhutan", 975),
    new Country("Bolivia", 591), new Country("Bosnia", 387), new Country("Botswana", 267),
    new Country("Brazil", 55), new Country("British Virgin Islands", 1284), new Country("Brunei", 673),
    new Country("Bulgaria", 359), new Country("Burkina Faso", 226), new Country("Burundi", 257),
    new Country("Cambodia", 855), new Country("Cameroon", 237), new Country("Canada", 1),
    new Country("Cape Verde", 238), new Country("Cayman Islands", 1345),
    new Country("Central African Republic", 236), new Country("Chad", 235), new Country("Chile", 56),
    new Country("China", 86), new Country("Colombia", 57), new Country("Comoros", 269),
    new Country("Congo Brazzaville", 242), new Country("Cook", 682), new Country("Costa Rica", 506),
    new Country("Croatia", 385), new Country("Cuba", 53), new Country("Cyprus", 357),
    new Country("Czech Republic", 420), new Country("Denmark", 45), new Country("Djibouti", 253),
    new Country("Dominica", 1767), new Country("Dominican Republic", 1809),
    new Country("Dominican Republic", 1829), new Country("Dominican Republic", 1849),
    new Country("DR of Congo", 243), new Country("East Timor", 670), 
    new Country("Ecuador", 593), new Country("Egypt", 20), new Country("El Salvador", 503),
    new Country("Equatorial Guinea", 240), new Country("Eritrea", 291), new Country("Estonia", 372),
    new Country("Ethiopia", 251), new Country("Faeroe", 298), new Country("Falklands", 500),
    new Country("Fiji", 679), new Country("Finland", 358), new Country("France", 33),
    new Country("French Guiana", 594), new Country("French Polynesia", 689),
    new Country("Gabon", 241), new Country("Gambia", 220), new Country("Georgia", 995),
    new Country("Germany", 49), new Country("Ghana", 233), new Country("Gibraltar", 350),
    new Country("Greece", 30), new Country("Greenland", 299), new Country("Grenada", 1473),
    new Country("Guadeloupe", 590), new Country("Guam", 1671), new Country("Guatemala", 502),
    new Country("Guinea Bissau", 245), new Country("Guinea Republic", 224), new Country("Guyana", 592),
    new Country("Haiti", 509), new Country("Honduras", 504), new Country("Hong Kong", 852),
    new Country("Hungary", 36), new Country("Iceland", 354), new Country("India", 91),
    new Country("Indonesia", 62), new Country("Iran", 98), new Country("Iraq", 964),
    new Country("Ireland", 353), new Country("Israel", 972), new Country("Italy", 39),
    new Country("Ivory Coast", 225), new Country("Jamaica", 1876), new Country("Japan", 81),
    new Country("Jordan", 962), new Country("Kazakhstan", 76), new Country("Kazakhstan", 77),
    new Country("Kenya", 254), new Country("Kiribati", 686), new Country("Kuwait", 965),
    new Country("Kyrghyzstan", 996), new Country("Laos", 856), new Country("Latvia", 371),
    new Country("Lebanon", 961), new Country("Lesotho", 266), new Country("Liberia", 231),
    new Country("Libya", 218), new Country("Liechtenstein", 423), new Country("Lithuania", 370),
    new Country("Luxemburg", 352), new Country("Macau", 853), new Country("Macedonia", 389),
    new Country("Madagascar", 261), new Country("Malawi", 265), new Country("Malaysia", 60),
    new Country("Maldives", 960), new Country("Mali", 223), new Country("Malta", 356),
    new Country("Marshall Islands", 692), new Country("Martinique", 596), new Country("Mauritania", 222),
    new Country("Mauritius", 230), new Country("Mexico", 52), new Country("Micronesia", 691),
    new Country("Moldova", 373), new Country("Monaco", 377), new Country("Mongolia", 976),
    new Country("Montenegro", 382), new Country("Montserrat", 1664), new Country("Morocco", 212),
    new Country("Mozambique", 258), new Country("Myanmar", 95), new Country("Namibia", 264),
    new Country("Nauru", 674), new Country("Nepal", 977), new Country("Netherlands", 31),
    new Country("Netherlands Antillas", 599), new Country("New Caledonia", 687),
    new Country("New Zealand", 64), new Country("Nicaragua", 505), new Country("Niger", 227),
    new Country("Nigeria", 234), new Country("North Korea", 850), new Country("Norway", 47),
    new Country("Oman", 968), new Country("Pakistan", 92), new Country("Palau", 680),
    new Country("Palestine Authority", 970), new Country("Panama", 507), new Country("Papua New Guinea", 675),
    new Country("Paraguay", 595), new Country("Peru", 51), new Country("Philippines", 63),
    new Country("Poland", 48), new Country("Portugal", 351), new Country("Puerto Rico", 1787),
    new Country("Puerto Rico", 1939), new Country("Qatar", 974), new Country("Reunion", 262),
    new Country("Romania", 40), new Country("Russia", 7), new Country("Rwanda", 250),
    new Country("Saint Kitts and Nevis", 1869), new Country("Saint Lucia", 1758),
    new Country("Saint Vincent and the Grenadines", 1784), new Country("San Marino", 378),
    new Country("Sao Tome & Principe", 239), new Country("Saudi Arabia", 966),
    new Country("Senegal", 221), new Country("Serbia", 381), new Country("Seychelles", 248),
    new Country("Sierra Leone", 232), new Country("Singapore", 65), new Country("Slovakia", 421),
    new Country("Slovenia", 386), new Country("Solomon Islands", 677), new Country("Somalia", 252),
    new Country("South Africa", 27), new Country("South Korea", 82), new Country("Spain", 34),
    new Country("Sri Lanka", 94), new Country("Sudan", 249), new Country("Suriname", 597),
    new Country("Swaziland", 268), new Country("Sweden", 46), new Country("Switzerland", 41),
    new Country("Syria", 963), new Country("Taiwan", 886), new Country("Tajikistan", 992),
    new Country("Tanzania", 255), new Country("Thailand", 66), new Country("Togo", 228),
    new Country("Tonga", 676), new Country("Trinidad & Tobago", 1868), new Country("Tunisia", 216),
    new Country("Turkey", 90), new Country("Turkmenistan", 993), new Country("Turks and Caicos", 1649),
    new Country("Uganda", 256), new Country("Ukraine", 380), new Country("United Arab Emirates", 971),
    new Country("United Kingdom", 44), new Country("United States", 1), new Country("Uruguay", 598),
    new Country("US Virgin Islands", 1340), new Country("Uzbekistan", 998), new Country("Vanuatu", 678),
    new Country("Venezuela", 58), new Country("Vietnam", 84), new Country("Wallis and Futuna", 681),
    new Country("Western Samoa", 685), new Country("Yemen", 967), new Country("Zambia", 260),
    new Country("Zimbabwe", 263) };

    // maps mobile country codes (MCC) to 1-based positions in COUNTRIES
    public static int[] buildCountryIndexTable()
    {
        // Slots run from 0 to 999, and findCountryByCode rejects codes below 200 before indexing.
        final int MAX_CODE = 1000;
        int[] index = new int[MAX_CODE];
        // Worked example: findCountryByCode(412) reads 1 here, subtracts one and returns
        // COUNTRIES[0]; a slot that is never written stays 0 and yields no country.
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
        // Two MCCs may share a position, and both then resolve to the same Country.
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
        // A run of consecutive MCCs can all point at one position, as 310 to 316 do here.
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

    // container for country data
    public static class Country
    {
        /**
         * name is what lists show, shortName is used by getRegionName's short format when it is
         * not null, and code is the calling code without '+'.
         */
        public String name = "";
        public String shortName = "";
        public int code = 0;

        public Country(String name, String shortName, int code)
        {
            this.name = name;
            this.shortName = shortName;
            this.code = code;
        }

        /**
         * Leaves shortName null, so getRegionName falls back to name for every country built this
         * way.
         */
        public Country(String name,
            int code)
        {
            this.name = name;
            this.shortName = null;
            this.code = code;
        }

    }

    // fills the calling code -> country lookup once
    private void buildCountryMap()
    {
        // Filled only once per process, so later constructors reuse the existing map.
        if (countryByCode != null)
        {
            return;
        }
        countryByCode = new HashMap<>();
        for (int i = 0; i < COUNTRIES.length; i++)
        {
            // put overwrites on a repeated key: Canada and United States both use 1, and the later
            // United States entry is what get(1) returns.
            countryByCode.put(COUNTRIES[i].code, COUNTRIES[i]);
        }
    }

    public static void loadTelephonyInfo()
    {
        if (initialized)
        {
            return;
        }
        // Set before the reads so that a failure is not retried; any exception, such as a missing
        // context, leaves the operator fields at their defaults.
        initialized = true;
        try
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The SIM operator name wins, and the network operator name is only a fallback when it
            // is empty.
            operatorName = tm.getSimOperatorName();
            if (TextUtils.isEmpty(operatorName))
            {
                operatorName = tm.getNetworkOperatorName();
            }
            String networkOperator = tm.getNetworkOperator();
            // The operator string is an MCC followed by the MNC, and the length check demands at
            // least one MNC digit; for example "31026" gives MCC 310 and MNC 26.
            if (!TextUtils.isEmpty(networkOperator) && networkOperator.length() > 3)
            {
                // A non-numeric part throws NumberFormatException, which the catch swallows,
                // leaving any value not yet parsed at 0.
                networkMcc = Integer.parseInt(networkOperator.substring(0, 3));
                networkMnc = Integer.parseInt(networkOperator.substring(3));
            }
            String simOperator = tm.getSimOperator();
            if (!TextUtils.isEmpty(simOperator) && simOperator.length() > 3)
            {
                simMcc = Integer.parseInt(simOperator.substring(0, 3));
                simMnc = Integer.parseInt(simOperator.substring(3));
            }
        }
        catch (Exception e)
        {
        }
    }

    public static String getOperatorName()
    {
        return operatorName;
    }

    public static boolean isRoaming()
    {
        // True only when both MCCs are known, they differ and the network MCC resolved to a
        // country name. The MCCs may be ones set by setNetworkOperator, but the network country
        // name stays the one resolved first.
        if (networkMcc > 0 && simMcc > 0)
        {
            if (networkMcc != simMcc)
            {
                if (!TextUtils.isEmpty(getNetworkCountryName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isNetworkCountryEmpty()
    {
        return TextUtils.isEmpty(getNetworkCountryName());
    }

    public static void initDefaultCountry()
    {
        // Only an empty default triggers a refresh of the network and SIM countries. Either way
        // the default is then overwritten from the SIM country, falling back to the network
        // country, and it stays null when neither resolved.
        if (TextUtils.isEmpty(getDefaultCountryCode()))
        {
            updateNetworkCountry();
            updateSimCountry();
        }
        defaultCountryCode = simCountryCode;
        defaultCountryName = simCountryName;
        if (TextUtils.isEmpty(getDefaultCountryCode()))
        {
            defaultCountryCode = networkCountryCode;
            defaultCountryName = networkCountryName;
        }
    }

    public static void updateNetworkCountry()
    {
        // Resolves only once, because a non-empty code means an earlier call already succeeded. An
        // MCC of 0 falls outside findCountryByCode's range and leaves the fields untouched.
        if (!TextUtils.isEmpty(networkCountryCode))
        {
            return;
        }
        Country country = PhoneUtils.findCountryByCode(networkMcc);
        if (country == null)
        {
            return;
        }
        networkCountryCode = Integer.toString(country.code);
        networkCountryName = country.name;
    }

    public static void updateSimCountry()
    {
        if (!TextUtils.isEmpty(simCountryCode))
        {
            return;
        }
        Country country = null;
        // The simMcc > 0 guard keeps the lookup from running when the SIM gave no MCC.
        if (simMcc > 0)
        {
            country = PhoneUtils.findCountryByCode(simMcc);
        }
        if (country != null)
        {
            simCountryCode = Integer.toString(country.code);
            simCountryName = country.name;
        }
    }

    public static int countLeadingZeros(String s)
    {
        // Counts only the unbroken run of '0' at the start: "0049" gives 2, "1002" gives 0 and ""
        // gives 0.
        int c = 0;
        for (int i = 0; i < s.length(); i++)
        {
            if ('0' == s.charAt(i))
            {
                c++;
            }
            else
            {
                break;
            }
        }
        return c;
    }

    public static Country findCountryByCode(int code)
    {
        // Makes sure the MCCs have been read, although the lookup itself only uses the argument.
        loadTelephonyInfo();
        // Codes outside 200 to 1000 return null at once, without touching lastCountryIndex.
        if ((code < 200) || (code > 1000))
        {
            return null;
        }
        try
        {
            // The table holds 1-based positions, so subtracting one turns an empty slot into -1
            // (no country) and a 1 into COUNTRIES[0]. lastCountryIndex keeps the value even when
            // it is -1, and any exception during the lookup gives null.
            lastCountryIndex = countryIndexTable[code] - 1;
            if (lastCountryIndex >= 0)
            {
                return PhoneUtils.COUNTRIES[lastCountryIndex];
            }
        }
        catch (NumberFormatException e)
        {
        }
        catch (Exception e)
        {
        }
        return null;
    }

    public static String getCountryCodeOf(String phoneNumber)
    {
        // The result is the calling code as text, such as "44", or "" when findCountry finds
        // nothing.
        Country country = PhoneUtils.findCountry(phoneNumber);
        if (country == null)
        {
            return "";
        }
        return String.valueOf(country.code);
    }

    public static Country findCountry(String phone)
    {
        // Lookups use the number's full international form, so a national number picks up the
        // default calling code first.
        String number = normalizeNumber(phone);
        if (TextUtils.isEmpty(number))
        {
            return null;
        }
        int code = 0;
        try
        {
            // Only the first four digits pick the country, and a parse failure gives null.
            code = Integer.parseInt(number.substring(0, 4));
        }
        catch (Exception e)
        {
            return null;
        }
        // toll-free numbers belong to the home country
        if (code == 1800 || code == 1600 || code == 1888 || code == 1877 || code == 1866 || code == 1855
            || code == 1844 || code == 1833 || (code / 10 == 800))
        {
            // A toll-free prefix resolves to the default country: with default "44", "18005551234"
            // resolves to the code-44 entry. With no usable default it falls through to the rules
            // below, where any 18xx lands on code 1.
            String home = PhoneUtils.getDefaultCountryCode();
            int homeCode = 0;
            try
            {
                if (home != null)
                {
                    homeCode = Integer.parseInt(home);
                }
            }
            catch (Exception e)
            {
            }
            // A missing or non-numeric default leaves homeCode at 0, so the toll-free shortcut is
            // skipped.
            if (homeCode > 0)
            {
                return countryByCode.get(homeCode);
            }
        }
        // Any 1xxx prefix resolves to code 1, which the map answers with its last code-1 entry, so
        // four-digit codes in COUNTRIES such as 1876 are not returned by this method.
        if (1000 <= code && code < 2000)
        {
            return countryByCode.get(1);
        }
        // In the same way, 7xxx goes to code 7 before any two-digit 7x entry is tried.
        if (7000 <= code && code < 8000)
        {
            return countryByCode.get(7);
        }
        // Tries two digits, then three, then all four. "4915112345678" gives 4915, and 4915/100 =
        // 49 matches. "35312345678" gives 3531: 35 has no entry, so 353 is tried and matches.
        Country country = countryByCode.get(code / 100);
        if (country != null)
        {
            return country;
        }
        country = countryByCode.get(code / 10);
        if (country != null)
        {
            return country;
        }
        return countryByCode.get(code);
    }

    // -1 for an invalid number, 0 for a mobile number, 1 for any other valid number
    public static int classifyNumber(String phone)
    {
        // Leading zeros and every non-digit are removed and a '+' is put back, so libphonenumber
        // reads the country code from the digits themselves; a parse failure gives -1.
        String clean = PhoneUtils.cleanNumber(phone, true, true);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        Phonenumber.PhoneNumber phoneNumber;

        try
        {
            phoneNumber = phoneUtil.parse("+" + clean, "");
        }
        catch (NumberParseException e)
        {
            return -1;
        }
        boolean isValid = phoneUtil.isValidNumber(phoneNumber);
        if (!isValid)
        {
            return -1;
        }
        // FIXED_LINE_OR_MOBILE and PAGER also count as mobile through isMobileType, and every
        // other valid type, toll-free included, gives 1.
        PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(phoneNumber);
        if (PhoneUtils.isMobileType(type))
        {
            return 0; // mobile number
        }
        return 1; // landline number
    }

    /**
     * Result holder for parseNumberInfo, where displayCountry always receives the same text as
     * countryName, and mobile and carrier are filled only for valid numbers.
     */
    public static class PhoneInfo
    {
        public boolean valid = false;
        public boolean mobile = false;
        public String nationalNumber = null;
        public String displayCountry = null;
        public String countryName = null;
        public String carrier = null;
    }

    public static PhoneInfo parseNumberInfo(String phone)
    {
        PhoneInfo info = new PhoneUtils.PhoneInfo();
        // Cleaned the same way as in classifyNumber, with a '+' added before parsing.
        String clean = PhoneUtils.cleanNumber(phone, true, true);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        Phonenumber.PhoneNumber phoneNumber;

        try
        {
            phoneNumber = phoneUtil.parse("+" + clean, "");
        }
        catch (NumberParseException e)
        {
            // A number libphonenumber cannot parse still gets a country label from this class's
            // own prefix rules in getRegionName.
            info.valid = false;
            info.countryName = getRegionName(clean, false);
            info.displayCountry = info.countryName;
            return info;
        }
        info.valid = phoneUtil.isValidNumber(phoneNumber);
        if (!info.valid)
        {
            info.countryName = getRegionName(clean, false);
            info.displayCountry = info.countryName;
            return info;
        }
        // The region code from libphonenumber becomes an English country name through Locale, and
        // an empty name falls back to getRegionName.
        Locale locale = new Locale("en", phoneUtil.getRegionCodeForNumber(phoneNumber));
        info.countryName = locale.getDisplayCountry();
        if (TextUtils.isEmpty(info.countryName))
        {
            info.countryName = getRegionName(clean, false);
        }
        info.displayCountry = info.countryName;
        info.mobile = isMobileType(phoneUtil.getNumberType(phoneNumber));
        // carrier holds the parsed number's preferred domestic carrier code, not an operator name.
        info.carrier = phoneNumber.getPreferredDomesticCarrierCode();
        return info;
    }

    public static boolean isMobileType(PhoneNumberUtil.PhoneNumberType type)
    {
        return (type == PhoneNumberUtil.PhoneNumberType.MOBILE)
            || (type == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)
            || (type == PhoneNumberUtil.PhoneNumberType.PAGER);
    }

    public static String normalizeNumber(String phone)
    {
        // This is toFullNumber without the known-code check; findCountry, and through it
        // getCountryCodeOf and getRegionName, depend on its output.
        return PhoneUtils.toFullNumber(phone, false);
    }

    /*
     * Builds the full international form of a number: drops a leading '+' or '?', leading zeros and an "011" exit
     * code, and prepends the default country code when no prefix is detected. Returns "" for numbers that are too
     * short or not numeric.
     */
    public static String toFullNumber(String phone, boolean checkCode)
    {
        // The default is read once here; with no default country set, national numbers come back
        // without a calling code.
        String forceCode = PhoneUtils.defaultCountryCode;

        boolean hasPrefix = false;
        // Keeps the digits plus a '+' standing before the first digit. Leading zeros are kept here
        // because the steps below read them.
        String inNumber = cleanNumber(phone, false, false);
        String ret = "";
        int zeroCount = 0;
        if (inNumber.startsWith("+") || inNumber.startsWith("?"))
        {
            inNumber = inNumber.substring(1);
            hasPrefix = true;
        }
        // strip leading zeros
        zeroCount = countLeadingZeros(inNumber);
        // A single leading zero marks a national trunk prefix and does not count as a prefix,
        // while two or more mean an international call: "0049 151 2345678" becomes "491512345678"
        // with hasPrefix true.
        if (zeroCount > 0)
        {
            inNumber = inNumber.substring(zeroCount);
            hasPrefix = hasPrefix || (zeroCount > 1);
            // Leading zeros followed by "11" and at least 11 characters are taken as the "011"
            // exit code: "011 44 20 7946 0000" becomes "11442079460000" and then "442079460000".
            if (inNumber.startsWith("11") && inNumber.length() >= 11)
            {
                inNumber = inNumber.substring(2);
                zeroCount = countLeadingZeros(inNumber);
                if (zeroCount > 0)
                { // remove zeros after prefix
                    inNumber = inNumber.substring(zeroCount);
                }
                hasPrefix = true;
            }
        }
        if (inNumber.length() == 0)
        {
            return "";
        }
        // parse
        long phoneNumber = 0;
        try
        {
            // A number too long for a long fails here and gives "".
            phoneNumber = Long.parseLong(inNumber);
        }
        catch (Exception e)
        {
            return "";
        }
        // Values under 9999999 are rejected, which covers every number of seven digits or fewer
        // except 9999999 itself.
        if (phoneNumber < 9999999)
        { // defective number, too short
            return "";
        }
        // Eleven or more digits are assumed to start with a calling code already.
        if (inNumber.length() >= 11)
        { // treat as number with preffix
            hasPrefix = true;
        }
        // a national-length number starting with a known country code is taken as already prefixed
        if (checkCode && !hasPrefix && inNumber.length() == MIN_NATIONAL_LENGTH)
        {
            // Each entry of PhoneNumberFormatter.COUNTRY_CODES is compared as a leading string,
            // and the first match stops the search.
            for (int i = 0; i < PhoneNumberFormatter.COUNTRY_CODES.length; i++)
            {
                if (inNumber.startsWith(PhoneNumberFormatter.COUNTRY_CODES[i]))
                {
                    hasPrefix = true;
                    break;
                }
            }
        }
        // Example with default "49": "0151 2345678" loses its zero, stays at 10 digits with no
        // prefix, and becomes "491512345678".
        if (!hasPrefix && forceCode != null)
        { // put default prefix
            inNumber = forceCode + inNumber;
        }
        ret = inNumber;
        return ret;
    }

    /**
     * full number as a long, 0 if it cannot be parsed
     * **/
    public static long parseLongNumber(String phone)
    {
        // Anything toFullNumber rejects comes back as "", which fails to parse and gives 0.
        String inNumber = toFullNumber(phone, false);
        long phoneNumber = 0;
        try
        {
            phoneNumber = Long.parseLong(inNumber);
        }
        catch (Exception e)
        {
            return 0;
        }
        return phoneNumber;
    }

    public static boolean isInternational(String phoneNumber)
    {
        // An unknown country yields "", which does not match a set default, so the number counts
        // as international; with no default set, every number counts as international.
        String phoneCode = getCountryCodeOf(phoneNumber);

        if ((PhoneUtils.getDefaultCountryCode() != null) && (PhoneUtils.getDefaultCountryCode().equals(phoneCode)))
        {
            return false;
        }
        return true;
    }

    public static Country[] getCountryList()
    {
        // Returns the shared array itself, so writes through it change COUNTRIES for every user.
        return PhoneUtils.COUNTRIES;
    }

    /**
     * check number for validity
     * */
    public static boolean isValidNumber(String phone)
    {
        // A number libphonenumber cannot parse is judged only by its digit count through
        // isPossibleNumber, while a parsed number must pass isValidNumber.
        String clean = PhoneUtils.cleanNumber(phone, true, true);
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        Phonenumber.PhoneNumber phoneNumber;

        try
        {
            phoneNumber = phoneUtil.parse("+" + clean, "");
        }
        catch (NumberParseException e)
        {
            return PhoneUtils.isPossibleNumber(clean);
        }
        boolean isValid = phoneUtil.isValidNumber(phoneNumber);
        return isValid;

    }

    public static boolean isPossibleNumber(String clean)
    {
        // The length is checked both before and after cleaning: "(030) 1234" passes the first test
        // at 10 characters but cleans to "301234" and fails.
        if (clean.length() < MIN_NATIONAL_LENGTH)
        {
            return false;
        }
        clean = PhoneUtils.cleanNumber(clean, true, true);
        if (clean.length() < MIN_NATIONAL_LENGTH)
        {
            return false;
        }
        if (clean.length() > MAX_NUMBER_LENGTH)
        {
            return false;
        }
        return true;
    }

    public static String getDefaultCountryName()
    {
        return defaultCountryName;
    }

    public static String getNetworkCountryName()
    {
        return networkCountryName;
    }

    public static String getDefaultCountryCode()
    {
        return defaultCountryCode;
    }

    // makes the country with the given calling code the default one
    public static boolean selectCountry(String cc)
    {
        // An empty code is refused, and a code equal to the current default is accepted without a
        // search.
        if (TextUtils.isEmpty(cc))
        {
            return false;
        }
        if (cc.equals(PhoneUtils.getDefaultCountryCode()))
        {
            return true;
        }
        int countryCode = 0;
        try
        {
            // A non-numeric code leaves countryCode at 0 and is refused.
            countryCode = Integer.parseInt(cc);
        }
        catch (Exception e)
        {
        }
        if (countryCode == 0)
        {
            return false;
        }
        // The first entry with this code wins, so "1" selects Canada, the earlier of the two
        // code-1 entries. The string is stored exactly as passed in.
        for (int i = 0; i < PhoneUtils.COUNTRIES.length; i++)
        {
            if (countryCode == PhoneUtils.COUNTRIES[i].code)
            {
                PhoneUtils.defaultCountryCode = cc;
                PhoneUtils.defaultCountryName = PhoneUtils.COUNTRIES[i].name;
                PhoneUtils.lastCountryIndex = i;
                return true;
            }
        }
        return false;
    }

    public static int getLastCountryIndex()
    {
        // Whichever of findCountryByCode and selectCountry ran last set this value.
        return lastCountryIndex;
    }

    // ---- members the older version's screens call (country lists by position in COUNTRIES) ----

    /** Country names, by position in COUNTRIES. */
    public static final String[] countryNames = buildCountryLabels(false);

    /** "Name (+code)" labels, by position in COUNTRIES. */
    public static final String[] countryCodes = buildCountryLabels(true);

    /**
     * Runs during static initialisation. countryNames and countryCodes must stay declared after
     * COUNTRIES, because static fields initialise in textual order. With the code, a label reads
     * "Germany (+49)".
     */
    private static String[] buildCountryLabels(boolean withCode)
    {
        String[] labels = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++)
        {
            labels[i] = withCode ? COUNTRIES[i].name + " (+" + COUNTRIES[i].code + ")" : COUNTRIES[i].name;
        }
        return labels;
    }

    /** The calling code of the country at this position, or -1 outside the list. */
    public static int getCountryCode(int index)
    {
        // Positions are checked against COUNTRIES.length, so any index the adapter uses is
        // accepted.
        if (index < 0 || index >= COUNTRIES.length)
        {
            return -1;
        }
        return COUNTRIES[index].code;
    }

    /** Position of the phone's own country (SIM, else network), 0 when unknown. */
    public static int getDefaultCountryIndex(Context context)
    {
        try
        {
            // Fills the network and SIM countries if they are still empty and prefers the SIM
            // code. When neither resolved, parseInt(null) throws and the catch returns 0.
            updateNetworkCountry();
            updateSimCountry();
            String code = TextUtils.isEmpty(simCountryCode) ? networkCountryCode : simCountryCode;
            return getCountryIndexByCode(Integer.parseInt(code));
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /** The app's own numbers (+87..., +88...), which are free to call. */
    public static boolean isBraroTecNumber(String number)
    {
        // Leading zeros and separators are removed first, so "0087 ..." and "+88 ..." both match.
        String digits = cleanNumber(number, true, true);
        return digits.startsWith("87") || digits.startsWith("88");
    }

    /** The number's digits (country code first) when it is a valid phone number, else "". */
    public static String validateNumber(String number)
    {
        // Empty digits are refused before validation, and the text returned has no '+' and no
        // leading zeros.
        String digits = cleanNumber(number, true, true);
        return (digits.length() > 0 && isValidNumber(digits)) ? digits : "";
    }

    /** Position in COUNTRIES of the first country with this calling code, or 0 when none has it. */
    public static int getCountryIndexByCode(int callingCode)
    {
        // A linear scan in list order, so code 1 gives Canada's position, the earlier code-1
        // entry.
        for (int i = 0; i < COUNTRIES.length; i++)
        {
            if (COUNTRIES[i].code == callingCode)
            {
                return i;
            }
        }
        return 0;
    }

    public static Country[] getCountries()
    {
        // Returns the same shared array as getCountryList.
        return COUNTRIES;
    }

    // ---- the older version's dialler, contacts, messaging and call screens ----

    /**
     * The number's digits in international form: a '+' or "00" number keeps its own code, a
     * national number ("0..." or up to 10 digits) gets the given calling code. "" for no digits.
     */
    public static String normalizeNumber(String number, String countryCode)
    {
        if (number == null)
        {
            return "";
        }
        String trimmed = number.trim();
        // Digits keep their leading zeros because the "00" and "0" checks below depend on them; a
        // '+' is dropped here and detected on the trimmed text instead.
        String digits = cleanNumber(trimmed, false, true);
        if (digits.length() == 0)
        {
            return "";
        }
        String cc = cleanNumber((countryCode == null) ? "" : countryCode, true, true);
        // The checks run in order: '+', then "00", then "0". With cc "49", "+49 151 234", "0049
        // 151 234" and "0151 234" all give "49151234".
        if (trimmed.startsWith("+"))
        {
            return digits;
        }
        if (digits.startsWith("00"))
        {
            return digits.substring(2);
        }
        if (digits.startsWith("0"))
        {
            return cc + cleanNumber(digits, true, true);
        }
        // Up to 10 digits without a leading zero are treated as national and get cc; longer
        // numbers such as "491512345678" are kept as they are. A null code adds nothing.
        return (digits.length() <= 10) ? cc + digits : digits;
    }

    /** A short service code (fewer than 5 digits), not a subscriber's number. */
    public static boolean isServiceNumber(String number)
    {
        // Counted after dropping leading zeros and non-digits, so "0112" counts as 3 digits, and
        // null or "" also count as service numbers.
        return cleanNumber(number, true, true).length() < 5;
    }

    /** The number in the international format of its country ("+49 151 ..."). */
    public static String formatNumber(String number, String countryCode)
    {
        // "ZZ" is libphonenumber's unknown region, so the digits after '+' alone decide the
        // country; if parsing fails, the unformatted "+" form is returned.
        String full = normalizeNumber(number, countryCode);
        if (full.length() == 0)
        {
            return "";
        }
        try
        {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsed = util.parse("+" + full, "ZZ");
            return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }
        catch (Exception e)
        {
            return "+" + full;
        }
    }

    /**
     * The phone contact with this number: "id", "name" and "displaynumber" (the number as the
     * contact stores it), or "displaynumber" alone when no contact has it. The contact's photo goes
     * into the image view when one is given.
     */
    public static android.content.ContentValues lookupContact(Context context, String number, android.widget.ImageView image)
    {
        android.content.ContentValues values = new android.content.ContentValues();
        if (number == null || number.length() == 0)
        {
            return values;
        }
        // For non-empty input, values always holds the caller's number under "displaynumber",
        // replaced by the contact's stored form when the lookup finds one.
        values.put("displaynumber", number);
        android.database.Cursor c = null;
        try
        {
            // PhoneLookup matches the encoded number against stored numbers, the projection order
            // fixes the column indices 0, 1 and 2 read below, and only the first matching row is
            // used.
            android.net.Uri uri = android.net.Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    android.net.Uri.encode(number));
            c = context.getContentResolver().query(uri, new String[] {android.provider.ContactsContract.PhoneLookup._ID,
                    android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME, android.provider.ContactsContract.PhoneLookup.NUMBER},
                    null, null, null);
            if (c != null && c.moveToFirst())
            {
                long id = c.getLong(0);
                values.put("id", id);
                values.put("name", c.getString(1));
                if (c.getString(2) != null)
                {
                    values.put("displaynumber", c.getString(2));
                }
                if (image != null)
                {
                    android.graphics.drawable.Drawable photo = getContactPhoto(context, id);
                    if (photo != null)
                    {
                        image.setImageDrawable(photo);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // The cursor is closed on every path, including after an exception, which is swallowed
            // and leaves values with whatever was put so far.
            if (c != null)
            {
                c.close();
            }
        }
        return values;
    }

    /** The contact's photo, or null when it has none. */
    public static android.graphics.drawable.Drawable getContactPhoto(Context context, long contactId)
    {
        try
        {
            // A null stream means the contact has no photo, and the stream is closed after
            // decoding even when decoding throws.
            java.io.InputStream in = android.provider.ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), android.content.ContentUris.withAppendedId(
                            android.provider.ContactsContract.Contacts.CONTENT_URI, contactId));
            if (in == null)
            {
                return null;
            }
            try
            {
                return android.graphics.drawable.Drawable.createFromStream(in, "photo");
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Writes a call of this type (1 incoming, 2 outgoing, 3 missed) to the phone's call log; the
     * duration runs from the start to the end time, 0 when the call never started.
     */
    public static android.net.Uri addCallLog(Context context, String number, int type, long endTime, long startTime)
    {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(android.provider.CallLog.Calls.NUMBER, number);
        values.put(android.provider.CallLog.Calls.TYPE, type);
        // The entry is dated at the start of the call, or at its end when it never started. The
        // duration is in whole seconds and never negative: start 1000 and end 61500 give (61500 -
        // 1000) / 1000 = 60.
        values.put(android.provider.CallLog.Calls.DATE, (startTime > 0) ? startTime : endTime);
        values.put(android.provider.CallLog.Calls.DURATION, (startTime > 0) ? Math.max(0, (endTime - startTime) / 1000) : 0);
        values.put(android.provider.CallLog.Calls.NEW, 1);
        try
        {
            // Returns the inserted row's URI, or null when the insert throws.
            return context.getContentResolver().insert(android.provider.CallLog.Calls.CONTENT_URI, values);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * overrides network MCC and MNC once initialized
     * 
     */
    public static void setNetworkOperator(int mcc, int mnc)
    {
        // Ignored until the constructor finishes. The new MCC affects isRoaming and getNetworkMcc
        // but not networkCountryCode, which updateNetworkCountry never resolves again once it is
        // set.
        if (ready)
        {
            networkMcc = mcc;
            networkMnc = mnc;
        }
    }

    public static int getNetworkMcc()
    {
        // Triggers the one-time telephony read when no constructor has done it yet.
        loadTelephonyInfo();
        return networkMcc;
    }

    /*
     * keeps digits and, unless stripPlus is set, a '+' before the first digit; optionally strips leading zeros
     */
    public static String cleanNumber(String number, boolean zeros, boolean stripPlus)
    {
        // Null is treated as "". For example, ("+1 (212) 555", false, false) gives "+1212555",
        // ("1+2", false, false) gives "12", and ("0049 151", true, true) gives "49151".
        if (number == null)
        {
            number = "";
        }
        StringBuffer ret = new StringBuffer(number);
        if (ret.length() <= 0)
        {
            return ret.toString();
        }
        try
        {
            for (int idx = 0; idx < ret.length();)
            {
                char ch = ret.charAt(idx);
                // stripPlus turns true after the first kept character, so at most one '+'
                // survives, and only at the front.
                if ((!stripPlus && ('+' == ch)) || Character.isDigit(ch))
                {
                    idx++;
                    stripPlus = true;
                    continue;
                }
                else
                {
                    ret = ret.deleteCharAt(idx);
                }
            }
            if (!zeros)
            {
                return ret.toString();
            }
            if (ret.length() <= 0)
            {
                return ret.toString();
            }
            // Zeros are stripped only while the text starts with '0', so a kept '+' in front
            // shields them and "+0049" stays as it is.
            while ('0' == ret.charAt(0))
            {
                ret = ret.deleteCharAt(0);
                if (ret.length() <= 0)
                {
                    return ret.toString();
                }
            }
        }
        catch (Exception e)
        {
        }
        return ret.toString();
    }

    public static String removeSpaces(String data)
    {
        // Drops only the space character; tabs and other whitespace stay.
        String res = "";
        for (int i = 0; i < data.length(); i++)
        {
            char ch = data.charAt(i);
            if (ch != ' ')
            {
                res += ch;
            }
        }
        return res;
    }

    /**
     * Lookup strings for containsDigit and containsLetter, which therefore recognise ASCII
     * characters only.
     */
    public static final String DIGITS = "0123456789";
    public static final String LOWER_CASE_LETTERS = "abcdefghijklmnopqrstuvwxyz";
    public static final String UPPER_CASE_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static boolean containsDigit(String data)
    {
        if (data == "")
        {
            return false;
        }
        // Only ASCII digits count, so other Unicode digits are not found.
        for (int i = 0; i < data.length(); i++)
        {
            int ch = data.charAt(i);
            if (DIGITS.indexOf(ch, 0) != -1)
            {
                return true;
            }
        }
        return false;
    }

    public static boolean containsLetter(String data)
    {
        if (data == "")
        {
            return false;
        }
        // Only ASCII letters count, so accented letters are not found.
        for (int i = 0; i < data.length(); i++)
        {
            int ch = data.charAt(i);
            if ((LOWER_CASE_LETTERS + UPPER_CASE_LETTERS).indexOf(ch, 0) != -1)
            {
                return true;
            }
        }
        return false;
    }

    public static String getPhoneNumber()
    {
        // Needs the static context set by the constructor. It falls back to the voicemail number
        // when the line number is null or empty, and may still return null.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNum = tm.getLine1Number();
        if (phoneNum == null || "".compareTo(phoneNum) == 0)
        {
            phoneNum = tm.getVoiceMailNumber();
        }
        return phoneNum;
    }

    public static String getDevicePhoneNumber(String defaultCountry)
    {
        String phoneNumber = "";
        if (defaultCountry == null || "" == defaultCountry)
        {
            // When no country is given, the current default calling code is used.
            defaultCountry = PhoneUtils.getDefaultCountryCode();
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneNumber = tm.getLine1Number();
        if (phoneNumber == null)

        {
            phoneNumber = "";
        }

        // Any non-digit, a leading '+' included, discards the whole number.
        for (int i = 0; i < phoneNumber.length(); i++)
        {
            char ch = phoneNumber.charAt(i);
            if (!Character.isDigit(ch))
            {
                phoneNumber = "";
                break;

            }
        }
        // The country code is stripped only from numbers over 10 characters that start with it:
        // with "49", "491511234567" becomes "1511234567".
        if (defaultCountry != null && phoneNumber.trim().length() > 10 && phoneNumber.trim().startsWith(defaultCountry)
            && phoneNumber.length() > defaultCountry.trim().length())
        {
            StringBuffer buffer = new StringBuffer(phoneNumber);
            buffer.delete(0, defaultCountry.trim().length());
            phoneNumber = buffer.toString();
        }
        return phoneNumber;
    }

    public static String getSubscriberId(Context context)
    {
        String subscriberId = "";
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        subscriberId = mTelephonyMgr.getSubscriberId();
        // Null from TelephonyManager becomes "".
        if (subscriberId == null)
        {
            subscriberId = "";
        }
        return subscriberId;
    }

    // name of the country or region a number belongs to
    public static String getRegionName(String phoneNumber, boolean shortFormat)
    {

        // Known countries come from findCountry. Otherwise the first three digits of the cleaned
        // number choose one of a few fixed labels, and anything else, including a number too short
        // to parse, gets the generic label.
        Country country = findCountry(phoneNumber);
        if (country == null)
        {
            phoneNumber = PhoneUtils.cleanNumber(phoneNumber, true, true);
            int code = 0;
            try
            {
                code = Integer.parseInt(phoneNumber.substring(0, 3));
            }
            catch (Exception e)
            {
            }
            switch (code)
            {
            case 100:
                return "BraroTec Test Call";
            case 262:
                return "Reunion Republic";
            case 672:
                return "Antartica/Norfolk";
            case 883:
                return "Telenor/Voxbon";
            case 881:
                return "Satellite Phones";
            case 882:
                return "Emsat";
            case 870:
                return "Inmarsat";
            default:
                return "International Destination";
            }
        }
        // Code 1 always gets the combined label, whichever code-1 entry findCountry returned.
        if (1 == country.code)
        {
            return shortFormat ? "USA/Canada" : "United States/Canada";
        }
        String countryName = country.name;
        // Entries built with the two-argument constructor have no shortName, so for them the short
        // format also returns the full name.
        if (shortFormat)
        {
            String countryShortName = country.shortName;
            if (countryShortName != null)
            {
                countryName = countryShortName;
            }
        }
        return countryName;
    }

    /**
     * Lists COUNTRIES in array order through a caller-supplied row layout, and puts the row
     * position on the row and on its text views as an Integer tag.
     */
    public static class CountryAdapter extends BaseAdapter
    {
        public int layoutResId;
        public int nameViewId;
        public int codeViewId;
        public Context context;

        /**
         * A view id of 0 or less turns that text field off in getView.
         */
        public CountryAdapter(Context context, int itemLayoutId, int nameViewId, int codeViewId)
        {
            this.layoutResId = itemLayoutId;
            this.nameViewId = nameViewId;
            this.codeViewId = codeViewId;
            this.context = context;
        }

        @Override
        public int getCount()
        {
            return PhoneUtils.getCountryList().length;
        }

        @Override
        public Country getItem(int position)
        {
            return PhoneUtils.getCountryList()[position];
        }

        @Override
        public long getItemId(int position)
        {
            // hasStableIds relies on this: each row's id is its position in COUNTRIES.
            return position;
        }

        @Override
        @SuppressLint("ViewHolder")
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // A recycled view is reused as it is, so every field is rewritten below on each
                // call.
                convertView = View.inflate(this.context, this.layoutResId, null);
            }
            convertView.setTag(Integer.valueOf(position));
            if (this.nameViewId > 0)
            {
                TextView nameView = (TextView) convertView.findViewById(this.nameViewId);
                if (nameView != null)
                {
                    nameView.setText(PhoneUtils.getCountryList()[position].name);
                    nameView.setTag(Integer.valueOf(position));
                }
            }
            if (this.codeViewId > 0)
            {
                TextView codeView = (TextView) convertView.findViewById(this.codeViewId);
                if (codeView != null)
                {
                    // Shows the calling code after a '+', for example "+49".
                    codeView.setText(new StringBuilder("+").append(getCodeText(position)).toString());
                    codeView.setTag(Integer.valueOf(position));
                }
            }
            return convertView;
        }

        public String getCodeText(int position)
        {
            return Integer.toString(PhoneUtils.getCountryList()[position].code);
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

    }


}
