/*
 * Edits a single login string in a dialog with user, password and live fields. The string is a
 * flag char '1' or '0', the user name, '|', then the password. _val holds the dialog's uncommitted
 * value and _valSaved the last persisted one: each field edit rebuilds _val at once, OK persists
 * it if it changed, and Cancel restores it. createSummary parses the same format to show who is
 * logged in.
 */
package mco.prj.srv.bwdgs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

public class PrefLogin extends DialogPreference
{
  /**
   * Key shared with ActSettings and with the old-prefs migration in BWDgsService.
   */
  static final String S_LOGIN = "login";
  static final String S_TIME = "time";
  private static final String DEMO_USER = "demo_player";

  public PrefLogin(Context context, AttributeSet attrs) {
    super(context, attrs);
    setDialogLayoutResource(R.layout.dlg_login_settings);
    setPositiveButtonText(android.R.string.ok);
    setNegativeButtonText(android.R.string.cancel);
  }

  private String _val = null; // uncommitted
  private String _valSaved = null;

  @Override
  protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
    if (restorePersistedValue)
      _val = getPersistedString(null);
    else {
      _val = null;
      persistString(_val);
    }
    // Both fields start equal, so an unchanged dialog persists nothing on OK unless the saved
    // value is null.
    _valSaved = _val;
  }

  @Override protected void onDialogClosed(boolean positiveResult) {
    if (positiveResult) { // ok button?
      // Persisting triggers the change listener in ActSettings, which updates this entry's
      // summary.
      if (_valSaved == null || !_valSaved.equals(_val))
        persistString(_val);
      _valSaved = _val;
    }
    else // cancel button? restore _val
      _val = _valSaved;
  }

  private void _updateVal(EditText stUser, EditText stPass, CheckBox stLive) {
    // For example, live checked, user "ab" and password "cd" give "1ab|cd".
    _val = (stLive.isChecked() ? "1" : "0") + stUser.getText().toString() + '|' + stPass.getText().toString();
  }

  @Override
  protected void onBindDialogView(View view) {
    view.setBackgroundColor(Color.WHITE);
    final EditText stUser = view.findViewById(R.id.stUser);
    final EditText stPass = view.findViewById(R.id.stPass);
    final CheckBox stLive = view.findViewById(R.id.stLive);
    // i > 1 requires at least one user char after the flag. For example, "0ab|cd" has i = 3,
    // giving live false, user "ab" and password "cd". A null value, or one like "1|x", leaves the
    // fields empty with live true.
    int i = _val != null ? _val.indexOf('|') : -1;
    String user = "";
    String pass = "";
    boolean live = true;
    if (i > 1) {
      live = _val.charAt(0) == '1';
      user = _val.substring(1, i);
      pass = _val.substring(i+1);
    }
    stUser.setText(user);
    stPass.setText(pass);
    // The live checkbox is visible only for DEMO_USER; hidden, it keeps its checked value.
    stLive.setVisibility(!user.equals(DEMO_USER) ? View.GONE : View.VISIBLE);
    stLive.setChecked(live);

    // Every keystroke in either text field, and every checkbox change, rebuilds _val from all
    // three fields.
    TextWatcher tw = new TextWatcher() {
      public void afterTextChanged(Editable s) { }
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        _updateVal(stUser, stPass, stLive);
      }
    };
    stUser.addTextChangedListener(tw);
    stPass.addTextChangedListener(tw);

    stLive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
        _updateVal(stUser, stPass, stLive);
      }
    });
    super.onBindDialogView(view);
  }

  @Override
  protected Object onGetDefaultValue(TypedArray a, int index) {
    return a.getString(index);
  }

  /**
   * Uses the same parse rule as the dialog: "1ab|cd" gives the logged-in text followed by " ab",
   * while null or a missing user gives the login-needed text.
   */
  static CharSequence createSummary(Context c, String login) {
    int i = login != null ? login.indexOf('|') : -1;
    String user = "";
    if (i > 1)
      user = login.substring(1, i);
    if (user.length() > 0)
      return c.getString(R.string.s_login_as) + ' ' + user;
    return c.getString(R.string.s_login_needed);
  }
}
