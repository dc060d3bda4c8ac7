/*
 * Wraps an Android PopupWindow that shows a caller-supplied view and closes itself when touched
 * outside. The constructor creates the window and installs an OutsideTouchListener that reads the
 * popupWindow field. setContentView must be called before show, which runs the onPrepare hook and
 * then sets the background, wrap-content size and touch and focus flags.
 */
package com.zennolin.ProfileScheduler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {

    protected PopupWindow popupWindow;
    protected WindowManager windowManager;
    protected View contentView;
    protected Context context;
    protected Drawable background = null;

    public BasePopup(Context context)
    {
        //set context
        this.context=context;

        //init popupWindow
        popupWindow = new PopupWindow(context);

        //Set Touch listener for popup outside touch
        popupWindow.setTouchInterceptor(new OutsideTouchListener(this));

        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    protected void onPrepare(){};

    protected void show()
    {
        // show fails fast with IllegalStateException when no content view was given.
        if(contentView==null)
            throw new IllegalStateException("setContentView was not called with a view to display.");
        // onPrepare runs before the background check, so a subclass can set background here and
        // still have it applied.
        onPrepare();

        // if no background is set, use an empty BitmapDrawable
        if(background==null){
            Resources res = context.getResources();
            BitmapDrawable bd=new BitmapDrawable(res);
            popupWindow.setBackgroundDrawable(bd);
        } else {
            popupWindow.setBackgroundDrawable(background);
        }
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        // Outside touches reach the interceptor as ACTION_OUTSIDE, which OutsideTouchListener
        // turns into a dismiss.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
    }

    public void setContentView(View root)
    {
        // The view is kept so show can check it and apply it again.
        this.contentView = root;
        popupWindow.setContentView(root);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener)
    {
        popupWindow.setOnDismissListener(dismissListener);
    }

    public void dismiss() 
    {
        popupWindow.dismiss();
    }

}
