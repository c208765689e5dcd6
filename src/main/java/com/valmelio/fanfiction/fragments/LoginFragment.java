/*
 * Builds either a login form or a registration form, chosen by the "IS_LOGIN" argument, and hands
 * the entered data to the host StandardLogin activity. Both buttons call register(), which checks
 * that the fields are filled in and then starts the login or the registration. On the registration
 * form, birthdate is picked with a date dialog that writes the date into the text field as
 * dd/MM/yyyy. That text is parsed back into datePickerCalendar before the minimum-age check.
 */
package com.valmelio.fanfiction.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import com.valmelio.fanfiction.R;
import com.valmelio.fanfiction.activities.StandardLogin;
import com.valmelio.fanfiction.utils.Helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LoginFragment extends Fragment {

    private View main_view;
    private Button login_button;
    private Button signup_button;
    /**
     * Defaults to the login form when no arguments are given.
     */
    protected boolean is_login = true;
    private EditText email;
    private EditText password;
    private EditText username;
    private CheckBox newsletter;
    private EditText birthdate;
    /**
     * Starts at the current date, so the picker opens on today until a date has been chosen.
     */
    private Calendar datePickerCalendar;

    protected String emailData;
    protected String usernameData;
    protected String passwordData;
    private boolean newsletter_check;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        datePickerCalendar = Calendar.getInstance();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getBoolean returns false for a missing key, so a bundle without "IS_LOGIN"
            // shows the registration form.
            is_login = bundle.getBoolean("IS_LOGIN");
        }
        if (is_login) {
            main_view = inflater.inflate(R.layout.valmelio_login_fragment, container, false);
            login_button = (Button)main_view.findViewById(R.id.login_login);
            // The listener is attached only if the inflated layout contains the button.
            if(login_button!=null){
                login_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        register();
                    }
                });
            }
        } else {
            main_view = inflater.inflate(R.layout.valmelio_register_fragment, container, false);
            signup_button = (Button)main_view.findViewById(R.id.signup_signup);
            if(signup_button!=null){
                signup_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        register();
                    }
                });
            }
            birthdate = (EditText)main_view.findViewById(R.id.signup_birthdate);
            if(birthdate!=null){
                // Gaining focus opens the picker, so the date is normally entered through the
                // dialog.
                birthdate.setOnFocusChangeListener ( new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            showDatePickerDialog(v);
                        }
                    }
                });
            }
        }
        // Field lookups happen after inflation and depend on which layout was chosen.
        registerViews();
        return main_view;
    }

    public void showDatePickerDialog(View v) {
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker months and Calendar.MONTH are both zero-based, so monthOfYear is
                // stored unchanged.
                datePickerCalendar.set(Calendar.YEAR, year);
                datePickerCalendar.set(Calendar.MONTH, monthOfYear);
                datePickerCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };
        DatePickerDialog datePicker = new DatePickerDialog(getActivity(), date, datePickerCalendar
                .get(Calendar.YEAR), datePickerCalendar.get(Calendar.MONTH),
                datePickerCalendar.get(Calendar.DAY_OF_MONTH));
        datePicker.show();
    }

    private void updateFromLabel()
    {
        // Parses the field text back into the calendar; if parsing fails, tempDate keeps the
        // current date and the calendar is set to that.
        String tempDateString = birthdate.getText().toString();
        String myFormat = "dd/MM/yyyy";

        // The pattern is all digits, so 5 March 2001 reads and writes as "05/03/2001".
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ITALIAN);

        Date tempDate = new Date();
        try{
            tempDate = sdf.parse(tempDateString);
        }catch (Exception e){
            e.printStackTrace();
        }

        datePickerCalendar.setTime(tempDate);
    }

    private void updateLabel()
    {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ITALIAN);
        birthdate.setText(sdf.format(datePickerCalendar.getTime()));
    }

    private void register() {
        // The host activity must be a StandardLogin, or the cast throws.
        StandardLogin standard_login = (StandardLogin) getActivity();
        if (is_login) {
            emailData = email.getText().toString();
            passwordData = password.getText().toString();
            // Spaces are stripped only for the emptiness check, so a password of "   " counts as
            // empty, while the strings sent on keep their spaces.
            String tempEmail = emailData.replaceAll(" ","");
            String tempPassword = passwordData.replaceAll(" ","");

            if(tempEmail.length()==0 || tempPassword.length()==0){
                Helper.showToastShort(getContext(),getText(R.string.fill_everything).toString());
            }else{
                standard_login.startLogin(emailData, passwordData);
            }
        } else {
            emailData = email.getText().toString();
            usernameData = username.getText().toString();
            passwordData = password.getText().toString();
            newsletter_check = newsletter.isChecked();
            String birthdateDataString = birthdate.getText().toString();

            String tempEmail = emailData.replaceAll(" ","");
            String tempPassword = passwordData.replaceAll(" ","");
            String tempUsername = usernameData.replaceAll(" ","");

            // Email, password, username and birthdate are all required; only the birthdate is
            // checked as typed, without stripping spaces.
            if(!(tempEmail.length()>0)||!(tempPassword.length()>0)||!(tempUsername.length()>0)||!(birthdateDataString.length()>0)){
                Helper.showToastShort(getContext(),getText(R.string.fill_everything).toString());
            }else{
                // The calendar is refreshed from the field text so the age is computed from the
                // date that is shown.
                updateFromLabel();
                int age = Helper.ageFromCalendar(datePickerCalendar);
                // Any age below 13 stops the registration with a toast.
                if(age<13){
                    Helper.showToastShort(getContext(),getText(R.string.too_young_error).toString());
                }else{
                    standard_login.startRegistration(emailData,passwordData,usernameData,datePickerCalendar,newsletter_check);
                }
            }
        }
    }

    private void registerViews() {
        if (is_login) {
            // Both layouts use the same ids for email and password; only registration has the
            // extra fields.
            email = (EditText)main_view.findViewById(R.id.signup_email);
            password = (EditText)main_view.findViewById(R.id.signup_password);
        }else{
            email = (EditText)main_view.findViewById(R.id.signup_email);
            password = (EditText)main_view.findViewById(R.id.signup_password);
            username = (EditText)main_view.findViewById(R.id.signup_username);
            newsletter = (CheckBox)main_view.findViewById(R.id.signup_mailinglist);
            birthdate = (EditText)main_view.findViewById(R.id.signup_birthdate);
        }
    }

}
