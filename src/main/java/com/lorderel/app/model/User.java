/*
 * Holds the signed-in account and the player speed setting, both kept in Android
 * SharedPreferences. Account data arrives as a server JSON object, is saved by persist under the
 * "user" key of the "userPref" file, and is read back by the Context constructor; clearPreferance
 * removes that key. A second constructor holds sign-up input, which putSignupParams and
 * putAllParams append to request parameter lists. Two naming styles coexist: first_name and
 * last_name are set only by the sign-up constructor or by callers, while firstName and lastName
 * come from JSON and are the ones saved.
 */
package com.lorderel.app.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorderel.app.server.NameValue;
import com.lorderel.app.util.Constants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    /**
     * device_id, membership_status and promo_flag_1 are set by no constructor, and password only
     * by the sign-up one; none of them is saved by persist. The two ints default to 0.
     */
    public String device_id;
    public String email;
    public String first_name;
    public String last_name;
    public int membership_status;
    public int promo_flag_1;
    public String cc_rc;
    public String bill1, bill2, city, state, zip, country;
    /**
     * Only the four-argument constructor sets this to true.
     */
    private boolean isSignup = false;
    public String password;
    public String authToken;
    public String id;
    public String firstName;
    public String lastName;
    public String ccLfn;
    public String clubPricingDetails;

    /**
     * Loads the user stored by {@link #persist(Context)}.
     */
    public User(Context context) {
        // A missing entry falls back to "{}", which parses to an object with no keys, so every
        // field becomes "" and isEmpty returns true. Text that fails to parse leaves every field
        // null, which isEmpty also reports as empty.
        SharedPreferences userPreferances = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
        String userString = userPreferances.getString("user", "{}");
        if (userString != null) {
            try {
                JSONObject userJson = new JSONObject(userString);
                // Parsing goes through the JSON constructor so the key names match those written
                // by toJSONObject. Only the fields toJSONObject saves are copied, so first_name,
                // last_name, password and device_id stay null.
                User user = new User(userJson);
                authToken = user.authToken;
                id = user.id;
                email = user.email;
                firstName = user.firstName;
                lastName = user.lastName;
                bill1 = user.bill1;
                bill2 = user.bill2;
                city = user.city;
                state = user.state;
                zip = user.zip;
                country = user.country;
                cc_rc = user.cc_rc;
                ccLfn = user.ccLfn;
                clubPricingDetails = user.clubPricingDetails;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public User(String first_name, String last_name, String email, String password) {
        this.first_name = first_name;
        this.last_name = last_name;
        this.email = email;
        this.password = password;
        isSignup = true;
    }

    /**
     * authToken's explicit "" fallback gives the same result plain optString gives the other
     * fields for a missing key.
     */
    public User(JSONObject jsonObject) {
        if (jsonObject != null) {
            authToken = jsonObject.optString("auth_token", "");
            id = jsonObject.optString("id");
            email = jsonObject.optString("email");
            firstName = jsonObject.optString("first_name");
            lastName = jsonObject.optString("last_name");
            bill1 = jsonObject.optString("bill1");
            bill2 = jsonObject.optString("bill2");
            city = jsonObject.optString("city");
            state = jsonObject.optString("state");
            zip = jsonObject.optString("zip");
            country = jsonObject.optString("country");
            cc_rc = jsonObject.optString("cc_rc");
            ccLfn = jsonObject.optString("cc_lfn");
            clubPricingDetails = jsonObject.optString("club_pricing_details");
        }
    }

    /**
     * Appends the four sign-up values in a fixed order to the caller's list without clearing it,
     * so calling it twice adds the entries twice.
     */
    public void putSignupParams(List<NameValue> params) {
        if (params == null) {
            params = new ArrayList<>();
        }
        params.add(new NameValue("first_name", first_name));
        params.add(new NameValue("last_name", last_name));
        params.add(new NameValue("email", email));
        params.add(new NameValue("password", password));
    }

    /**
     * Appends fourteen entries. Names prefer the sign-up fields and fall back to the JSON ones: a
     * user loaded from preferences has first_name null, so firstName is sent, while a sign-up
     * user's first_name wins. The int fields go out as text, so an unset membership_status is sent
     * as "0".
     */
    public void putAllParams(List<NameValue> params) {
        if (params == null) {
            params = new ArrayList<>();
        }
        params.add(new NameValue("device_id", device_id));
        params.add(new NameValue("auth_token", authToken));
        params.add(new NameValue("email", email));
        params.add(new NameValue("first_name", first_name != null ? first_name : firstName));
        params.add(new NameValue("last_name", last_name != null ? last_name : lastName));
        params.add(new NameValue("membership_status", Integer.toString(membership_status)));
        params.add(new NameValue("promo_flag_1", Integer.toString(promo_flag_1)));
        params.add(new NameValue("cc_rc", cc_rc));
        params.add(new NameValue("bill1", bill1));
        params.add(new NameValue("bill2", bill2));
        params.add(new NameValue("city", city));
        params.add(new NameValue("state", state));
        params.add(new NameValue("country", country));
        params.add(new NameValue("zip", zip));
    }

    public boolean isSignup() {
        return isSignup;
    }

    public JSONObject toJSONObject() {
        JSONObject main = new JSONObject();
        try {
            main.put("auth_token", authToken);
            main.put("id", id);
            main.put("email", email);
            main.put("first_name", firstName);
            main.put("last_name", lastName);
            main.put("bill1", bill1);
            main.put("bill2", bill2);
            main.put("city", city);
            main.put("state", state);
            main.put("zip", zip);
            main.put("country", country);
            main.put("cc_rc", cc_rc);
            main.put("cc_lfn", ccLfn);
            main.put("club_pricing_details", clubPricingDetails);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return main;
    }

    /**
     * A whitespace-only id such as "  " counts as empty, the same as null or "", which is how a
     * user loaded with nothing stored is recognised.
     */
    public boolean isEmpty() {
        return id == null || id.trim().length() <= 0;
    }


    /**
     * commit writes synchronously before returning, and a null context does nothing. The whole
     * stored JSON is replaced, so a field that is null at this point is dropped from storage.
     */
    public void persist(Context context) {
        if (context != null) {
            SharedPreferences userPreferances = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = userPreferances.edit();
            prefsEditor.putString("user", this.toJSONObject().toString());
            prefsEditor.commit();
        }
    }

    /**
     * Removes only the saved user; the play rate in "playerPref" stays in place.
     */
    public void clearPreferance(Context context) {
        SharedPreferences userPreferences = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
        if (userPreferences.contains("user")) {
            SharedPreferences.Editor editor = userPreferences.edit();
            editor.remove("user");
            editor.commit();
        }
    }

    /**
     * Picks an entry of Constants.PLAY_BACK_RATES by range: above 1.1 up to 1.35 gives index 1, up
     * to 1.65 index 2, up to 1.85 index 3, up to 2.1 index 4. Anything else, including the default
     * 1.0 and values such as 0.5 or 2.5, gives index 0; 1.5 gives index 2.
     */
    public static String getPlayRateXFormat(Context context) {
        float playRate = getPlayRate(context);
        if (playRate > 1.1f && playRate <= 1.35f) {
            return Constants.PLAY_BACK_RATES[1];
        } else if (playRate > 1.35f && playRate <= 1.65f) {
            return Constants.PLAY_BACK_RATES[2];
        } else if (playRate > 1.65f && playRate <= 1.85f) {
            return Constants.PLAY_BACK_RATES[3];
        } else if (playRate > 1.85f && playRate <= 2.1f) {
            return Constants.PLAY_BACK_RATES[4];
        }
        return Constants.PLAY_BACK_RATES[0];
    }

    /**
     * Returns 1 when there is no context or no saved value.
     */
    public static float getPlayRate(Context context) {
        if (context != null) {
            SharedPreferences playerPreferences = context.getSharedPreferences("playerPref", Context.MODE_PRIVATE);
            return playerPreferences.getFloat("PlayRate", 1f);
        }
        return 1f;
    }

    /**
     * Stores the value without a range check; getPlayRateXFormat maps values outside its ranges to
     * index 0.
     */
    public static void setPlayRate(Context context, float val) {
        if (context != null) {
            SharedPreferences playerPreferences = context.getSharedPreferences("playerPref", Context.MODE_PRIVATE);
            final SharedPreferences.Editor prefsEditor = playerPreferences.edit();
            prefsEditor.putFloat("PlayRate", val);
            prefsEditor.commit();
        }
    }

    @Override
    public String toString() {
        return "User{" +
                "device_id='" + device_id + '\'' +
                ", email='" + email + '\'' +
                ", first_name='" + first_name + '\'' +
                ", last_name='" + last_name + '\'' +
                ", membership_status=" + membership_status +
                ", promo_flag_1=" + promo_flag_1 +
                ", cc_rc='" + cc_rc + '\'' +
                ", bill1='" + bill1 + '\'' +
                ", bill2='" + bill2 + '\'' +
                ", city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", zip='" + zip + '\'' +
                ", country='" + country + '\'' +
                ", password='" + password + '\'' +
                ", authToken='" + authToken + '\'' +
                ", id='" + id + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", ccLfn='" + ccLfn + '\'' +
                ", clubPricingDetails='" + clubPricingDetails + '\'' +
                ", isSignup=" + isSignup +
                '}';
    }
}
