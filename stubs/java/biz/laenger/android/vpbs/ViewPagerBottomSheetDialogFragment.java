// Stands in for the vpbs library (biz.laenger.android.vpbs), which no registry serves.
package biz.laenger.android.vpbs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/** A bottom sheet dialog fragment whose sheet moves with a ViewPagerBottomSheetBehavior. */
public class ViewPagerBottomSheetDialogFragment extends BottomSheetDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new SheetDialog(getContext(), getTheme());
    }

    /** Puts a ViewPagerBottomSheetBehavior on the sheet once the content is set. */
    static class SheetDialog extends BottomSheetDialog {

        SheetDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public void setContentView(View view) {
            super.setContentView(view);
            View sheet = findViewById(com.google.android.material.R.id.design_bottom_sheet);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sheet.getLayoutParams();
            if (params.getBehavior() instanceof ViewPagerBottomSheetBehavior) {
                return;
            }
            ViewPagerBottomSheetBehavior<View> behavior = new ViewPagerBottomSheetBehavior<>();
            behavior.setHideable(getBehavior().isHideable());
            // The dialog's own callback stays on the replaced behaviour; a hidden sheet cancels.
            behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        cancel();
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });
            params.setBehavior(behavior);
        }
    }
}
