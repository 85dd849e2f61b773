package com.elmetia.core;

import android.content.Context;

import com.elmetia.model.CountryInfo;
import com.elmetia.res.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Scanner;

/**
 * The countries of the phone screens, read once from res/raw/countries ("ISO dial-code" a line),
 * named in the device's language and sorted by name. Each country is one shared instance.
 */
public class CountryManager {
    private static ArrayList<CountryInfo> countries;

    public static ArrayList<CountryInfo> getCountryList(Context context) {
        // Built on the first call and kept for the process; later calls return the same list, so
        // callers must not change it.
        if (countries == null) {
            countries = new ArrayList<CountryInfo>();
            Scanner in = new Scanner(context.getResources().openRawResource(R.raw.countries), "UTF-8");
            // Reads tokens in pairs; an odd token count makes the last next() throw
            // NoSuchElementException.
            while (in.hasNext()) {
                CountryInfo country = new CountryInfo();
                country.isoCode = in.next();
                country.dialCode = in.next();
                // Named in the default locale at first load; a later language change does not
                // rename the countries.
                country.name = new Locale("", country.isoCode).getDisplayCountry();
                countries.add(country);
            }
            in.close();
            // Sorts by the default locale's collation rather than by char codes.
            final Collator collator = Collator.getInstance();
            Collections.sort(countries, new Comparator<CountryInfo>() {
                @Override
                public int compare(CountryInfo a, CountryInfo b) {
                    return collator.compare(a.name, b.name);
                }
            });
        }
        return countries;
    }

    /**
     * The country of an ISO code in either case, or null.
     */
    public static CountryInfo getCountry(Context context, String isoCode) {
        for (CountryInfo country : getCountryList(context)) {
            // equalsIgnoreCase is false for null, so a null code gives null.
            if (country.isoCode.equalsIgnoreCase(isoCode)) {
                return country;
            }
        }
        return null;
    }
}
