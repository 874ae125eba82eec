/*
 * Carries club pricing, membership status, address, offer and deactivation text as plain public
 * strings. They are filled either as blanks or from one JSON object, and the class has no logic
 * beyond its two constructors.
 */
package com.lorderel.app.model;

import org.json.JSONObject;

public class ClubPricingModel {

    /**
     * These snake_case fields use exactly the same names as their JSON keys.
     */
    public String annual_confirmation_text,
            annual_button_text,
            annual_nothanks_text,
            bill1,
            bill2,
            button_text,
            city,
            club_price,
            club_price_ann,
            club_pricing_added_info,
            club_pricing_details,
            club_status,
            confirmation_text,
            free_trial_label,
            membership_status;

    public String   mm_renew_day,
                    state,
                    zip;
    /**
     * These camelCase fields map to all-lowercase JSON keys, so deactivateDay reads
     * "deactivateday". The exception is deactivateDate, which reads "deactivate_date".
     */
    public String deactivateDate;
    public String deactivateDay;
    public String deactivateText;
    public String firstOfferButtonText;
    public String firstOfferConfirmationText;
    public String firstOfferNoThanksText;
    public String firstOfferText;
    public String firstOfferTitle;
    public String secondOfferButtonText;
    public String secondOfferNoThanksText;
    public String secondOfferText;


    /**
     * Sets the snake_case fields and deactivateDate to "". It leaves deactivateDay, deactivateText
     * and every first- and second-offer field null, so code using an instance built this way must
     * null-check those fields.
     */
    public ClubPricingModel() {
        annual_confirmation_text = "";
        annual_button_text = "";
        annual_nothanks_text = "";
        bill1 = "";
        bill2 = "";
        button_text = "";
        city = "";
        club_price = "";
        club_price_ann = "";
        club_pricing_added_info = "";
        club_pricing_details = "";
        club_status = "";
        confirmation_text = "";
        free_trial_label = "";
        membership_status = "";
        mm_renew_day = "";
        state = "";
        zip = "";
        deactivateDate = "";
    }

    /**
     * With a null object every field stays null. Otherwise a missing key yields "", since
     * optString defaults to the empty string.
     */
    public ClubPricingModel(JSONObject jsonClubPricing) {
        if (jsonClubPricing != null) {
            annual_confirmation_text = jsonClubPricing.optString("annual_confirmation_text");
            annual_button_text = jsonClubPricing.optString("annual_button_text");
            annual_nothanks_text = jsonClubPricing.optString("annual_nothanks_text");
            bill1 = jsonClubPricing.optString("bill1");
            bill2 = jsonClubPricing.optString("bill2");
            button_text = jsonClubPricing.optString("button_text");
            city = jsonClubPricing.optString("city");
            club_price = jsonClubPricing.optString("club_price");
            club_price_ann = jsonClubPricing.optString("club_price_ann");
            club_pricing_added_info = jsonClubPricing.optString("club_pricing_added_info");
            club_pricing_details = jsonClubPricing.optString("club_pricing_details");
            club_status = jsonClubPricing.optString("club_status");
            confirmation_text = jsonClubPricing.optString("confirmation_text");
            free_trial_label = jsonClubPricing.optString("free_trial_label");
            membership_status = jsonClubPricing.optString("membership_status");
            mm_renew_day = jsonClubPricing.optString("mm_renew_day");
            state = jsonClubPricing.optString("state");
            zip = jsonClubPricing.optString("zip");
            // These keys are lowercase with no separators and must match the JSON exactly. A
            // mismatch shows up only as an empty string, not as an error.
            deactivateDay = jsonClubPricing.optString("deactivateday");
            deactivateText = jsonClubPricing.optString("deactivatetext");
            firstOfferButtonText = jsonClubPricing.optString("firstofferbuttontext");
            firstOfferConfirmationText = jsonClubPricing.optString("firstofferconfirmationtext");
            firstOfferNoThanksText = jsonClubPricing.optString("firstoffernothankstext");
            firstOfferText = jsonClubPricing.optString("firstoffertext");
            firstOfferTitle = jsonClubPricing.optString("firstoffertitle");
            secondOfferButtonText = jsonClubPricing.optString("secondofferbuttontext");
            secondOfferNoThanksText = jsonClubPricing.optString("secondoffernothankstext");
            secondOfferText = jsonClubPricing.optString("secondoffertext");
            deactivateDate = jsonClubPricing.optString("deactivate_date");
        }
    }
}
