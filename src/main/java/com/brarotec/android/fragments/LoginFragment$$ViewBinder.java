/*
 * Connects a LoginFragment to the views of its inflated layout. bind looks up each view by
 * resource id in the given source and stores it in the matching public field of the target. For
 * four of those views it also installs click listeners that call the target's handler methods.
 * unbind clears the same fields, so the target stops referring to views of a layout that is gone.
 * bind has to run before any of the fields are read; LoginFragment.onCreateView reaches it through
 * ButterKnife.bind right after inflating.
 */
package com.brarotec.android.fragments;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brarotec.android.R;

public class LoginFragment$$ViewBinder<T extends LoginFragment> implements ButterKnife.ViewBinder<T> {
    /**
     * Each lookup takes two steps. findRequiredView fails with an error built from the quoted
     * description when the id is absent from source. castView then converts the found View to the
     * field's declared type, so a layout whose view type differs from the field also fails here
     * rather than at a later use.
     */
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.firstNameTextLayout, "field 'firstNameTextLayout'");
        target.firstNameTextLayout = finder.castView(view, R.id.firstNameTextLayout, "field 'firstNameTextLayout'");
        view = finder.findRequiredView(source, R.id.lastNameTextLayout, "field 'lastNameTextLayout'");
        target.lastNameTextLayout = finder.castView(view, R.id.lastNameTextLayout, "field 'lastNameTextLayout'");
        view = finder.findRequiredView(source, R.id.emailTextLayout, "field 'emailTextLayout'");
        target.emailTextLayout = finder.castView(view, R.id.emailTextLayout, "field 'emailTextLayout'");
        view = finder.findRequiredView(source, R.id.passTextLayout, "field 'passTextLayout'");
        target.passTextLayout = finder.castView(view, R.id.passTextLayout, "field 'passTextLayout'");
        view = finder.findRequiredView(source, R.id.LoginLayout, "field 'loginView'");
        // Fields declared as plain View need no cast, so the found view is stored directly.
        target.loginView = view;
        view = finder.findRequiredView(source, R.id.login_welcome, "field 'welcomeView'");
        target.welcomeView = view;
        view = finder.findRequiredView(source, R.id.scrollView, "field 'scrollView'");
        target.scrollView = view;
        view = finder.findRequiredView(source, R.id.LoginFields, "field 'loginFields'");
        target.loginFields = view;
        view = finder.findRequiredView(source, R.id.nameFields, "field 'nameFields'");
        target.nameFields = view;
        view = finder.findRequiredView(source, R.id.email, "field 'mEditTextEmail'");
        target.mEditTextEmail = finder.castView(view, R.id.email, "field 'mEditTextEmail'");
        view = finder.findRequiredView(source, R.id.firstname, "field 'mEditTextFirstName'");
        target.mEditTextFirstName = finder.castView(view, R.id.firstname, "field 'mEditTextFirstName'");
        view = finder.findRequiredView(source, R.id.lastname, "field 'mEditTextLastName'");
        target.mEditTextLastName = finder.castView(view, R.id.lastname, "field 'mEditTextLastName'");
        view = finder.findRequiredView(source, R.id.password, "field 'mEditTextPassword'");
        target.mEditTextPassword = finder.castView(view, R.id.password, "field 'mEditTextPassword'");
        view = finder.findRequiredView(source, R.id.acceptterms, "field 'mTerms'");
        target.mTerms = finder.castView(view, R.id.acceptterms, "field 'mTerms'");
        view = finder.findRequiredView(source, R.id.loginsignupswitch, "field 'mLoginSignupSwitch'");
        target.mLoginSignupSwitch = finder.castView(view, R.id.loginsignupswitch, "field 'mLoginSignupSwitch'");
        view = finder.findRequiredView(source, R.id.description, "field 'mDescription'");
        target.mDescription = finder.castView(view, R.id.description, "field 'mDescription'");
        // The description names both the field and the handler because this one view fills the
        // field and also receives the click listener below.
        view = finder.findRequiredView(source, R.id.forgotpassword, "field 'mForgotPassowrd' and method 'forgotPassword'");
        target.mForgotPassowrd = finder.castView(view, R.id.forgotpassword, "field 'mForgotPassowrd'");
        // DebouncingOnClickListener drops clicks that arrive right after one is already being
        // handled, so a quick double tap does not call forgotPassword twice. The same pattern
        // follows for the cancel, ok and login-email buttons.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.forgotPassword();
            }
        });
        view = finder.findRequiredView(source, R.id.buttonbar_cancel, "field 'mCancel' and method 'onCancelButton'");
        target.mCancel = finder.castView(view, R.id.buttonbar_cancel, "field 'mCancel'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.onCancelButton();
            }
        });
        view = finder.findRequiredView(source, R.id.buttonbar_ok, "field 'mOk' and method 'showLogin'");
        target.mOk = finder.castView(view, R.id.buttonbar_ok, "field 'mOk'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.showLogin();
            }
        });
        view = finder.findRequiredView(source, R.id.button_loginemail, "field 'mLoginButton' and method 'attempLogin'");
        target.mLoginButton = finder.castView(view, R.id.button_loginemail, "field 'mLoginButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View clickedView) {
                target.attempLogin();
            }
        });
    }

    /**
     * Sets to null each of the twenty fields that bind filled, so the fragment no longer holds
     * views from its old layout. After this the fields must not be used until bind runs again.
     */
    @Override public void unbind(T target) {
        target.firstNameTextLayout = null;
        target.lastNameTextLayout = null;
        target.emailTextLayout = null;
        target.passTextLayout = null;
        target.loginView = null;
        target.welcomeView = null;
        target.scrollView = null;
        target.loginFields = null;
        target.nameFields = null;
        target.mEditTextEmail = null;
        target.mEditTextFirstName = null;
        target.mEditTextLastName = null;
        target.mEditTextPassword = null;
        target.mTerms = null;
        target.mLoginSignupSwitch = null;
        target.mDescription = null;
        target.mForgotPassowrd = null;
        target.mCancel = null;
        target.mOk = null;
        target.mLoginButton = null;
    }
}
