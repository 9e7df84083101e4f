/*
 * Collects and edits the postal address part of a KYC record, between the names screen and the
 * email screen. onCreate takes the record from the intent and loads the country resource into
 * three lookup maps. It then fills the fields, showing the country as a display name found from
 * the first two characters of the stored country value. Next writes every field back into the
 * record, turning the country name back into an alpha-2 code, then saves the record with the app
 * keys and opens the email screen with it. Tapping country, state or address type opens a picker
 * dialog that writes the chosen text into that field.
 */
package com.dranoren.digitalwallet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.dranoren.digitalwallet.BaseApplication;
import com.dranoren.digitalwallet.R;
import com.dranoren.digitalwallet.databinding.ActivityKycAddressBinding;
import com.dranoren.digitalwallet.model.KycAddressType;
import com.dranoren.digitalwallet.model.KycPreFill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KycAddressActivity extends BaseActivity {

    private static final String TAG = "KycAddressActivity";

    private ActivityKycAddressBinding binding;
    /**
     * Record received under the "kycInfo" extra; the Next handler changes it in place before
     * saving and passing it on.
     */
    private KycPreFill info;
    private String[] countryNames;
    /**
     * Country display name to the name of that country's state array resource, read by
     * showStateOptions.
     */
    private final Map<String, String> countryStateKeys = new HashMap<>();
    private final Map<String, String> countryAlpha2Codes = new HashMap<>();
    /**
     * Reverse of countryAlpha2Codes; if two entries share a code, the later entry in the resource
     * wins because put overwrites.
     */
    private final Map<String, String> alpha2CountryCodes = new HashMap<>();
    private final String[] types = KycAddressType.possibleValues(true);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityKycAddressBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        info = getIntent().getParcelableExtra("kycInfo");
        // Must run before the country lookup below and before the country adapter is built, since
        // both read the maps and countryNames it fills.
        loadCountries();
        if (info != null) {

            binding.lblUserName.setText(
                    String.format("%s %s %s", info.getFirstName(), info.getMiddleName(),
                            info.getLastName()));
            binding.txtAddressLine1.setText(info.getAddress().getStreetAddress1());
            binding.txtAddressLine2.setText(info.getAddress().getStreetAddress2());
            binding.txtCity.setText(info.getAddress().getCity());
            binding.txtState.setText(info.getAddress().getState());
            // Only the first two characters of the stored value are looked up, so a stored "GB"
            // and "GBR" both resolve through the key "GB".
            String alpha2Code = info.getAddress().getCountry() != null ?
                    info.getAddress().getCountry().substring(0, 2) : null;
            String countryName = alpha2CountryCodes.getOrDefault(alpha2Code, null);
            if (countryName != null) {
                binding.txtCountry.setText(countryName);
            } else {
                // Fallback order: mapped display name, then the default-country string resource if
                // it is non-empty, then the raw stored country value.
                if (!getString(R.string.defaultCountryKYC).equals("")) {
                    binding.txtCountry.setText(getString(R.string.defaultCountryKYC));
                } else {
                    binding.txtCountry.setText(info.getAddress().getCountry());
                }
            }
            binding.txtZipCode.setText(info.getAddress().getZipCode());
            binding.txtAddressType.setText(info.getAddress().getTypeName());
        }

        binding.buttonCancel.setOnClickListener((v) -> {
            finish();
        });

        binding.buttonNext.setOnClickListener((v) -> {

            Log.d(TAG, "Overwriting address information using UI values.");
            // Every address field is overwritten with the current text, so a cleared field is
            // stored as an empty string rather than keeping the old value.
            info.getAddress().setStreetAddress1(binding.txtAddressLine1.getText().toString());
            info.getAddress().setStreetAddress2(binding.txtAddressLine2.getText().toString());
            info.getAddress().setCity(binding.txtCity.getText().toString());
            // The field's text is mapped back from display name to alpha-2 code; any text not
            // matching a loaded country name (ignoring case and surrounding spaces) stores null.
            String countryCode = findAlpha2Code(binding.txtCountry.getText().toString());
            info.getAddress().setCountry(countryCode);
            Log.d(TAG, "Country alpha2 code discovered as " + countryCode);
            info.getAddress().setState(binding.txtState.getText().toString());
            info.getAddress().setZipCode(binding.txtZipCode.getText().toString());
            // The address type is parsed back from its displayed text through valueOfPossible.
            info.getAddress()
                    .setType(KycAddressType.valueOfPossible(binding.txtAddressType.getText()
                            .toString()));

            // The record is saved before moving on, so the stored copy includes this screen's
            // edits even if the next screen is left without finishing.
            info.saveToFile(this, BaseApplication.getInstance().getAppKeys());
            Log.d(TAG, "Moving to next activity with " + info);
            // This activity is not finished, so Back from the email screen returns here with the
            // fields still filled.
            startActivity(KycEmailActivity.getTransitionIntent(this, info));
        });

        binding.txtAddressType.setOnClickListener((v) -> {
            showAddressTypeOptions();
        });
        binding.txtState.setOnClickListener((v) -> {
            showStateOptions();
        });
        binding.txtCountry.setOnClickListener((v) -> {
            showCountryOptions();
        });

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, countryNames);
        binding.txtCountry.setAdapter(countryAdapter);

        // Created without items, so state names reach the field only through the dialog in
        // showStateOptions.
        ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line);
        binding.txtState.setAdapter(stateAdapter);

        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, types);
        binding.txtAddressType.setAdapter(typeAdapter);
    }

    /**
     * Each resource entry must have at least three pipe-separated parts: state array name, display
     * name, alpha-2 code. The pipe is escaped because split takes a regular expression.
     * countryNames keeps resource order for the adapter and the dialog.
     */
    private void loadCountries() {
        List<String> countryList = new ArrayList<>();
        for (String info : getResources().getStringArray(R.array.countries)) {

            String[] components = info.split("\\|");
            String stateArrayKey = components[0];
            String countryName = components[1];
            String alpha2Code = components[2];

            countryList.add(countryName);
            countryStateKeys.put(countryName, stateArrayKey);
            countryAlpha2Codes.put(countryName, alpha2Code);
            alpha2CountryCodes.put(alpha2Code, countryName);
        }
        countryNames = countryList.toArray(new String[]{});
    }

    /**
     * Trims the text, tries an exact map lookup, then scans for a case-insensitive name match. For
     * example, if the resource lists "France", typed " france " trims to "france", misses the
     * exact lookup and matches in the scan, returning France's code. No match returns null.
     */
    private String findAlpha2Code(String countryName) {
        String typed = countryName.trim();
        String exact = countryAlpha2Codes.get(typed);
        if (exact != null) {
            return exact;
        }
        for (Map.Entry<String, String> entry : countryAlpha2Codes.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(typed)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * The button labelled "Cancel" has a null listener, so it only closes the dialog and leaves
     * the field unchanged.
     */
    private void showCountryOptions() {
        new AlertDialog.Builder(this).setTitle("Select Country")
                .setItems(countryNames, (di, i) -> {
                    binding.txtCountry.setText(countryNames[i]);
                })
                .setPositiveButton("Cancel", null)
                .show();
    }

    private void showAddressTypeOptions() {
        new AlertDialog.Builder(this).setTitle("Address Type")
                .setItems(types, (di, i) -> {
                    binding.txtAddressType.setText(types[i]);
                })
                .setPositiveButton("Cancel", null)
                .show();
    }

    /**
     * The lookup uses the country field's exact text, with no trimming or case folding. An unknown
     * country gives "", getIdentifier then returns 0, and no dialog is shown.
     */
    private void showStateOptions() {
        String stateArrayName = countryStateKeys.getOrDefault(
                binding.txtCountry.getText().toString(),
                "");
        int arrayId = getResources().getIdentifier(stateArrayName, "array", getPackageName());
        if (arrayId > 0) {
            String[] states = getResources().getStringArray(arrayId);
            new AlertDialog.Builder(this).setTitle("State")
                    .setItems(states, (di, i) -> {
                        binding.txtState.setText(states[i]);
                    })
                    .setPositiveButton("Cancel", null)
                    .show();
        }
    }

    /**
     * Carries the record under "kycInfo", the key onCreate reads.
     */
    public static Intent getTransitionIntent(Activity from, KycPreFill info) {
        Intent next = new Intent(from, KycAddressActivity.class);
        next.putExtra("kycInfo", info);
        return next;
    }
}
