/*
 * Shows a dialog asking for the draw-over-other-apps permission, with a transparent window
 * background, that a touch outside does not close. Its btn_negative button opens the system
 * overlay-permission screen for this package with request code 4000, then dismisses the dialog.
 */
package ralnovio.shadowsong.sb.modules.main;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.back.goingback.backspace.R;

import ralnovio.shadowsong.sb.base.BaseDialogFragment;

public class OverlayPermissionDialog extends BaseDialogFragment implements View.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.layout_grant_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.btn_negative).setOnClickListener(this);
        return dialog;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_negative) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
            // The request is started on the activity, not the fragment, so the code 4000 reaches
            // SpriteActivity.onActivityResult unchanged, where the permission is checked again.
            getActivity().startActivityForResult(intent, 4000);
            dismiss();
        }
    }
}
