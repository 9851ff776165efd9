/*
 * Connects a Unity scene to the Android soft keyboard through a hidden single-line EditText. init
 * records the receiver object name and the screen size, then posts initIME to the UI thread, which
 * builds the field and a layout listener. init must run before open, close, cleanText or
 * setImeOptions, because all of them use _input. open fills and focuses the field and shows the
 * keyboard, and close hides it. Typed text, editor actions and measured keyboard heights go back
 * to the Unity object as ChangeText, EditorAction and ChangeHeight messages, and all of these
 * share the static fields below.
 */
package com.belletec;

import android.app.Activity;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class AndroidIME
{
  /**
   * Set by open and cleared by close; the layout listener ignores every layout pass while it is
   * false.
   */
  static boolean _visible;
  static InputMethodManager _imm;
  static EditText _input;
  static int _screenWidth;
  static int _screenHeight;
  /**
   * Height in pixels of the EditText's layout params; its width is the screen width passed to
   * init.
   */
  static int _inputH = 96;
  static Activity _upa;
  static String _name = "Main Camera";
  static String _sendName;
  /**
   * Last keyboard height sent to Unity, or -1 when none has been sent since open or since a height
   * under 200 was seen.
   */
  static int _prevHeight = -1;

  /**
   * Messages go to the object named by ph. initIME runs later on the UI thread, so _input does not
   * exist yet when this method returns.
   */
  public static void init(String ph, int width, int height, String name)
  {
    _name = ph;
    _sendName = name;
    _screenWidth = width;
    _screenHeight = height;

    _upa = UnityPlayer.currentActivity;
    _upa.runOnUiThread(new Runnable() {
      public void run() {
        AndroidIME.initIME();
      }
    });
    _imm = ((InputMethodManager)_upa.getSystemService("input_method"));
  }

  private static void initIME() {
    initInput();
    ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
      Rect r = new Rect();
      int height;

      public void onGlobalLayout()
      {
        if (!AndroidIME._visible)
          return;
        AndroidIME._upa.getWindow().getDecorView().getWindowVisibleDisplayFrame(this.r);

        // Keyboard height is the screen height minus the visible frame height; with a screen
        // height of 1920 and a frame from 0 to 1200, this gives 720.
        this.height = (AndroidIME._screenHeight - (this.r.bottom - this.r.top));
        // Repeated layout passes with an unchanged height send nothing.
        if (AndroidIME._prevHeight == this.height) {
          return;
        }if ((this.height == 0) && (AndroidIME._prevHeight > 0)) {
          AndroidIME.close();
          return;
        }
        AndroidIME._prevHeight = this.height;
        // Values under 200 are reported as 0 and reset _prevHeight, so the next real height is
        // always sent; for example, 48 is sent as 0.
        if (this.height < 200) {
          this.height = 0;
          AndroidIME._prevHeight = -1;
        }
        AndroidIME.changeHeight(this.height);
      }
    };
    _upa.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(listener);
  }

  private static void initInput() {
    _input = new EditText(_upa);
    _input.setText("");
    // Far off-screen, so the field can hold focus and receive keys without being seen.
    _input.setY(-30000.0F);
    _input.setSingleLine();
    _input.setX(20.0F);
    _input.setFocusableInTouchMode(true);
    _input.setInputType(1);
    _input.setPadding(25, 0, 25, 0);
    _input.setTextSize(16.0F);

    _input.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s)
      {
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires for every edit, including the setText calls in open and cleanText, so Unity also
        // receives those texts.
        AndroidIME.changeText(s.toString());
      }
    });
    _input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        AndroidIME.OnEditorAction(actionId);
        // Returning false leaves the action unconsumed, so the framework's default handling still
        // runs.
        return false;
      }
    });
    _input.setImeOptions(318767108);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(_screenWidth, _inputH);
    _upa.addContentView(_input, lp);
  }

  public static void open(final String text)
  {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      public void run() {
        AndroidIME._visible = true;
        // Cleared so that the first height measured after this open is always forwarded.
        AndroidIME._prevHeight = -1;
        AndroidIME._input.requestFocus();
        AndroidIME._input.setText(text);

        // Puts the cursor after the given text so that typing appends to it.
        AndroidIME._input.setSelection(AndroidIME._input.getText().length());

        AndroidIME._imm.showSoftInput(AndroidIME._input, 0);
      }
    });
  }

  public static void close()
  {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      public void run() {
        AndroidIME._visible = false;
        AndroidIME._input.setY(-30000.0F);
        AndroidIME._imm.hideSoftInputFromWindow(AndroidIME._input.getWindowToken(), 0);
      }
    });
    // Sent on the calling thread right away, before the posted hide runs.
    changeHeight(0);
  }

  public static void cleanText() {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      public void run() {
        AndroidIME._input.setText("");
      }
    });
  }

  private static void changeHeight(int height) {
    // UnitySendMessage carries only strings, so the height is concatenated into one.
    UnityPlayer.UnitySendMessage(_name, "ChangeHeight", height + "");
  }

  private static void changeText(String text) {
    UnityPlayer.UnitySendMessage(_name, "ChangeText", text);
  }

  private static void OnEditorAction(int actionId) {
    UnityPlayer.UnitySendMessage(_name, "EditorAction", actionId + "");
  }

  public static void setImeOptions(final int imeOptions) {
    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
      public void run() {
        AndroidIME._input.setImeOptions(imeOptions);
      }
    });
  }

  public static void UnityLog(String str) {
    UnityPlayer.UnitySendMessage(_name, "Test", str);
  }
}
