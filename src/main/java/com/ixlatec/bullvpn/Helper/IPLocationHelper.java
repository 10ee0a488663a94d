/*
 * Turns an English country name into its Farsi name using the locale data built into the JDK.
 */
package com.ixlatec.bullvpn.Helper;

import java.util.Locale;

public class IPLocationHelper {
    /**
     * English country name to the Farsi one, through the JDK's locale names; an unknown name is
     * returned as given.
     */
    public static String getFarsiCountryName(String englishName) {
        // Scans all ISO codes on every call, ignoring case, and the first code whose English name
        // matches wins.
        for (String code : Locale.getISOCountries()) {
            Locale country = new Locale("", code);
            if (country.getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(englishName))
                return country.getDisplayCountry(new Locale("fa"));
        }
        return englishName;
    }
}
