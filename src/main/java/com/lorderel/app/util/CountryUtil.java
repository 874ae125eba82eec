/*
 * Converts between the country spinner's position and a country code, where positions 0–4 map to
 * US, AUS, CA, NZ and UK. Both directions fall back to US and position 0.
 */
package com.lorderel.app.util;

import android.widget.Spinner;

import com.lorderel.app.R;

public class CountryUtil {

	/**
	 * A null spinner or a position outside 0–4 falls back to "US". For example, position 3 gives
	 * "NZ".
	 */
	public static String getSelection(Spinner countrySpinner) {
		int selectedValue = 0;
		if (null != countrySpinner) {
			selectedValue = countrySpinner.getSelectedItemPosition();
		}
		String country;
		switch (selectedValue) {
		case 0:		//0-United States
			country = "US";
			break;
		case 1: 	//1-Australia
			country = "AUS";
			break;
		case 2:		//2-Canada
			country = "CA";
			break;
		case 3: 	//3-New Zealand
			country = "NZ";
			break;
		case 4:		//4-United Kingdom
			country = "UK";
			break;
		default:
			country = "US";
			break;
		}
		return country;
	}
	
	/**
	 * A null spinner is ignored. Indices 0–4 of country_array are read, so the resource needs at
	 * least five entries. The tests don't use i, so each pass gives the same result.
	 */
	public static void setSelection(Spinner countrySpinner, String country) {
		if (null != countrySpinner) {
			String[] countryArray = countrySpinner.getResources().getStringArray(R.array.country_array);    
			int selectedValue = 0;
			for (int i=0; i<countryArray.length; i++){
				// Either the resource entry or the short code matches, ignoring case. For example,
				// "ca" fails the first two tests and gets position 2. Earlier branches win, and a
				// null or unmatched country keeps position 0.
				if (countryArray[0].equalsIgnoreCase(country) || "US".equalsIgnoreCase(country)){
					selectedValue = 0;    //0-United States
				}else if(countryArray[1].equalsIgnoreCase(country) || "AUS".equalsIgnoreCase(country)){
					selectedValue = 1;    //1-Australia
				}else if(countryArray[2].equalsIgnoreCase(country) || "CA".equalsIgnoreCase(country)){
					selectedValue = 2;    //2-Canada
				}else if(countryArray[3].equalsIgnoreCase(country) || "NZ".equalsIgnoreCase(country)){
					selectedValue = 3;    //3-New Zealand;
				}else if(countryArray[4].equalsIgnoreCase(country) || "UK".equalsIgnoreCase(country)){
					selectedValue = 4;    //4-United Kingdom;
				}
			}
			countrySpinner.setSelection(selectedValue);
		}
	}
}
