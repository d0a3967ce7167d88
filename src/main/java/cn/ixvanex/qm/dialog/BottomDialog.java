/*
 * Dialog anchored to the bottom edge of the screen at full width and content height, showing a
 * view supplied by the caller.
 */
package cn.ixvanex.qm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.ixvanex.qm.R;

public class BottomDialog extends Dialog {
    private Context  context;
    private View view;
    private boolean iscancelable;
    private boolean isBackCancelable;
    public BottomDialog(@NonNull Context context) {
        super(context);
    }

    public BottomDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected BottomDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Only this constructor stores the content view and the two flags that onCreate applies, and
     * it applies the ButtonDailog style.
     */
    public BottomDialog(Context context,View view,boolean iscancelable,boolean isbackcancelable) {
        super(context, R.style.ButtonDailog);
        this.context=context;
        this.view=view;
        this.iscancelable=iscancelable;
        this.isBackCancelable=isbackcancelable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(view);
        // The first flag decides whether the back key can cancel the dialog; the fourth
        // constructor argument decides whether a touch outside it cancels it.
        setCancelable(iscancelable);
        setCanceledOnTouchOutside(isBackCancelable);
        Window dialogWindow=getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp=dialogWindow.getAttributes();
        // Width fills the screen while height follows the content view.
        lp.width= WindowManager.LayoutParams.MATCH_PARENT;
        lp.height= WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
    }
}
