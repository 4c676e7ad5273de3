/*
 * An empty support DialogFragment subclass that adds no behaviour of its own.
 */
package ralnovio.shadowsong.sb.base;

import android.support.v4.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
}
